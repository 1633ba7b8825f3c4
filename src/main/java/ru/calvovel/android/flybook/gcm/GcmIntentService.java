/*
 * Turns push messages into system notifications and reports both their arrival and their dismissal
 * through CatalitClient. onHandleIntent runs on the service's worker thread and takes one of two
 * paths: a dismissal intent forwarded by NotificationDismissedReceiver is reported, while a push
 * forwarded by GcmBroadcastReceiver is checked step by step (message type, extras, a known act
 * code), reported, given an optional downloaded icon and posted. sendNotification attaches an open
 * intent built from the type and id, plus a delete intent that comes back here as a dismissal.
 * Each branch that finishes normally completes the wakeful intent, which releases the receiver's
 * wake lock.
 */
package ru.calvovel.android.flybook.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.CatalogActivity;
import ru.calvovel.android.flybook.ui.adapters.BookListType;

public class GcmIntentService extends IntentService {
    /**
     * Keys for the nested payload: the intent that opens CatalogActivity carries a Bundle under
     * START_BUNDLE_CODE, and that Bundle holds the real target intent under START_INTENT_CODE.
     */
    public static final String START_INTENT_CODE = "start_intent";
    public static final String START_BUNDLE_CODE = "start_bundle";
    public static final String TAG = "GCMMessage." + GcmIntentService.class.getSimpleName();

    /**
     * Keys read from the push extras. The "act" value selects the NotificationType by its action
     * code, "id" is the target of that type, and "pack" identifies the push for tracking and is
     * copied onto both the open intent and the delete intent.
     */
    private static final String EXTRA_KEY_ICON = "icon";
    private static final String EXTRA_KEY_DESCRIPTION = "description";
    private static final String EXTRA_KEY_TITLE = "title";
    private static final String EXTRA_KEY_ID = "id";
    private static final String EXTRA_KEY_ACT = "act";
    private static final String EXTRA_KEY_PACK = "pack";
    /**
     * Set on the delete intent so that onHandleIntent can tell a dismissal apart from an incoming
     * push, since both reach this service.
     */
    private static final String ACTION_NOTIFICATION_DISMISSED = "ru.calvovel.android.flybook.gcm.action.notifaction_dismissed";
    /**
     * Large-icon width in pixels used below Honeycomb, where the system dimension is not read.
     */
    private static final float DEFAULT_ICON_WIDTH = 32f;

    private static final String ERROR_ACTION_NULL = "action can't be null";
    private static final String ERROR_ACTION_IS_NOT_SUPPORTED = "action \"%s\" does not supported";
    private static final String ERROR_EXTRAS_NULL = "extras can't be null";
    private static final String ERROR_LOAD_ICON_FAIL = "can't load icon";

    public GcmIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            String packId = intent.getStringExtra(EXTRA_KEY_PACK);
            if (TextUtils.isEmpty(packId)) {
                LogDog.logDebug(TAG, "ACTION_NOTIFICATION_DISMISSED packId is null");
            } else {
                LogDog.logDebug(TAG, "ACTION_NOTIFICATION_DISMISSED. packId=" + packId);
                trackNotificationDismissed(packId);
            }
            LogDog.logDebug(TAG, "release wakelock");
            // Releases the wake lock that NotificationDismissedReceiver took when it started this
            // service.
            NotificationDismissedReceiver.completeWakefulIntent(intent);
        } else {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Only plain data messages go on; any other message type is logged and dropped.
            if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Crashlytics.logException(new Throwable("ignore gcm message. type=" + messageType));
                LogDog.logDebug(TAG, "ignore gcm message. type=" + messageType);
                releaseWakeLock(intent);
            } else {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    Crashlytics.logException(new Throwable(ERROR_EXTRAS_NULL));
                    LogDog.logError(TAG, ERROR_EXTRAS_NULL);
                    releaseWakeLock(intent);
                } else {
                    String extraAction = extras.getString(EXTRA_KEY_ACT);
                    if (extraAction == null) {
                        // The full extras are logged before the exception, so the crash report
                        // shows which push arrived without an act value.
                        Crashlytics.log(GcmBroadcastReceiver.bundle2String(extras));
                        Crashlytics.logException(new Throwable(ERROR_ACTION_NULL));
                        LogDog.logError(TAG, ERROR_ACTION_NULL);
                        releaseWakeLock(intent);
                    } else {
                        // Returns null for a code that matches no constant, for example "x", which
                        // sends the push to the unsupported-action branch.
                        NotificationType type = NotificationType.fromString(extraAction);
                        if (type == null) {
                            Crashlytics.log(GcmBroadcastReceiver.bundle2String(extras));
                            Crashlytics.logException(new Throwable(String.format(ERROR_ACTION_IS_NOT_SUPPORTED,
                                    extraAction)));
                            LogDog.logError(TAG, String.format(ERROR_ACTION_IS_NOT_SUPPORTED,
                                    extraAction));
                            releaseWakeLock(intent);
                        } else {
                            String id = extras.getString(EXTRA_KEY_ID);
                            String title = extras.getString(EXTRA_KEY_TITLE);
                            String descr = extras.getString(EXTRA_KEY_DESCRIPTION);
                            String packId = extras.getString(EXTRA_KEY_PACK);
                            String iconPath = extras.getString(EXTRA_KEY_ICON);

                            // The icon stays null if no path was sent or loading fails, and
                            // sendNotification then uses the bundled default icon.
                            Bitmap icon = null;
                            // Receipt is reported before the icon download and before the id is
                            // parsed, so a push that is later dropped for a bad id still counts as
                            // received.
                            trackNotificationReceived(packId);

                            if (!TextUtils.isEmpty(iconPath)) {
                                try {
                                    // Downloads the icon synchronously on the worker thread. A
                                    // URL, network or decode failure is only logged: a stream that
                                    // does not decode gives a null bitmap, fitLargeIcon then
                                    // throws on it, and the catch leaves icon null.
                                    InputStream in = new URL(iconPath).openStream();
                                    try {
                                        Bitmap sourceIcon = BitmapFactory.decodeStream(in);
                                        icon = fitLargeIcon(sourceIcon);
                                    } finally {
                                        in.close();
                                    }
                                } catch (Exception e) {
                                    LogDog.logError(TAG, ERROR_LOAD_ICON_FAIL, e);
                                }
                            }
                            LogDog.logDebug(TAG, "send notification. type=" + type);
                            // A missing or non-numeric book, collection or sequence id drops the
                            // push, as an unknown "act" does.
                            try {
                                sendNotification(type, title, descr, id, packId, icon);
                                LogDog.logDebug(TAG, "notification sended. type=" + type);
                            } catch (NumberFormatException e) {
                                LogDog.logError(TAG, "wrong id " + id, e);
                            }
                            // Runs after both the sent case and the bad-id case, so neither of
                            // them keeps the wake lock held.
                            releaseWakeLock(intent);
                        }
                    }
                }
            }
        }
    }

    private void releaseWakeLock(Intent intent) {
        LogDog.logDebug(TAG, "release wakelock");
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Sends the session id when a user is signed in and null otherwise. Any exception from the
     * client call is logged and swallowed, so a tracking failure does not stop the notification
     * from being posted.
     */
    private void trackNotificationReceived(String packId) {
        String sid = null;
        if (AccountHelper.getInstance(GcmIntentService.this).isAuthenticated()) {
            sid = AccountHelper.getInstance(GcmIntentService.this).getSessionUser().getSid();
        }
        LogDog.logDebug(TAG, "trackNotificationReceived, packId=" + packId + ", sid=" + sid);
        try {
            CatalitClient.getInstance().trackNotificationReceived(this, sid, packId);
        } catch (Exception e) {
            LogDog.logError(TAG, "trackNotificationReceived failed", e);
        }
    }

    /**
     * Mirrors trackNotificationReceived for the dismissal event, with the same sid rule and the
     * same swallowing of client errors.
     */
    private void trackNotificationDismissed(String packId) {
        String sid = null;
        if (AccountHelper.getInstance(GcmIntentService.this).isAuthenticated()) {
            sid = AccountHelper.getInstance(GcmIntentService.this).getSessionUser().getSid();
        }
        LogDog.logDebug(TAG, "trackNotificationDismissed, packId=" + packId + ", sid=" + sid);
        try {
            CatalitClient.getInstance().trackNotificationDismissed(this, sid, packId);
        } catch (Exception e) {
            LogDog.logError(TAG, "trackNotificationDismissed failed", e);
        }
    }

    private void sendNotification(NotificationType type, String title, String descr, String id, String packId, Bitmap icon) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The open intent is built first, so a NumberFormatException from id parsing aborts before
        // anything is shown.
        PendingIntent notificationIntent = getNotificationOpenIntent(type, title, descr, id, packId);
        if (icon == null) {
            Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_notification);
            icon = fitLargeIcon(defaultIcon);
        }

        // Auto-cancel removes the notification when it is tapped. The delete intent fires when the
        // user swipes the notification away or clears it, and it feeds the dismissal branch of
        // onHandleIntent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setLargeIcon(icon)

                .setSmallIcon(R.drawable.ic_notification_sm)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(descr))
                .setContentText(descr)
                .setAutoCancel(true)
                .setDeleteIntent(getNotificationDeleteIntent(type, packId));

        builder.setContentIntent(notificationIntent);
        // The notification id is the type id, so a new push of the same type replaces the
        // notification already shown, while pushes of different types appear side by side.
        notificationManager.notify(type.getId(), builder.build());
    }

    /**
     * LINK opens RedirectorActivity directly and uses the id as the URL. Every other type wraps a
     * target intent inside a Bundle that is handed to CatalogActivity, together with the command
     * code.
     */
    private PendingIntent getNotificationOpenIntent(NotificationType type, String title, String descr, String id, String packId) {
        PendingIntent notificationIntent;
        if (type == NotificationType.LINK) {
            Intent startIntent = new Intent(this, RedirectorActivity.class);
            startIntent.putExtra(RedirectorActivity.URL, id);
            startIntent.putExtra(RedirectorActivity.PACK_CODE, packId);
            startIntent.putExtra(RedirectorActivity.COMMAND_CODE, type.getCommandCode());
            // The type id is the request code and FLAG_CANCEL_CURRENT replaces any earlier pending
            // intent with that code, so the extras always match the latest push of that type.
            notificationIntent = PendingIntent.getActivity(this, type.getId(),
                    startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            // pass notification event to intent
            Intent startIntent = new Intent();
            // This inner intent names no component; it only carries the pack id and the
            // type-specific ids for whatever reads START_INTENT_CODE.
            startIntent.putExtra(RedirectorActivity.PACK_CODE, packId);
            switch (type) {
                case BOOK:
                    // Only BOOK marks its inner intent with ACTION_VIEW.
                    startIntent.setAction(Intent.ACTION_VIEW);
                    // BOOK, COLLECTION and SEQUENCE ids must be numeric, or valueOf throws
                    // NumberFormatException, which onHandleIntent catches. AUTHOR keeps the id as
                    // a string.
                    startIntent.putExtra(LitresApp.BOOK_HUB_ID_CODE, Long.valueOf(id));
                    break;
                case AUTHOR:
                    startIntent.putExtra(LitresApp.AUTHOR_ID_CODE, id);
                    startIntent.putExtra(LitresApp.PAGE_TITLE, title);
                    break;
                case COLLECTION:
                    startIntent.putExtra(LitresApp.COLLECTION_CODE, Integer.valueOf(id));
                    startIntent.putExtra(LitresApp.PAGE_TITLE, title);
                    break;
                case SEQUENCE:
                    // The cast selects the Parcelable overload of putExtra for the enum value.
                    startIntent.putExtra(LitresApp.BOOK_PAGE_CODE, (Parcelable) BookListType.SEQUENCE_BOOKS);
                    startIntent.putExtra(LitresApp.BOOK_SEQUENCE_CODE, Integer.valueOf(id));
                    startIntent.putExtra(LitresApp.PAGE_TITLE, title);
                    break;
                default:
                    // Reached only by a NotificationType constant other than LINK that has no case
                    // here; all current non-LINK constants have one.
                    throw new IllegalArgumentException(String.format(ERROR_ACTION_IS_NOT_SUPPORTED,
                            type.getAction()));
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable(GcmIntentService.START_INTENT_CODE, startIntent);
            Intent intent = new Intent(this, CatalogActivity.class);
            intent.putExtra(RedirectorActivity.COMMAND_CODE, type.getCommandCode());
            intent.putExtra(GcmIntentService.START_BUNDLE_CODE, bundle);
            // CLEAR_TOP brings an existing CatalogActivity to the front and closes the activities
            // above it; NEW_TASK lets it start outside an existing task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent = PendingIntent.getActivity(this, type.getId(), intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return notificationIntent;
    }

    private PendingIntent getNotificationDeleteIntent(NotificationType type, String packId) {
        // Broadcasts to NotificationDismissedReceiver with the pack id. It uses the type id as its
        // request code, like the open intent, so each type keeps a single current delete intent.
        Intent deleteIntent = new Intent(this, NotificationDismissedReceiver.class);
        deleteIntent.setAction(ACTION_NOTIFICATION_DISMISSED);
        deleteIntent.putExtra(EXTRA_KEY_PACK, packId);
        return PendingIntent
                .getBroadcast(this, type.getId(), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * set icon size to system default size
     * @param src icon to set size
     * @return sized icon;
     */
    private Bitmap fitLargeIcon(Bitmap src) {
        // Scales the image so its shorter side equals the target width while keeping the aspect
        // ratio. Example with a target of 64: a 200x100 source gives ratio 100/64 = 1.5625, so the
        // result is 128x64; a 128x128 source gives ratio 2 and a 64x64 result.
        float width = DEFAULT_ICON_WIDTH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            width = getResources().getDimension(android.R.dimen.notification_large_icon_width);
        }

        float ratio = 1;
        int height;
        int srcHeight = src.getHeight();
        int srcWidth = src.getWidth();
        // Square and portrait images scale by their width, landscape images by their height; when
        // the else-if is reached its test is always true.
        if (srcHeight >= srcWidth) {
            ratio = srcWidth / width;
        } else if (srcHeight < srcWidth) {
            ratio = srcHeight / width;
        }

        width = srcWidth / ratio;
        // Both casts truncate, so fractional results round down to whole pixels.
        height = (int) (srcHeight / ratio);
        return Bitmap.createScaledBitmap(src, (int) width, height, true);
    }

    /**
     * The id keys the notification and both of its pending intents, the action matches the "act"
     * extra of a push, and the command code is passed to the activity that opens.
     */
    private enum NotificationType {
        BOOK(1, "b", "book"), AUTHOR(2, "a", "author"), COLLECTION(3, "c", "collection"), LINK(4, "ad", "url"), SEQUENCE(5,
                "s", "sequence");

        private final int mId;
        private final String mAction;
        private String mCommandCode;

        NotificationType(int id, String action, String commandCode) {
            mId = id;
            mAction = action;
            mCommandCode = commandCode;
        }

        public int getId() {
            return mId;
        }

        public String getCommandCode() {
            return mCommandCode;
        }

        public String getAction() {
            return mAction;
        }

        /**
         * converts string {@link #getAction()} value to enum
         * 
         * @param string {@link #getAction()} value
         * @return type or null, if there is no type with mAction=string
         */
        public static NotificationType fromString(String string) {
            // A linear, case-sensitive search: "AD" matches no constant, while "ad" gives LINK.
            // Both a null and an unmatched string return null.
            if (string != null) {
                for (NotificationType c : NotificationType.values()) {
                    if (c.mAction.equals(string)) {
                        return c;
                    }
                }
                return null;
            }
            return null;
        }
    }
}
