/*
 * Shows one catalog level as a tabbed pager of book lists, picking the list kinds from the
 * fragment arguments. Empty arguments mean the store main page, "childs" a parent genre, and
 * "genre" with is_show_genre_books a single genre, a free genre or a partner collection.
 * onCreateView must run before onActivityCreated, since the adapter and tab indicator use the
 * pager it finds. A partner banner above the pager shows only on the main page's content tabs once
 * its image has loaded. It is refreshed on resume, on tab change and on partner-update broadcasts,
 * and a tap opens the partner collection.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.PartnerCollection;
import ru.calvovel.android.flybook.partner.Partner;
import ru.calvovel.android.flybook.partner.PartnerHelper;
import ru.calvovel.android.flybook.ui.adapters.BookListPagerAdapter;
import ru.calvovel.android.flybook.ui.adapters.BookListType;
import ru.calvovel.android.flybook.ui.interfaces.ScrolledTabContent;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class CatalogFragment extends SherlockFragment implements View.OnClickListener{

	/*
	 * Фрагмент отображает все все фрагменты категории
	 */
	private static final String TAG = CatalogFragment.class.getSimpleName();

    /**
     * Tabs 0 to 2 (popular, new, interesting) count as content; on the main page the genres tab,
     * when present, is index 3, and the banner is hidden there.
     */
    private static final int MAIN_CONTENT_PAGES_COUNT = 3;
    private static final String FRAGMENT_INDEX_KEY = "index";

	private ViewPager mViewPager;

    public enum ImageLoadState {
        NONE,
        LOADING,
        LOADED
    }

    /**
     * Goes NONE, then LOADING, then LOADED; failure or cancel sets NONE so the next update
     * retries, and onCreateView resets it so a new view loads the banner again.
     */
    private ImageLoadState mImageLoadState;
    private DisplayImageOptions mPartnerBannerImageOptions;
    private ImageView mPartnerBannerView;
    private boolean mIsMainPage;

	/**
	 * Stores the index under "index"; a later setArguments call replaces this bundle.
	 */
	public static CatalogFragment newInstance(int index) {
		CatalogFragment f = new CatalogFragment();

		Bundle args = new Bundle();
		args.putInt(FRAGMENT_INDEX_KEY, index);
		f.setArguments(args);

		return f;
	}

	public int getShownIndex() {
		// Gives -1 when the current arguments have no index.
		return getArguments().getInt(FRAGMENT_INDEX_KEY, -1);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<Genre> genres = null;
        boolean isShowGenresBooks = false;
        // The main page is only a bundle with no keys at all, as CatalogActivity's top-level call
        // makes.
        mIsMainPage = getArguments().isEmpty();
        if (!mIsMainPage) {
            genres = getArguments().getParcelableArrayList("childs");
            isShowGenresBooks = getArguments().getBoolean("is_show_genre_books");
        }
        Bundle mainArgs = new Bundle();
        Bundle exclArgs = new Bundle();

        BookListType mainPageType = BookListType.POPULAR_BOOKS;
        BookListType subPageType = BookListType.NEW_BOOKS;

        // A non-empty "childs" list wins over is_show_genre_books when both are present.
        boolean isParentGenre = genres != null && !genres.isEmpty();

        if (isParentGenre) {
            subPageType = BookListType.NEW_IN_GENRES;
            mainPageType = BookListType.POPULAR_IN_GENRES;
            exclArgs.putParcelableArrayList("childs", genres);
            mainArgs.putParcelableArrayList("childs", genres);

        } else if (isShowGenresBooks) {

            Genre genre = getArguments().getParcelable("genre");

            // Free is tested first, so a free partner collection gets the free lists.
            if (genre.isFree()) {
                subPageType = BookListType.NEW_FREE;
                mainPageType = BookListType.POPULAR_FREE;
            } else if (genre instanceof PartnerCollection) {
                subPageType = BookListType.NEW_PARTNER;
                mainPageType = BookListType.POPULAR_PARTNER;
                exclArgs.putInt("collection", genre.getId());
                mainArgs.putInt("collection", genre.getId());
            } else {
                subPageType = BookListType.GENRE_NEW_BOOKS;
                mainPageType = BookListType.GENRE_POP_BOOKS;
                exclArgs.putParcelable("genre", genre);
                mainArgs.putParcelable("genre", genre);
            }
        }

        // Tab order is fixed: popular, new, interesting on the main page only, then genres when
        // not on a big tablet and the level is a parent genre or the main page. Example: the main
        // page on a phone has four tabs, and a single genre has two.
        BookListPagerAdapter bookListPagerAdapter = new BookListPagerAdapter(getChildFragmentManager(), mViewPager);

        mainArgs.putParcelable("ru.calvovel.android.flybook.book_page_code", mainPageType);
        bookListPagerAdapter.addTab(BookListFragment.class, mainArgs, getString(R.string.popular_books));

        exclArgs.putParcelable("ru.calvovel.android.flybook.book_page_code", subPageType);
        bookListPagerAdapter.addTab(BookListFragment.class, exclArgs, getString(R.string.new_books));

        if (mIsMainPage) {
            Bundle interestingArgs = new Bundle();
            interestingArgs.putParcelable("ru.calvovel.android.flybook.book_page_code", BookListType.INTERESTING_BOOKS);
            bookListPagerAdapter.addTab(BookListFragment.class, interestingArgs, getString(R.string.interesting_books));
        }

        if (!Utils.isBigTablet(getSherlockActivity()) && (isParentGenre || mIsMainPage)) {
            // The main page passes no bundle here; only a parent genre passes its children.
            Bundle genresBundle = null;
            if (isParentGenre) {
                genresBundle = new Bundle();
                genresBundle.putParcelableArrayList("childs", genres);
            }
            bookListPagerAdapter.addTab(GenresFragment.class, genresBundle, getString(R.string.genres));
        }


        // The indicator is looked up in the activity's views, not this fragment's view.
        TabPageIndicator titleIndicator = (TabPageIndicator) getSherlockActivity().findViewById(R.id.pager_tabs);
		titleIndicator.setViewPager(mViewPager);
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePartnerBannerVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Reselecting a tab scrolls its list back up; the cast needs every tab fragment to
        // implement ScrolledTabContent.
        titleIndicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {

            @Override
            public void onTabReselected(int position) {
                ((ScrolledTabContent) bookListPagerAdapter
                        .instantiateItem(mViewPager, position)).scrollViewUp();
            }
        });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.genres_book_list_pager, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.genre_book_list_pager);
        mPartnerBannerView = (ImageView) v.findViewById(R.id.partner_banner);
        mPartnerBannerView.setOnClickListener(this);
        // A new view has no banner image yet, so loading has to start again from NONE.
        mImageLoadState = ImageLoadState.NONE;
        return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume in case the partner data changed while paused; the receiver is
        // registered only between onResume and onPause.
        updatePartnerBannerVisibility();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(partnerUpdateReceiver,
                new IntentFilter("ru.calvovel.android.flybook.partner.ACTION_PARTNER_UPDATED"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(partnerUpdateReceiver);
        super.onPause();
    }

    private BroadcastReceiver partnerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePartnerBannerVisibility();
        }
    };

    /**
     * The banner is needed only when the partner has a collection with a banner, this is the main
     * page and the current tab is below 3. It is shown only when the image is also LOADED.
     * Example: on tab 3 it is hidden even if loaded, and back on tab 0 it shows at once with no
     * reload. A load starts only from NONE, so none is started while LOADING.
     */
    private void updatePartnerBannerVisibility() {
        Partner partner = PartnerHelper.getInstance().getPartner();
        // The collection is used only when hasCollection is true.
        PartnerCollection collection = partner.getCollection();
        boolean needVisible = partner.hasCollection()
                ? (collection.hasBanner()
                    && mIsMainPage
                    && mViewPager.getCurrentItem() < MAIN_CONTENT_PAGES_COUNT)
                : false;

        mPartnerBannerView.setVisibility(needVisible && mImageLoadState == ImageLoadState.LOADED ? View.VISIBLE : View.GONE);

        if (needVisible && mImageLoadState == ImageLoadState.NONE) {
            // Built once per fragment and reused: the image is cached on disk but not in memory,
            // and decoded at a power-of-two reduced size.
            if (mPartnerBannerImageOptions == null) {
                mPartnerBannerImageOptions = new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(false)
                        .cacheOnDisc(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .build();
            }
            // Tablets get the tablet banner URL and other devices get the mobile one.
            String bannerUrl = Utils.isTablet(getActivity())
                    ? collection.getTabletBannerUrl()
                    : collection.getMobileBannerUrl();
            ImageLoader.getInstance().displayImage(bannerUrl, mPartnerBannerView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    mImageLoadState = ImageLoadState.LOADING;
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mImageLoadState = ImageLoadState.NONE;
                }

                // Setting LOADED before the call back into the update shows the banner without
                // starting another load.
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mImageLoadState = ImageLoadState.LOADED;
                    updatePartnerBannerVisibility();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    mImageLoadState = ImageLoadState.NONE;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // On big tablets the collection replaces the book-list pane as a single-genre catalog
        // level with its own unnamed back-stack entry; on other devices it opens
        // GenreBookListActivity with the collection and its title. Nothing happens when the
        // partner has no collection.
        switch (v.getId()) {
            case R.id.partner_banner:
                PartnerCollection collection = PartnerHelper.getInstance().getPartner().getCollection();
                if (collection != null) {
                    if (Utils.isBigTablet(getActivity())) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("genre", collection);
                        bundle.putBoolean("is_show_genre_books", true);
                        CatalogFragment details = newInstance(0);
                        details.setArguments(bundle);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_book_list, details);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        Intent i = new Intent(getActivity(), GenreBookListActivity.class);
                        i.putExtra("genre", collection);
                        i.putExtra("title", collection.getTitle());
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                    }

                }

                break;
        }
    }
}
