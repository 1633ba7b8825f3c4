/*
 * Static helpers for the UI layer. They cover screen and unit checks, connectivity, hashing, XML
 * Schema date conversion, device identity and auto-login credentials, classifying books by
 * category ids and statuses, price labels, MIME matching and storing credentials on external
 * storage. The class holds no state of its own. Methods read the app-wide context, the account and
 * partner singletons, or the context they are given. getAutoLogin hashes the id that getUUID
 * derives from getMacAdress and caches in preferences. The two XSDateTime methods convert between
 * the formatter's colon-less zone and the colon form.
 */
package ru.calvovel.android.flybook.ui.utils;

import android.annotation.SuppressLint;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.seldalor.litres_data_saver.LitresDataSaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.partner.Partner;
import ru.calvovel.android.flybook.partner.PartnerHelper;

/**
 * Helper utilities
 *
 */
public class Utils {
    /**
     * Name of the file in the Litres directory that storeCredentials writes and deleteCredentials
     * removes; the leading dot makes it a hidden file on Unix-like file systems.
     */
    public static final String AJUSTE_FILENAME = ".ajuste";

    /**
     * Pattern for EMAIL validation
     */
    public static final String EMAIL_PATTERN = "[^@]+@[^.]+\\..{2,}";

    /**
     * Manufacturer and model strings are checked in pairs by isSenkatelDevice; a device matches
     * only when both values of one pair are equal to Build.MANUFACTURER and Build.MODEL.
     */
    private static final String SENKATEL_MANUFACTURER = "Senkatel";
    private static final String SENKATEL_MODEL = "SmartBook_T6001";
    private static final String SENKATEL_MANUFACTURER2 = "unknown";
    private static final String SENKATEL_MODEL2 = "Senkatel T7012";

    /**
     * With pattern letter Z the formatter writes and reads the zone as "+0300" without a colon, so
     * both XSDateTime methods convert to and from the "+03:00" form.
     */
    private static final String XSDATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"; //2008-09-15T15:53:00+05:00
    /**
     * Category id that isSubscriptionBook looks for in a book's category list.
     */
    private static final int SUBSCRIPTION_COLLECTION = 2585;

    /**
     * Convert dp to pixels
     *
     * @param dps - value to dps
     * @return value in px
     */
    public static int dpToPixels(float dps) {
        // Density is the dp-to-pixel ratio. Adding 0.5 before the int cast rounds to the nearest
        // pixel for positive input, e.g. 10 dp at density 1.5 gives 15.5, which casts to 15.
        float scale = LitresApp.getContext().getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Check if fragmentActivity is tablet
     *
     * @param context - context
     * @return true if tablet
     */
    @SuppressWarnings("deprecation")
    public static boolean isTablet(Context context) {
        // The boolean comes from resources, so the screen-width qualifier chosen by the resource
        // system decides the answer, not any runtime measurement.
        return context.getResources().getBoolean(R.bool.isSW600dp);
    }

    /**
     * Check if activity on Honeycomb is on BigTablet
     *
     * @param context - context
     * @return true if tablet
     */
    public static boolean isBigTablet(Context context) {
        // Below this API level the method answers false without reading the resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return false;
        } else {
            return context.getResources().getBoolean(R.bool.isSW720dp);
        }
    }

    /**
     * Check if device is online
     *
     * @return true if online
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) LitresApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network yields null, which counts as offline; a network still connecting
        // already counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Create MD5 hash
     *
     * @param s - string to hash
     * @return MD5 hash
     */
    public static String md5(String s) {
        String res = "";
        try {
            // A fresh digest per call, so concurrent callers never share MessageDigest state.
            final MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            // getBytes() uses the platform default charset, so the hash depends on that encoding
            // for non-ASCII input.
            algorithm.update(s.getBytes());
            byte[] md5 = algorithm.digest();
            for (byte aMd5 : md5) {
                // Masking with 0xFF turns the signed byte into 0..255. A byte of 0x0A gives "a",
                // which the next branch pads to "0a", so the result is always 32 hex characters.
                String tmp = Integer.toHexString(aMd5 & 0xFF);
                if (tmp.length() == 1) {
                    res += "0" + tmp;
                } else {
                    res += tmp;
                }
            }
        } catch (final NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            // Callers get null instead of a hash when MD5 is unavailable.
            res = null;
        }
        return res;
    }

    /**
     * Get application version from manifest
     *
     * @param context - context
     * @return application version
     */
    public static String getVersionName(Context context) {
        String res = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Stays null if the package lookup fails.
            res = info.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return res;
    }

    /**
     * Get date and time in XSDateTime format from milliseconds
     *
     * @param timeMillis - time in milliseconds
     * @return string with date and time in XSDateTime format
     */
    public static String getXSDateTime(long timeMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(XSDATETIME_FORMAT, Locale.US);
        String res = dateFormat.format(new Date(timeMillis));

        // The last two characters are the zone minutes. "+0300" is split into "+03" and "00" and
        // rejoined as "+03:00".
        String timeZoneMinutes = res.substring(res.length() - 2);
        res = res.substring(0, res.length() - 2) + ":" + timeZoneMinutes;

        return res;
    }

    /**
     * Get time in milliseconds from XSDateTime string
     *
     * @param xsdatetime - XSDateTime string
     * @return time in milliseconds
     */
    public static long xsDateTimeToMillis(String xsdatetime) {
        // -1 is returned both when the input lacks the colon form and when parsing fails.
        long res = -1;
        int len = xsdatetime.length();
        // 2008-09-15T15:53:00+05:00 => 2008-09-15T15:53:00+0500
        if (xsdatetime.charAt(len - 3) == ':') {
            // Drops the colon three characters from the end, so "+03:00" becomes "+0300", which
            // the Z pattern can parse.
            String correctDateTime = xsdatetime.substring(0, len - 3) + xsdatetime.substring(len - 2);
            SimpleDateFormat dateFormat = new SimpleDateFormat(XSDATETIME_FORMAT, Locale.US);
            try {
                Date date = dateFormat.parse(correctDateTime);
                res = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Apply SharedPreferences.Editor changes
     *
     * @param editor - editor to apply changes
     */
    @SuppressLint("NewApi")
    public static void prefApply(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // apply() writes to disk asynchronously; commit() blocks until written and is the only
            // option on older API levels.
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Get valid phone number from SIM card if Beeline/MTS/Megafon
     *
     * @param context - context
     * @return valid phone number
     */
    public static String getPhoneNumber(Context context) {
        String res = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty string is returned unless the SIM is ready and its operator name is one of the
        // three exact strings below.
        if (TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()) {
            String operator = telephonyManager.getSimOperatorName();
            if ("Beeline".equals(operator) || "MTS RUS".equals(operator) || "MegaFon".equals(operator)) {
                res = telephonyManager.getLine1Number();
                // from +79001234567 to 9001234567
                if (res != null && (res.startsWith("+7") && res.length() == 12 || res.startsWith("8") && res.length() == 11)) {
                    // Keeps the last ten digits. "89001234567" (length 11) and "+79001234567"
                    // (length 12) both become "9001234567"; any other shape or a null number
                    // becomes "".
                    res = res.substring(res.length() - 10);
                } else {
                    res = "";
                }
            }
        }
        return res;
    }

    /**
     * Get auto login
     *
     * @param context - context
     * @return auto login
     */
    public static UserLogin getAutoLogin(Context context) {
        UserLogin res = new UserLogin();

        // The login is stable per install because getUUID caches its value.
        String login = "andy" + getUUID(context);
        res.setLogin(login);

        // The password is the first six hex characters of the login's MD5, so the same login
        // always yields the same password.
        res.setPassword(md5(login).substring(0, 6));

        return res;
    }

    /**
     * Get unique device id
     *
     * @param context - context
     * @return unique device id
     */
    public static String getUUID(Context context) {
        // The id is computed once and then read back from this private preference file, so later
        // calls return the same value.
        SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
        String uuid = prefs.getString("device_id", null);
        if (TextUtils.isEmpty(uuid)) {
            String macAddress = getMacAdress(context);
            // newer Android versions give every device the same placeholder MAC address
            if (!TextUtils.isEmpty(macAddress) && !"02:00:00:00:00:00".equals(macAddress)) {
                // The MAC address without colons becomes the id, e.g. "aa:bb:cc:dd:ee:ff" becomes
                // "aabbccddeeff".
                uuid = macAddress.replace(":", "");
            } else {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // An empty ANDROID_ID or this specific value falls back to a random UUID, which
                // becomes stable only through the stored preference.
                if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
                    uuid = UUID.randomUUID().toString();
                } else {
                    // A name-based UUID from the ANDROID_ID bytes gives the same id for the same
                    // ANDROID_ID.
                    UUID deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes());
                    uuid = deviceUuid.toString();
                }
            }
            // commit() writes synchronously, so the stored id is on disk before the method
            // returns.
            prefs.edit().putString("device_id", uuid).commit();
        }
        return uuid;
    }

    /**
     * Get MAC address
     *
     * @param context - context
     * @return MAC address
     */
    public static String getMacAdress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo winfo = wm.getConnectionInfo();
        // May be null or a placeholder; getUUID checks for both before using it.
        return winfo.getMacAddress();
    }

    /**
     * Set adapter to AbsListView compatible with Android 2.3, where only
     * ListView supports setAdapter
     *
     * @param listView     - ListView or GridView to add adapter
     * @param listAdapter- adapter for list view to set
     */
    @SuppressLint("NewApi")
    public static void setUniversalListViewAdapter(AbsListView listView, BaseAdapter listAdapter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On older API levels the view must be a ListView, or the cast below throws.
            listView.setAdapter(listAdapter);
        } else {
            ((ListView) listView).setAdapter(listAdapter);
        }
    }

    /**
     * Check is partner book Free
     *
     * @param book              - book
     * @param preferPartnerBook - true if partner books are never treated as free
     * @return is book free
     */
    public static boolean isFreeBook(StoredBook book, boolean preferPartnerBook) {
        boolean res = false;
        // When preferPartnerBook is true, a partner book is never free; otherwise the category
        // check alone decides.
        if (!preferPartnerBook || !isPartnerBook(book)) {
            res = Utils.isFreeBook(book);
        }
        return res;
    }

    /**
     * Check is book Free
     *
     * @param book - book
     * @return is book free
     */
    public static boolean isFreeBook(StoredBook book) {
        boolean res = false;
        List<Long> categories = book.getCategories();
        for (Long categoryId : categories) {
            // A book counts as free when any of its category ids equals 4; an empty category list
            // gives false.
            if (categoryId == 4) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Check is book Free
     *
     * @param book - book
     * @return is book free
     */
    public static boolean isFreeBook(Book book) {
        boolean res = false;
        List<Long> categories = book.getCategories();
        // Same rule as the StoredBook overload, applied to the client Book type.
        for (long categoryId : categories) {
            if (categoryId == 4) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Check is book Partner
     *
     * @param book - book
     * @return is book partner
     */
    public static boolean isPartnerBook(StoredBook book) {
        boolean res = false;
        Partner partner = PartnerHelper.getInstance().getPartner();
        // Without a partner collection no book is a partner book.
        if (partner.hasCollection()) {
            int collectionId = partner.getCollection().getId();
            List<Long> categories = book.getCategories();
            for (long categoryId : categories) {
                // The book belongs to the partner when any category id equals the partner
                // collection's id.
                if (categoryId == collectionId) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Check is book Bought book
     *
     * @param book    - book
     * @param context - context
     * @return is book bought
     */
    public static boolean isBoughtBook(Context context, StoredBook book) {
        boolean res = false;
        Set<StoredBook> userBooks = AccountHelper.getInstance(context).getUserBooks();
        // Locks the shared set while iterating so another thread holding the same lock cannot
        // change it mid-loop.
        synchronized (userBooks) {
            for (StoredBook b : userBooks) {
                if (b.equals(book)) {
                    // Only the first equal entry is checked. The book counts as bought when that
                    // entry's status is 2, 5 or 7, and the loop stops even if it is not.
                    if (2 == b.getStatus() || 5 == b.getStatus() || 7 == b.getStatus()) {
                        res = true;
                    }
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Check is book Subscription book
     *
     * @param book    - book
     * @param context - context
     * @return is book subscription
     */
    public static boolean isSubscriptionBook(Context context, StoredBook book) {
        boolean res = false;
        // Every condition must hold: the device check, a type other than 4, a signed-in user with
        // a non-zero subscription, and the book not already in the user's book set. Only then are
        // the categories scanned.
        if (isSenkatelDevice() && 4 != book.getType() && AccountHelper.getInstance(context).isAuthenticated() && AccountHelper.getInstance(context).getSessionUser().getSubscription()!=0 && !AccountHelper.getInstance(context).getUserBooks().contains(book)) {
            List<Long> categories = book.getCategories();
            for (long categoryId : categories) {
                if (categoryId == SUBSCRIPTION_COLLECTION) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Is current device Senkatel
     *
     * @return true if device Senkatel
     */
    public static boolean isSenkatelDevice() {
        // Two manufacturer/model pairs are accepted; all comparisons are exact and case-sensitive.
        return (SENKATEL_MANUFACTURER.equals(Build.MANUFACTURER) && SENKATEL_MODEL.equals(Build.MODEL)) ||
                (SENKATEL_MANUFACTURER2.equals(Build.MANUFACTURER) && SENKATEL_MODEL2.equals(Build.MODEL));
    }

    /**
     * Check is device Eink
     *
     * @return true if device eink
     */
    public static boolean isEinkDevice() {
        // Both accepted devices share the model string and differ only in brand.
        boolean einkFirst = Build.BRAND.equals("ONYX") && Build.MODEL.equals("C63ML");
        boolean einkSecond = Build.BRAND.equals("MacCentre") && Build.MODEL.equals("C63ML");
        return einkFirst || einkSecond;
    }

    /**
     * Check is application preinstalled as a system app
     */
    public static boolean isAppPreInstalled(Context context) {
        boolean result = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // FLAG_SYSTEM is set for apps installed on the system image, including updated system
            // apps.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Error: no such package
        }
        return result;
    }
    

    public static boolean isAppInstalledFromSamsungStore() {
        return false;
    }

    public static boolean isGooglePlayPaymentDisabled() {
    	// isAppInstalledFromSamsungStore always returns false, so the partner's flag alone decides
    	// the result.
    	return isAppInstalledFromSamsungStore()||PartnerHelper.getInstance().getPartner().isGooglePlayDisabled();
    	}

    // ================================
    // Methods for megafon and it clones
    // ================================

    public static boolean isMegafonBuild() {
        return false;
    }

    public static boolean isSubscriptionActivated() {
        // The stored activation date is read through the data-saver library.
        String subscriptionDate =  LitresDataSaver.getActivationDate();

        // check if got existing date
        if(subscriptionDate == null || subscriptionDate.length() <= 1) {
            // A null value, an empty string or a single character counts as not activated;
            // anything longer counts as activated, whatever its content.
            return false;
        }

        return true;
    }

    /**
     * return proper button text with currency price
     *
     * @return string price for button
     */
    public static String makeButtonPrice(Context context, double price) {
        String buttonText;
        final String currency = CatalitClient.getInstance().getCurrency();
        if (currency.equals(LitresApp.MARKET_CURRENCY_USD)) {
            // Locale.US prints a dot decimal, so 1.5 becomes "1.50" after the currency sign.
            String value = String.format(Locale.US, "%.2f", price);
            buttonText = context.getString(R.string.usd_currency) + value;
        } else if (currency.equals(LitresApp.MARKET_CURRENCY_EUR)) {
            // Locale.ITALY prints a comma decimal, so 1.5 becomes "1,50", followed by the euro
            // label.
            String value = String.format(Locale.ITALY, "%.2f", price);
            buttonText = value + " " + context.getString(R.string.eur_currency);
        } else {
            String value = String.valueOf(price);
            // For other currencies a whole price drops ".0", so 199.0 shows as "199" while 199.5
            // stays "199.5".
            if (value.endsWith(".0")) {
                value = value.substring(0, value.length() - 2);
            }
            buttonText = value + " " + context.getString(R.string.ruble);
        }

        return buttonText;
    }

    /**
     * Compare two MIME types.
     *
     * @param concreteType   - concreteType
     * @param desiredType- desiredType
     * @return compare result
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static boolean compareMimeTypes(String concreteType, String desiredType) {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On newer APIs the platform comparison is used; the branch below follows the same
            // wildcard rules by hand.
            res = ClipDescription.compareMimeTypes(concreteType, desiredType);
        } else {
            final int typeLength = desiredType.length();
            if (typeLength != 3 || !desiredType.equals("*/*")) {
                int slashpos = desiredType.indexOf('/');
                if (slashpos > 0) {
                    if (typeLength == slashpos + 2 && desiredType.charAt(slashpos + 1) == '*') {
                        if (!desiredType.regionMatches(0, concreteType, 0, slashpos + 1)) {
                            res = false;
                        }
                    } else {
                        // Without a wildcard subtype the two types must be exactly equal, case
                        // included.
                        if (!desiredType.equals(concreteType)) {
                            res = false;
                        }
                    }
                } else {
                    // A desired type with no slash, or with the slash first, matches nothing.
                    res = false;
                }
            }
        }
        return res;
    }

     /**
     * Get subscription userId + activation date
     *
     * @return userId + activation date
     */
     public static String[] getSubscriptionInfo(){
        String[] res = null;
        if(isSenkatelDevice()) {
            String userId = LitresDataSaver.getAccountID();
            String activationDate = LitresDataSaver.getActivationDate();
            if(userId!=null && activationDate!=null) {
                try {
                    long activationTime = Long.parseLong(activationDate);
                    // Uses the default locale; the stored activation date must be a millisecond
                    // timestamp or parsing throws and null is returned.
                    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy");
                    String dateStr = df.format(new Date(activationTime));

                    // The date string comes first and the user id second.
                    res = new String[]{dateStr,userId};
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
         return res;
    }

    /**
     * get path to Litres/ directory on SD-card
     *
     * @return path
     */
    public static String getLitresSdCardPath() {
        final File bookDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Litres");
        // The return value is ignored, so the path is returned even when the directory already
        // exists or could not be created.
        bookDirectory.mkdir();
        return bookDirectory.getPath();
    }

    public static void storeCredentials(String email, String password) {
        FileOutputStream f = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Nothing is written unless external storage is mounted read-write.
                final String pathToOurFile = getLitresSdCardPath() + File.separator + AJUSTE_FILENAME;
                f = new FileOutputStream(pathToOurFile);
                // Stored as "email:password" in one string, written through the stream returned by
                // AES.encryptOutputStream.
                String infoToStore = email + ":" + password;

                OutputStream encrypt = AES.encryptOutputStream(f);
                encrypt.write(infoToStore.getBytes());
                encrypt.close();
            }
        } catch (IOException e) {
            // Both failure kinds are swallowed; stack traces print only in debug builds.
            if (LogDog.isDebug()) {
                e.printStackTrace();
            }
        } catch (CryptoException e) {
            if (LogDog.isDebug()) {
                e.printStackTrace();
            }
        } finally {
            // Closes the underlying stream too, so it is released even when wrapping or writing
            // throws.
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void deleteCredentials() {
        File f;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final String pathToOurFile = getLitresSdCardPath() + File.separator + AJUSTE_FILENAME;
            f = new File(pathToOurFile);
            if (f.exists()) {
                // The result of delete is ignored; nothing is reported when the file cannot be
                // removed.
                f.delete();
            }
        }
    }

    public static String getSiteLanguage(Context context) {
        String lang = null;
        final int site = PrefUtils.getSite(context);
        // Site ids are 1-based indexes into siteLangs; zero or below returns null.
        if (site > 0) {
            TypedArray langArray = context.getResources().obtainTypedArray(R.array.siteLangs);
            lang = langArray.getString(site - 1);
            // A TypedArray must be recycled after use.
            langArray.recycle();
        }
        return lang;
    }

    public static String getSiteCurrency(int site) {
        int siteId = 1;
        // A site of zero or below falls back to site 1, i.e. the first entry of siteCurrency.
        if (site > 0) {
            siteId = site;
        }
        String[] currencyArray = LitresApp.getContext().getResources().getStringArray(R.array.siteCurrency);
        return currencyArray[siteId - 1];
    }

    public static void scrollToNext(final AbsListView view) {
        int pos = view.getFirstVisiblePosition();
        // Moves the selection one item past the first visible one, unless that item is already the
        // last item in the adapter.
        if (pos != view.getCount() - 1) {
            view.setSelection(pos + 1);
            // Clears focus so the focused child does not pull the list back after the selection
            // change.
            view.clearFocus();
        }
    }

    public static void scrollToPrevious(final AbsListView view) {
        int pos = view.getFirstVisiblePosition();
        // Does nothing when the first item is already at the top.
        if (pos != 0) {
            view.setSelection(pos - 1);
            view.clearFocus();
        }
    }
    public static boolean isUpdaterEnabled() {
        return false;
    }
}
