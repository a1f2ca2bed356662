/*
 * Receives Firebase Cloud Messaging messages and sends each one down one of four paths. Plain
 * notifications are only logged, and messages from internal topics are forwarded on the EventBus.
 * Administrator commands launch the app and drive a wake lock through
 * MdcAdminNotificationProcessor, and all other messages become app notifications. For those
 * ordinary notifications the service filters repeated notification ids through a static map, shows
 * the notification, appends the payload to a JSON cache file, posts a PushNotificationEvent and
 * hands the data to the data-collection script. The service registers on the default EventBus in
 * onCreate and unregisters in onDestroy, so that onEvent can catch PushNotificationEvents that no
 * other subscriber took.
 */
package com.belsaro.mdc.android.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.gui.FrmAdminAccess;
import com.belsaro.mdc.android.gui.FrmStartSplash;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.eventbus.AdminAccessEvent;
import com.belsaro.mdc.android.model.eventbus.MessageTopicEvent;
import com.belsaro.mdc.android.model.eventbus.PushNotificationEvent;
import com.belsaro.mdc.android.notification.MdcNotificationManager;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class FrBaseMessagingService extends FirebaseMessagingService implements AppConfig.ParamsKeys {

    private static final String TAG  = "FR_BASE_MESSAGING_SERVICE";
    /**
     * Fixed id used for every administrator notification and for payloads whose protocol is 0, so
     * those notifications share one id.
     */
    private static final int NOTIFICATION_ID = 85764;
    private static final long WAKE_LOCK_TIMEOUT = TimeUnit.MINUTES.toMillis(10);
    private static final long DELAY_ADMIN_ACCESS_ACTIVITY = TimeUnit.SECONDS.toMillis(20);
    /**
     * Window for duplicate detection: ids older than this are pruned from the map on the next add,
     * and a repeat after that is no longer recognised.
     */
    private static final long MAX_LAST_MESSAGE_AGE_MILLIS = TimeUnit.HOURS.toMillis(2);

    // Notification id -> receive time, shared by all service instances
    private static HashMap<String, Long> mHmNotificationIds = new HashMap<>();

    /**
     * Created once per instance in onCreate and held only between the processor's acquire and
     * release callbacks, with a timeout as a bound.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;


    @Override
    public void onCreate() {
        super.onCreate();
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mdc::FrBaseMessagingService");
        // Registration is what lets onEvent receive NoSubscriberEvent; it must stay paired with
        // the unregister in onDestroy.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        Logger.d("FrBaseMessagingService.onTokenRefresh: " + token);
    }


    /**
     * Only ids recorded by addLastMessageId within the age window can match, because older entries
     * have already been pruned.
     */
    private boolean isMessageDuplicate(String notificationId) {
        return mHmNotificationIds.containsKey(notificationId);
    }

    /**
     * Stores the current time, then prunes the whole map. For example, an entry stored 2h01m ago
     * is removed (elapsed > 7,200,000 ms), while one stored exactly 2h ago stays because the
     * comparison is strict. Removal goes through the iterator so the key set can be changed while
     * it is being walked.
     */
    private void addLastMessageId(String notificationId) {
        mHmNotificationIds.put(notificationId, System.currentTimeMillis());
        // Remove too old IDs
        Iterator it = mHmNotificationIds.keySet().iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            long timestamp = mHmNotificationIds.get(id);
            if ((System.currentTimeMillis() - timestamp) > MAX_LAST_MESSAGE_AGE_MILLIS) {
                it.remove();
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Logger.d(TAG, "onMessageReceived: " + toString(remoteMessage));
        Logger.flushRemote();

        // Android Firebase Msg received
        if (isSimpleNotification(remoteMessage)) {
            Logger.d(TAG, "Firebase simple notification received");

        }
        // INTERNAL TOPIC (SYSTEM)
        else if (FrBaseTopics.isInternal(StringUtils.trim(remoteMessage.getFrom()).replace("/topics/", ""))) {
            // The check above trims the sender and strips "/topics/", so "/topics/x" is tested as
            // "x", while the untouched sender is what gets forwarded.
            sendTopicBroadcast(remoteMessage.getFrom(), remoteMessage.getData());
        }
        // NOTIFICATIONS
        else {

            boolean showNotification = true;

            //Verifica se il msg e' x l'admin
            MdcAdminNotificationPayload adminMdcPayload = MdcAdminNotificationPayload.fromRemoteMessage(remoteMessage);
            if (adminMdcPayload.isAdminNotification()) {

                // Held in an AtomicBoolean so the anonymous callback below can read it; true when
                // the app was not running as the command arrived.
                AtomicBoolean mdcJustStarted = new AtomicBoolean(!App.getInstance().imRunning());

                // The splash is started in both cases; the extra tells it to request admin access
                // itself when the app has only just been launched.
                startMdcFromAdminNotification(mdcJustStarted.get());

                // Process the message
                new MdcAdminNotificationProcessor().process(adminMdcPayload, new MdcAdminNotificationProcessor.MdcAdminNotificationProcessorCallback() {
                    @Override
                    public void onAcquireWakeLock() {
                        try {
                            // If the app was already running, the admin access screen is opened
                            // directly; otherwise the splash started above handles it.
                            if (!mdcJustStarted.get()) {
                                showAdminAccessActivity();
                            }
                            // Listeners learn that admin access started before the wake lock is
                            // taken, which bounds it at ten minutes.
                            EventBus.getDefault().post(new AdminAccessEvent(true));
                            // Acquire!
                            mWakeLock.acquire(WAKE_LOCK_TIMEOUT);

                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }

                    @Override
                    public void onReleaseWakeLock() {
                        try {
                            EventBus.getDefault().post(new AdminAccessEvent(false));
                            // Any exception from release, for example when the lock is no longer
                            // held, is logged rather than thrown.
                            mWakeLock.release();
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                });

                // Show Notification
                if (adminMdcPayload.isShowNotification()) {
                    String msg = StringUtils.trim(adminMdcPayload.getCustomnotificationmessage());
                    // A custom message that is empty or only whitespace falls back to a default
                    // text naming the command.
                    msg = msg.isEmpty() ? "Received administrator command: " + adminMdcPayload.getAdminCommand() : msg;
                    showAdminNotification(msg);
                }
            }
            // NOTIFICATIONS FCM MSG
            else {

                MdcNotificationPayload mdcPayload = MdcNotificationPayload.fromRemoteMessage(remoteMessage);
                Logger.d(TAG, "Notification onMessageReceived: " + mdcPayload);

                String notificationId = StringUtils.trim(mdcPayload.getNotificationId());
                // Duplicates are checked only for a non-empty id with protocol > 0. A repeat is
                // hidden and not stored only when the payload asks for skipDuplicateId; the
                // broadcast and the script callback below still run.
                if (!notificationId.isEmpty() && mdcPayload.getProtocol() > 0) {
                    if (isMessageDuplicate(notificationId)) {
                        if (mdcPayload.isSkipDuplicateId()) {
                            Logger.d(TAG, "Skip dublicate Notification ID: " + notificationId);
                            showNotification = false;
                        }
                    }
                }

                // The id is recorded for every ordinary notification, checked or not, so a repeat
                // within two hours is detected next time.
                addLastMessageId(notificationId);

                Logger.d(TAG, "MdcNotificationPayload Notification ID: " + notificationId);
                Logger.d(TAG, "remoteMessage Message ID: " + remoteMessage.getMessageId());

                // Show Notification
                if (showNotification) {
                    // Show Notification
                    showNotification(mdcPayload);
                    // Store Payload
                    storeNotificationPayload(mdcPayload);
                }

                // Show Notification when someone listens for push notifications
                if (hasSubscriberForPushNotificationMessage()) {
                    // When a PushNotificationEvent subscriber is registered, showNotification runs
                    // once more with the same payload, whatever the duplicate result was.
                    showNotification(mdcPayload);
                }

                // Send BroadCast
                sendPushNotificationBroadcast(remoteMessage.getFrom(), mdcPayload);

                // Remote Message Callback
                onRemoteMessage(remoteMessage.getFrom(), mdcPayload.getData());
            }
        }

    }


    /**
     * True only when the message has a notification block and fromRemoteMessage returns null for
     * it; data-only messages give false.
     */
    private boolean isSimpleNotification(RemoteMessage remoteMessage) {
        boolean retVal = false;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            retVal = MdcNotificationPayload.fromRemoteMessage(remoteMessage) == null;
        }
        return retVal;
    }

    /**
     * Cache record pairing the message id with the whole payload as a JSON string, so the payload
     * can be parsed again later.
     */
    private static final class StoreMdcNotificationPayload {
        private String messageId;
        private String jsonMdcNotificationPayload;

        private StoreMdcNotificationPayload() {
        }
    }

    /**
     * Reads the cache list, drops records older than two days, appends this payload and rewrites
     * the file.
     */
    private void storeNotificationPayload(MdcNotificationPayload mdcNotificationPayload) {

        Gson gson = new Gson();
        String strValue = gson.toJson(mdcNotificationPayload, MdcNotificationPayload.class);
        Logger.d(TAG, "storeNotificationPayload: " + strValue);

        StoreMdcNotificationPayload storeMdcNotificationPayload = new StoreMdcNotificationPayload();
        storeMdcNotificationPayload.messageId = mdcNotificationPayload.getMessageId();
        storeMdcNotificationPayload.jsonMdcNotificationPayload = strValue;

        File file = new File(getCacheDir(), "mdcnotcache.json");
        ArrayList<StoreMdcNotificationPayload> list = new ArrayList<>();

        // Read chache file
        if (file.exists()) {
            try {
                String strJson = FileUtils.readFileToString(file, Charset.defaultCharset());
                list = gson.fromJson(strJson, new TypeToken<ArrayList<StoreMdcNotificationPayload>>() {
                }.getType());
                // Gson returns null for empty file content, so the list is replaced to keep the
                // later add working.
                if (list == null) {
                    list = new ArrayList<>();
                }
            } catch (Exception e) {
                // On a read or parse failure the list stays empty, so the write below replaces the
                // file with only the new record.
                Logger.e(TAG, "storeNotificationPayload read cache file", e);
            }
        }

        // Clear old stored data
        if (list.size() > 0) {
            Iterator<StoreMdcNotificationPayload> it = list.iterator();
            while (it.hasNext()) {
                StoreMdcNotificationPayload record = it.next();
                try {
                    // For example, a record received three days ago has an elapsed time of
                    // 259,200,000 ms, which is above 172,800,000, so it is removed. A record whose
                    // JSON fails to parse is logged and kept.
                    MdcNotificationPayload x = gson.fromJson(record.jsonMdcNotificationPayload, MdcNotificationPayload.class);
                    long elapsedMs = System.currentTimeMillis() - x.getReceivedMillis();
                    if (elapsedMs > TimeUnit.DAYS.toMillis(2)) {
                        it.remove();
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "storeNotificationPayload clear old stored data", e);
                }
            }
        }

        // Store
        try {
            // Add notification
            list.add(storeMdcNotificationPayload);
            // Store to file
            String strJson = gson.toJson(list, new TypeToken<ArrayList<StoreMdcNotificationPayload>>() {
            }.getType());
            // The whole list is written back, overwriting the previous file content.
            FileUtils.writeStringToFile(file, strJson, Charset.defaultCharset());
            Logger.d(TAG, "storeNotificationPayload recordCount: " + list.size());
            Logger.d(TAG, "storeNotificationPayload done");

        } catch (Exception e) {
            Logger.e(TAG, "storeNotificationPayload store cache file", e);
        }

    }

    // Launcher
    private void showAdminAccessActivity() {
        try {
            Intent intent = new Intent(this, FrmAdminAccess.class);
            // ATTENZIONE l'activity viene aperta da un service
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * The flag is passed as the extra "mdcintentextraadminaccess"; the MAIN action and LAUNCHER
     * category make the intent match a normal launcher start.
     */
    private void startMdcFromAdminNotification(boolean requestAdminAccessTo){
        try {
            Intent intent = new Intent(this, FrmStartSplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("mdcintentextraadminaccess", requestAdminAccessTo);
            startActivity(intent);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Builds a multi-line, tab-indented dump for the log; a null message gives an empty string.
     */
    private String toString(RemoteMessage remoteMessage) {
        StringBuilder sb = new StringBuilder();
        if (remoteMessage != null) {
            sb.append("\n\t\tRemoteMessage");
            sb.append("\n\t\t\tfrom: " + remoteMessage.getFrom());
            sb.append("\n\t\t\tmessageId: " + remoteMessage.getMessageType());
            sb.append("\n\t\t\tmessageType: " + remoteMessage.getMessageType());
            sb.append("\n\t\t\tsentTime: " + remoteMessage.getSentTime());
            sb.append("\n\t\t\tto: " + remoteMessage.getTo());
            if (remoteMessage.getData() != null) {
                for (String key : remoteMessage.getData().keySet()) {
                    sb.append("\n\t\t\tdata [" + key + "]: " + remoteMessage.getData().get(key));
                }
            }
        }
        return sb.toString();
    }

    /**
     * True when the trimmed sender begins with "/topics/"; this sets the topic flag of
     * PushNotificationEvent.
     */
    private boolean isATopicMessage(String remoteMsgFrom) {
        return StringUtils.trim(remoteMsgFrom).startsWith("/topics/");
    }

    private void showAdminNotification(String msg) {

        // Uses the fixed NOTIFICATION_ID and the builder's default sound setting.
        MdcNotificationManager.MdcNotificationBuilder ntBuilder = MdcNotificationManager.MdcNotificationBuilder.create(this, NOTIFICATION_ID, MdcNotificationManager.NotificationType.SERVER);
        ntBuilder.setSmallIcon(R.drawable.notification_icon_mdc)
                .setContentTitle(getResources().getString(R.string.appName))
                .setContentText(msg)
                .setStore(true)
                .setBringAppToFront(true);
        MdcNotificationManager.getInstance().showNotification(ntBuilder.build());
    }

    private void showNotification(final MdcNotificationPayload mdcNotificationPayload) {

        // Nothing at all is shown when the payload does not ask for display.
        if (mdcNotificationPayload.isShowNotification()) {

            // Download images
            List<Bitmap> layoutImages = new ArrayList<>();
            if (mdcNotificationPayload.hasImages()) {
                for (String image : mdcNotificationPayload.getLayoutImages()) {
                    // All images are loaded as bitmaps here, before the notification is built,
                    // although only the first one is used, and only for layout type 1.
                    layoutImages.add(AppImage.with(App.getInstance()).bitmap(image));
                }
            }

            int notificationId = NOTIFICATION_ID;
            if (mdcNotificationPayload.getProtocol() > 0) {
                // With protocol > 0 the id is the hash of the notification id, so the same id maps
                // to the same notification number, or a random number when the id is null.
                // Protocol 0 keeps the fixed id.
                notificationId = mdcNotificationPayload.getNotificationId() == null ? new Random().nextInt() : mdcNotificationPayload.getNotificationId().hashCode();
            }

            MdcNotificationManager.MdcNotificationBuilder ntBuilder = MdcNotificationManager.MdcNotificationBuilder.create(
                    this,
                    notificationId,
                    MdcNotificationManager.NotificationType.SERVER,
                    mdcNotificationPayload.isPlayNotificationSound());
            ntBuilder.setSmallIcon(R.drawable.notification_icon_mdc)
                    .setContentTitle(mdcNotificationPayload.getTitle())
                    .setContentText(mdcNotificationPayload.getText())
                    .setStore(true)
                    .setBringAppToFront(true);

            if (mdcNotificationPayload.getLayoutType() == 1) {
                if (layoutImages.size() > 0) {
                    ntBuilder.setLargeIcon(layoutImages.get(0));
                }
            }

            MdcNotificationManager.getInstance().showNotification(ntBuilder.build());
        }

    }

    private boolean hasSubscriberForPushNotificationMessage() {
        // True when any registered subscriber accepts PushNotificationEvent; decides the extra
        // showNotification call.
        return EventBus.getDefault().hasSubscriberForEvent(PushNotificationEvent.class);
    }

    private void sendPushNotificationBroadcast(String from, MdcNotificationPayload message) {
        EventBus.getDefault().post(new PushNotificationEvent(from, isATopicMessage(from), message));
    }

    private void sendTopicBroadcast(String from, Map<String, String> data) {
        EventBus.getDefault().post(new MessageTopicEvent(from, data));
    }

    /**
     * greenrobot EventBus posts a NoSubscriberEvent wrapping any event that reached no subscriber.
     * This handler acts only on an unhandled PushNotificationEvent and saves its state to
     * AppConfig for later use.
     */
    @Subscribe
    public void onEvent(NoSubscriberEvent event) {

        Class<?> eventClass = event.originalEvent.getClass();
        if (eventClass == PushNotificationEvent.class) {
            PushNotificationEvent msgEvent = (PushNotificationEvent) event.originalEvent;
            if (msgEvent != null && msgEvent.getMessage() != null) {

                MdcNotificationPayload mdcPayload = msgEvent.getMessage();

                // Save idq
                if (mdcPayload.getAppbarIdq() > 0) {
                    // Stored only for a positive idq; zero or negative leaves the previous value.
                    AppConfig.getInstance().setValue("notificationappbaridqrequired", msgEvent.getMessage().getAppbarIdq());
                }

                mdcPayload.isShowNotification();

                // Needs synchronization
                if (mdcPayload.isSync()) {
                    // Sets "synconresume"; it is never cleared here when isSync is false.
                    AppConfig.getInstance().setValue("synconresume", true);
                }

            }
        }

    }


    /**
     * Dropped when the app reports busy or the script is not initialized, so no callback is queued
     * for later.
     */
    private void onRemoteMessage(final String from, final Map<String, String> data) {

        if (AppStatus.isBusy("FrBaseMessagingService.onRemoteMessage")) {
            return;
        }


        if (AppDataCollectionScript.getInstance().isScriptInitialized()) {
            // Both script calls run on the main thread.
            MUiThread.runOnMainThread(() -> {
                final AppDataCollectionScript adcs = AppDataCollectionScript.getInstance();
                adcs.remoteMessageCallback(from, data, new JSReturnCallBack() {
                    @Override
                    public void onReturn(int val, boolean remoteCalculationType) {
                        // Ouestion Callback
                        if (val == 1) {
                            Question question = AppDataCollection.getInstance().getCurrentQuestion();
                            if (question != null) {
                                adcs.remoteMessageCallback(question.getIdd(), from, data, new JSReturnCallBack() {
                                    @Override
                                    public void onReturn(int val, boolean remoteCalculationType) {
                                    }

                                    @Override
                                    public void onError(String errDetails) {
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(String errDetails) {
                        Logger.e(errDetails);
                    }

                });
            });
        }

    }


}
