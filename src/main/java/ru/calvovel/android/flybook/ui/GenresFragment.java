/*
 * Shows one level of a genre tree as a list and routes taps on it. A genre with children goes up
 * to the host activity through OnGenreSelectListener, while a leaf opens its books either in a
 * side pane on big tablets or in GenreBookListActivity. The root level (no "childs" argument)
 * reads the app-wide genre list from LitresApp and refills itself when the GENRES_UPDATE local
 * broadcast arrives. A sub-level only shows the children passed in its arguments. A progress view
 * stays visible while no adapter exists and is hidden by setAdapter or by the GENRES_LOAD_ERROR
 * broadcast.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.adapters.GenresRatingsListAdapter;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.interfaces.ScrolledTabContent;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class GenresFragment extends SherlockFragment implements
        ScrolledTabContent {
    /**
     * The host activity must implement this, and onAttach enforces it. It receives the children of
     * the tapped genre together with its title so the host can show the next level.
     */
    public interface OnGenreSelectListener {
        public void onGenreSelect(ArrayList<Genre> childs, String title);
    }

    /**
     * True for the root list and false when the arguments carry a "childs" list. It is set in
     * onActivityCreated and read by onResume and by the update receiver.
     */
    private boolean isFirstPage = false;

    private GenresRatingsListAdapter genresRatingsListAdapter;
    private OnGenreSelectListener onGenreSelectListener;
    private ListView mainListView;
    private View mProgressView;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {

            // The Genre comes from the tapped row's R.id.genre_tag rather than from the adapter,
            // so every row view must carry that tag.
            Genre genre = (Genre) view.getTag(R.id.genre_tag);
            // Children take precedence, so only leaves open books. On a big tablet the books go
            // into the pane beside the list. Otherwise a new activity starts with this fragment's
            // arguments turned into extras, plus the genre and its title, and with no transition
            // animation.
            if (genre.hasChilds()) {
                onGenreSelectListener.onGenreSelect(genre.getChilds(),
                        genre.getTitle());
            } else if (Utils.isBigTablet(GenresFragment.this.getActivity()))
                showDetails(pos, genre);
            else {
                Intent intent = BaseActivity
                        .fragmentArgumentsToIntent(GenresFragment.this
                                .getArguments());
                intent.setClass(GenresFragment.this.getActivity(),
                        GenreBookListActivity.class);
                intent.putExtra("genre", genre);
                intent.putExtra("title", genre.getTitle());
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

            }
        }
    };

    /**
     * These page-key receivers are registered only on e-ink devices, between onResume and onPause,
     * and move the list forward or back through Utils.
     */
    private BroadcastReceiver mKeyCodePageDownReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Utils.scrollToNext(mainListView);
        }
    };
    private BroadcastReceiver mKeyCodePageUPReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Utils.scrollToPrevious(mainListView);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.getInstance(getActivity()).sendView("Genres");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_genres, container, false);

        mainListView = (ListView) view.findViewById(R.id.list_view_genres);

        mainListView.setOnItemClickListener(onItemClickListener);

        mProgressView = view.findViewById(R.id.progress);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // Both missing arguments and arguments without "childs" make this the root list.
        isFirstPage = ((bundle == null) || (!bundle.containsKey("childs")));

        // A root list with no genres loaded yet gets no adapter here. onResume then shows the
        // progress view until GENRES_UPDATE or GENRES_LOAD_ERROR arrives.
        if (isFirstPage && !LitresApp.getGenres().isEmpty()) {
            setAdapter(LitresApp.getGenres());
        } else if (!isFirstPage) {
            List<Genre> genreList = new ArrayList<Genre>();
            genreList.addAll(bundle.<Genre>getParcelableArrayList("childs"));
            setAdapter(genreList);
        }

        // This receiver is registered here and removed only in onDestroy, so the root list also
        // refreshes while paused. loadGenreError, by contrast, lives only from onResume to
        // onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateGenreList,
                new IntentFilter("ru.calvovel.android.flybook.GENRES_UPDATE"));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a
            // ClassCastException naming the activity, rather than at the first genre tap.
            onGenreSelectListener = (OnGenreSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Utils.isEinkDevice()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mKeyCodePageDownReceiver,
                    new IntentFilter("ru.calvovel.android.flybook.KEYCODE_PAGE_DOWN_ACTION"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mKeyCodePageUPReceiver,
                    new IntentFilter("ru.calvovel.android.flybook.KEYCODE_PAGE_UP_ACTION"));
        }

        // This call with position -1 is skipped only for a sub-list on a big tablet.
        if (isFirstPage || ! Utils.isBigTablet(this.getActivity()))
            mainListView.setItemChecked(-1, true);

        // isNullList stays true until setAdapter has been given a non-empty list.
        if (isNullList()) {
            mProgressView.setVisibility(View.VISIBLE);
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loadGenreError,
                new IntentFilter("ru.calvovel.android.flybook.GENRES_LOAD_ERROR"));

        LitresApp.getGenres();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Utils.isEinkDevice()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mKeyCodePageDownReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mKeyCodePageUPReceiver);
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadGenreError);
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration made in onActivityCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateGenreList);
        super.onDestroy();
    }

    public void scrollViewUp() {
        // Jumps back to the first row.
        mainListView.setSelection(0);
    }

    /**
     * The progress view is hidden first, so even an empty list ends the spinner, but an empty list
     * leaves the current adapter and isNullList unchanged. Each non-empty call builds a fresh
     * adapter over a new copy of the list and replaces the old one. For example, 0 genres hides
     * the spinner and shows no rows, and a later update with 12 genres shows 12 rows.
     */
    public void setAdapter(List<Genre> genres) {
        hideGenreLoadProgress();

        if (!genres.isEmpty()) {
            List<Genre> displayGenres = new ArrayList<Genre>(genres);
            genresRatingsListAdapter = new GenresRatingsListAdapter(getSherlockActivity());
            genresRatingsListAdapter.addGenres(displayGenres);
            mainListView.setAdapter(genresRatingsListAdapter);
        }
    }

    public boolean isNullList() {
        return genresRatingsListAdapter == null;
    }

    /**
     * Only stops the spinner; the list keeps whatever it showed before.
     */
    private BroadcastReceiver loadGenreError = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            hideGenreLoadProgress();
        }
    };


    private BroadcastReceiver updateGenreList = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A sub-list keeps its own genres.
            if (isFirstPage)
                setAdapter(LitresApp.getGenres());
        }
    };

    /**
     * Helper function to show the details of a selected item by
     * displaying a fragment in-place in the current UI.
     */
    private void showDetails(int index, Genre genre) {

        // Looks up what currently fills the detail pane. If a CatalogFragment there already shows
        // this row index, nothing happens, so tapping the same leaf twice adds no second
        // back-stack entry. For example, with row 4 shown, tapping row 4 does nothing, while
        // tapping row 7 replaces the pane.
        CatalogFragment details = (CatalogFragment) getFragmentManager()
                .findFragmentById(R.id.fragment_book_list);
        if (details == null
                || details.getShownIndex() != index) {
            // Make new fragment to show this selection.
            Bundle bundle = new Bundle();
            bundle.putParcelable("genre", genre);
            bundle.putBoolean("is_show_genre_books", true);
            details = CatalogFragment.newInstance(index);
            details.setArguments(bundle);

            // Execute a transaction, replacing any existing fragment
            // with this one inside the frame.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_book_list, details);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The back-stack entry lets Back restore the pane's previous content, such as row 4's
            // books after row 7 was opened.
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    private void hideGenreLoadProgress() {
        // mProgressView is null until onCreateView has run.
        if (mProgressView != null)
            mProgressView.setVisibility(View.GONE);
    }

}
