/*
 * Chooses, once per helper instance, the partner the app runs as. It matches the device's
 * Build.MODEL and Build.BRAND against a JSON partner list cached as partners.json in the app's
 * files directory. When the list cannot be read or nothing matches, it falls back to a fixed
 * default partner. The lazily built singleton runs findPartner in its constructor, which in turn
 * uses readPartnerList and getDefaultPartner. The chosen Partner then serves the ID getters,
 * coupon activation and the download helpers. Those helpers make sure a user exists, by
 * shared-user login or by creating an auto user, before they start their async work.
 */
package ru.calvovel.android.flybook.partner;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.client.entitys.PartnerCollection;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.dialogs.SelectPartnerBookPaymentDialog;
import ru.calvovel.android.flybook.ui.tools.CreateAutoUserAsync;
import ru.calvovel.android.flybook.ui.tools.GetAndDownloadPartnerBook;
import ru.calvovel.android.flybook.ui.tools.GetItemsLeftForCollectionAsync;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * класс отвечает за определение партнера, под именем которого приложение работает
 * 
 *
 */
public class PartnerHelper {

	/**
	 * Volatile, so the double-checked locking in getInstance never publishes a partly built helper
	 * to another thread.
	 */
	private static volatile PartnerHelper sInstance;

	// название файла с информацей о партнеах
	public static final String PARTNER_CACHE_FILE = "partners.json";
	public static final String TAG = PartnerHelper.class.getSimpleName();
	
	// вложенные в json таблицу имена
	private static final String PARTNER_ID_KEY = "partner_id";
	private static final String ACCOUNT_KEY = "account";
	private static final String GOOGLE_KEY = "google_play";
	private static final String MODELS_KEY = "models";
	private static final String BRAND_KEY = "brand";
	private static final String COUPON_KEY = "coupon_code";

	private static final String COLLECTION_KEY = "collection";
	private static final String COLLECTION_ID_KEY = "id";
	private static final String COLLECTION_NAME_KEY = "name";
	private static final String COLLECTION_COLOR_KEY = "color";
	private static final String COLLECTION_COLOR_NORMAL_KEY = "normal";
	private static final String COLLECTION_COLOR_SELECTED_KEY = "selected";
	private static final String COLLECTION_BANNERS_KEY = "banners";
	private static final String COLLECTION_BANNER_MOBILE_KEY = "640_200";
	private static final String COLLECTION_BANNER_TABLET_KEY = "960_200";
	private static final String COLLECTION_LIMITED_KEY = "limited";

	private static final String GOOGLE_PLAY_DISABLED_KEY = "google_play_disabled";

	// имя партнера и его тип
	private static final String PARTNER_NAME_KEY = "partner_name";
	private static final String PARTNER_TYPE_KEY = "type";

	public static final String ACTION_PARTNER_UPDATED = "ru.calvovel.android.flybook.partner.ACTION_PARTNER_UPDATED";

	private final Partner mPartner;

	/**
	 * The outer check skips locking once the instance exists. The inner check, under the lock,
	 * stops two threads that both saw null from each building a helper.
	 */
	public static PartnerHelper getInstance() {
		if (sInstance == null) {
			synchronized (PartnerHelper.class) {
				if (sInstance == null) {
					sInstance = new PartnerHelper();
				}
			}
		}
		return sInstance;
	}

	/**
	 * The next getInstance call builds a new helper and repeats the partner lookup; references
	 * already handed out keep the old partner.
	 */
	public static void release() {
		synchronized (PartnerHelper.class) {
			sInstance = null;
		}
	}

	/**
	 * The partner is fixed here for the helper's lifetime, so a changed partners.json takes effect
	 * only after release.
	 */
	private PartnerHelper() {
		mPartner = findPartner(
				Build.MODEL, 
				Build.BRAND, 
				Utils.isAppPreInstalled(LitresApp.getContext())
		);
	}

	public Partner getPartner() {
		return mPartner;
	}

	/**
	 * findPartner fills unset IDs from the default partner, and every default partner sets both
	 * IDs, so these getters never return the VALUE_NOT_SETTED text.
	 */
	public String getPartnerIdGoogle() {
		return String.valueOf(mPartner.getGoolePlayId());
	}

	public String getPartnerIdLitres() {
		return String.valueOf(mPartner.getAccountId());
	}

	/**
	 * мы активируем купон партнера если это возможно и необходимо
	 * @param context
	 */
	public void activateCuponIfNeed(final Context context) {

		// Does nothing without a coupon code or a session user. A failure of the activation call
		// is only logged and never reaches the caller.
		String cuponCode = mPartner.getCuponCode();
		if (TextUtils.isEmpty(cuponCode))
			return;

		SessionUser sessionUser = AccountHelper.getInstance(context).getSessionUser();
		if (sessionUser == null)
			return;

		try {
			CatalitClient.getInstance().activateCoupon(context, sessionUser.getSid(), cuponCode);
		} catch (Exception e) {
			LogDog.logError(TAG, "activateCuponIfNeed exception", e);
		}
	}
	
	/**
	 * ищет партнера по модели и бренду устройства
	 * 
	 * @param model
	 * @param brand
	 * @param isAppInstalledToTelephone 
	 * @return первый найденный партнер совпадающий по параметрам, иначе партнер по умолчанию
	 */
	private static Partner findPartner(final String model, final String brand, boolean isAppInstalledToTelephone) {

		// если установлено мегафоном то пропускаем любые попытки
		if (PrefUtils.isInstalledByMegafon(LitresApp.getContext()))
			return getDefaultPartner();

		// пытаемся получить список
		List<Partner> partnersList;
		// Neither exception escapes; both return the default partner, and JSON errors are also
		// reported to Crashlytics. One malformed entry, such as one missing partner_name, discards
		// the whole list.
		try {
			partnersList = readPartnerList();
		} catch (IOException e) {
			LogDog.logError(TAG, "readPartnerList IOException", e);
			return getDefaultPartner();
		} catch (JSONException e) {
			LogDog.logError(TAG, "readPartnerList JSONException", e);
			Crashlytics.logException(e);
			return getDefaultPartner();
		}

		Partner findedPartner = null;
		// проходим по всему списку в поисках искомого партнера
		for (Partner partner : partnersList) {
			// если приложение не было предустановлено а партнер предустановщик указана этот партнер пропускается
			if (partner.getType() == Partner.TYPE_PREINSTALLED && isAppInstalledToTelephone == false)
				continue;

			boolean findModel = false;
			boolean findBrand = false;
			// String.matches treats each stored value as a case-sensitive regular expression that
			// must match the whole string. For example, "SM-.*" matches model "SM-G900" but not
			// "sm-g900".
			if (model != null) {
				for (String partnerModel : partner.getModels()) {
					if (model.matches(partnerModel)) {
						findModel = true;
						break;
					}
				}
			}
			if (brand != null) {
				for (String partnerBrand : partner.getBrands()) {
					if (brand.matches(partnerBrand)) {
						findBrand = true;
						break;
					}

				}
			}
			// A partner matches when both lists match, when it lists no models and the brand
			// matches, or when it lists no brands and the model matches. For example, brands
			// ["Foo"] with no models matches device brand "Foo". A partner with both lists empty
			// never matches, and the first match in file order wins.
			if (findModel && findBrand || partner.getModels().size() == 0 && findBrand || partner.getBrands().size() == 0 && findModel) {
				findedPartner = partner;
				break;
			}

		}
		if (findedPartner != null) {

			// A matched partner may omit either ID; each gap is filled from the default partner.
			if (findedPartner.getAccountId() == Partner.VALUE_NOT_SETTED)
				findedPartner.setAccountId(getDefaultPartner().getAccountId());
			if (findedPartner.getGoolePlayId() == Partner.VALUE_NOT_SETTED)
				findedPartner.setGoolePlayId(getDefaultPartner().getGoolePlayId());

		} else {
			findedPartner = getDefaultPartner();
		}

		return findedPartner;
	}

	/**
	 * Builds a new Partner on each call, with literal IDs. The Utils install-source check is
	 * tested before the PrefUtils one, so it wins when both hold.
	 */
	private static Partner getDefaultPartner() {

		Partner defaultPartner;
		if (Utils.isAppInstalledFromSamsungStore()) {
			defaultPartner = new Partner("Samsung Apps", Partner.TYPE_ALL, 27506123, 15584034);
		} else if (PrefUtils.isInstalledByMegafon(LitresApp.getContext())) {
			defaultPartner = new Partner("Megafon", Partner.TYPE_ALL, 27077570, 27077572);
		} else {
			defaultPartner = new Partner("Litres", Partner.TYPE_ALL, 3695, 15584034);
		}
		return defaultPartner;
	}

	/**
	 * считывает список партнеров из хранилища, сохраняя его на транзитный объект и возвращает сформированный список в  виде POJO объектов
	 * 
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	private static List<Partner> readPartnerList() throws IOException, JSONException {

		BufferedReader in;

		List<Partner> partnerList = new ArrayList<Partner>();

		// When the file is absent, FileInputStream throws FileNotFoundException, an IOException,
		// and findPartner falls back to the default partner.
		File fileDir = LitresApp.getContext().getFilesDir();
		File file = new File(fileDir, PARTNER_CACHE_FILE);

		in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

		String rawJson;
		StringBuilder buf = new StringBuilder();
		// Reads the whole file as UTF-8, restoring line breaks, and parses it as one JSON array.
		while ((rawJson = in.readLine()) != null) {
			buf.append(rawJson);
			buf.append('\n');
		}
		try {
			in.close();
		} catch (IOException e) {
			LogDog.logError(TAG, "fail close InputStream PARTNER_CACHE_FILE", e);
		}
		JSONArray entries = new JSONArray(buf.toString());

		// transform json data to partner list
		for (int currentPartner = 0; currentPartner < entries.length(); currentPartner++) {

			// Each element needs partner_name, and a collection, when present, needs id, name and
			// limited; the get calls throw JSONException when any of these is missing. Other keys
			// are optional: type defaults to TYPE_ALL, each ID to VALUE_NOT_SETTED, coupon_code
			// and the banner URLs to null, and google_play_disabled to false.
			JSONObject current = entries.getJSONObject(currentPartner);

			Partner partner = new Partner();

			partner.setName(current.getString(PARTNER_NAME_KEY));
			partner.setType(current.optInt(PARTNER_TYPE_KEY, Partner.TYPE_ALL));
			if (current.has(PARTNER_ID_KEY)) {
				JSONObject partnerIdJsonObject = current.getJSONObject(PARTNER_ID_KEY);
				partner.setAccountId(partnerIdJsonObject.optInt(ACCOUNT_KEY, Partner.VALUE_NOT_SETTED));
				partner.setGoolePlayId(partnerIdJsonObject.optInt(GOOGLE_KEY, Partner.VALUE_NOT_SETTED));
			}

			if (current.has(MODELS_KEY)) {
				JSONArray modelsJsonArray = current.getJSONArray(MODELS_KEY);
				for (int m = 0; m < modelsJsonArray.length(); m++) {
					partner.addModel(modelsJsonArray.getString(m));
				}

			}

			if (current.has(BRAND_KEY)) {
				JSONArray brandJsonArray = current.getJSONArray(BRAND_KEY);
				for (int m = 0; m < brandJsonArray.length(); m++) {
					partner.addBrand(brandJsonArray.getString(m));

				}
			}
			
			partner.setCuponCode(current.optString(COUPON_KEY, null));
			partner.setGooglePlayDisabled(current.optBoolean(GOOGLE_PLAY_DISABLED_KEY, false));

			if (current.has(COLLECTION_KEY)) {
				JSONObject collectionJson = current.getJSONObject(COLLECTION_KEY);
				PartnerCollection partnerCollection = new PartnerCollection(
						collectionJson.getInt(COLLECTION_ID_KEY), 
						collectionJson.getString(COLLECTION_NAME_KEY)
				);
				partnerCollection.setLimited(collectionJson.getBoolean(COLLECTION_LIMITED_KEY));
				
				if (collectionJson.has(COLLECTION_COLOR_KEY)) {
					JSONObject colorsJson = collectionJson.getJSONObject(COLLECTION_COLOR_KEY);
					int normalColor = colorsJson.optInt(COLLECTION_COLOR_NORMAL_KEY, Color.BLACK);
					int selectedColor = colorsJson.optInt(COLLECTION_COLOR_SELECTED_KEY, Color.BLACK);
					// ColorStateList uses the first state set that matches, so pressed or checked
					// text gets the selected color. The empty set, kept last, matches every other
					// state and gives the normal color. A missing color value becomes black.
					ColorStateList textColors = new ColorStateList(
							new int[][] {
								new int[] { android.R.attr.state_pressed },
								new int[] { android.R.attr.state_checked },
								new int[]{}
							},
							new int[] {
								selectedColor,
								selectedColor,
								normalColor
							}
					);
					partnerCollection.setTextColor(textColors);
				}
				
				if (collectionJson.has(COLLECTION_BANNERS_KEY)) {
					JSONObject bannersJson = collectionJson.getJSONObject(COLLECTION_BANNERS_KEY);
					// The "640_200" entry becomes the mobile banner URL and "960_200" the tablet
					// one.
					partnerCollection.setMobileBannerUrl(bannersJson.optString(COLLECTION_BANNER_MOBILE_KEY, null));
					partnerCollection.setTabletBannerUrl(bannersJson.optString(COLLECTION_BANNER_TABLET_KEY, null));
				}

				partner.setCollection(partnerCollection);
			}

			partnerList.add(partner);
		}

		return partnerList;
	}
    
	/**
	 * Скачивает книгу партнера, 
	 * @param activity
	 * @param book
	 */
	public static  void downloadBook(final Activity activity, final StoredBook book) {
	    // For a limited collection, the remaining item count is fetched first and then shown in
	    // the payment dialog, or the error message is shown as a toast. Otherwise
	    // getAndDownloadBook fetches the book directly.
	    boolean isLimitedCollection = getInstance().getPartner().isCollectionLimited();
	    if (isLimitedCollection) {
		    // The task is created up front but executed only once a user is signed in, either
		    // right away or from the auto-user callback.
		    final GetItemsLeftForCollectionAsync getItemsLeftForCollectionAsync = new GetItemsLeftForCollectionAsync(
		    		activity, 
		    		new GetItemsLeftForCollectionAsync.OnUpdateCompleteListener() {
						
						@Override
						public void onSuccess(int itemsLeft) {
							new SelectPartnerBookPaymentDialog(activity, book, itemsLeft).show();
						}
						
						@Override
						public void onFail(Exception e) {
							Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
						}

					}
		    );
		    if (!AccountHelper.getInstance(activity).isAuthenticated()) {
		    	CreateAutoUserAsync.OnCreateAutoUserFinishedListener autoUserFinishedListener = new CreateAutoUserAsync.OnCreateAutoUserFinishedListener() {
					@Override
					public void onCreateAutoUserFinished() {
						getItemsLeftForCollectionAsync.execute();
					}
				};
				// When loginAsSharedUser returns false, an auto user is created instead; both
				// paths get the same listener, which runs the follow-up task.
				if (!AccountHelper.loginAsSharedUser(activity, autoUserFinishedListener)) {
					new CreateAutoUserAsync(activity, autoUserFinishedListener).execute();
				}
		    } else {
		    	getItemsLeftForCollectionAsync.execute();
		    }

	    } else {
	    	getAndDownloadBook(activity, book);
	    }
	    
	}
	
	/**
	 * Получает книгу партнера 
	 * @param context
	 * @param book
	 */
    public static void getAndDownloadBook(final Context context, final StoredBook book) {
		// Follows the same sign-in-first pattern as downloadBook: GetAndDownloadPartnerBook runs
		// at once for an authenticated user, and otherwise from the auto-user callback.
		if (AccountHelper.getInstance(context).isAuthenticated()) {
			new GetAndDownloadPartnerBook(context, book).execute();
		} else {
			CreateAutoUserAsync.OnCreateAutoUserFinishedListener autoUserFinishedListener = new CreateAutoUserAsync.OnCreateAutoUserFinishedListener() {
				@Override
				public void onCreateAutoUserFinished() {
					new GetAndDownloadPartnerBook(context, book).execute();						
				}
			};
			if (!AccountHelper.loginAsSharedUser(context, autoUserFinishedListener)) {
				new CreateAutoUserAsync(context, autoUserFinishedListener).execute();
			}
		}
	}
}
