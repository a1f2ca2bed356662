/*
 * Builds, posts and cancels Android status-bar notifications through a process-wide singleton, and
 * can record posted texts in the app database. A caller first gets an MdcNotificationBuilder from
 * a create factory, which fixes the priority from the NotificationType, registers a channel on
 * Oreo and newer, and starts a NotificationCompat.Builder. Chained setters then fill in title,
 * text, icons, actions and flags. build() attaches the content PendingIntent and a wearable
 * action, and wraps the result with its builder in an MdcNotification. showNotification posts it
 * under the builder's ID, may play the app's own beep, and may store the content text while
 * pruning entries older than a month.
 */
package com.belsaro.mdc.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.FrmStartSplash;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.NotificationHistory;
import com.belsaro.mdc.android.store.dao.AExtDAONotificationHistory;
import com.belsaro.mdc.android.util.BeepUtil;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.util.Calendar;
import java.util.Date;

public class MdcNotificationManager {

    /**
     * Created lazily by getInstance; the class holds no other state.
     */
    private static MdcNotificationManager instance = null;

    // Private constructor
    private MdcNotificationManager() {
    }

    // Get an instance of the MdcNotificationManager (Singleton)
    public static MdcNotificationManager getInstance() {
        if (instance==null) {
            instance = new MdcNotificationManager();
        }

        return instance;
    }

    // --------------------------------------------------------------------------------------------
    //     NotificationType
    // --------------------------------------------------------------------------------------------

    public enum NotificationType {
        SERVER,                                                                                     // Server notification
        LOCATION_SERVICE,                                                                           // Service in foreground for GPS monitor
        BEACON_MONITOR,                                                                             // Service in foreground for Beacon monitor
        BEACON_ALARM_MONITOR,                                                                       // Service in foreground for Alarm-Beacon monitor
        ALARM_BUTTON,                                                                               // Service in foreground for Alarm-Button
        LOCAL                                                                                       // Local notification
    }

    // --------------------------------------------------------------------------------------------
    //     NOTIFICATION
    // --------------------------------------------------------------------------------------------

    /*
        LOW     = Display notification only in notification center. (No notification banner/popup and no beep)
        DEFAULT = Display notification only in notification center and play a beep. (No notification banner/popup)

        HIGH    = Display notification in notification center and display a banner. The notification appears also in pull-up/down screen.
        MAX     = Display notification as high-priority but also uses full-screen intent.
     */

    // Show notification
    public MdcNotification showNotification(MdcNotification mdcNotification) {

        // Get context
        Context context = mdcNotification.getBuilder().getContext();

        // Send the notification (it will be displayed specifying the priority)
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting reuses the builder's ID, so a second call with the same ID replaces the
        // notification already shown instead of adding another; cancelNotification takes that same
        // ID.
        notificationManager.notify(mdcNotification.getBuilder().getNotificationId(), mdcNotification.getNotification());

        // Sound
        if (mdcNotification.getBuilder().getmPriority() == MdcNotification.PRIORITY_HIGH &&
            mdcNotification.getBuilder().isPlaySound()) {
            // The app's own beep plays only when both conditions hold: priority is PRIORITY_HIGH,
            // which the builder sets only for SERVER and ALARM_BUTTON, and sound was requested at
            // creation. A LOCAL notification created with playSound true therefore gets no beep
            // here.
            BeepUtil beepUtil = new BeepUtil(context);
            beepUtil.beep(BeepUtil.BeepType.NOTIFICATION);
        }

        // Write notification on db_app
        if (mdcNotification.getBuilder().isStore()) {
            // Only the plain content text is stored, not the title. writeNotification catches and
            // logs its own failures, so a database error neither blocks nor undoes the
            // notification already posted above.
            writeNotification(mdcNotification.getBuilder().getContentText());
        }

        Logger.d("MdcNotification.showNotification: " + mdcNotification.toString());

        return mdcNotification;
    }


    // Cancel notification
    public void cancelNotification(Context context, int notificationID) {
        // Cancel the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Takes the ID that was passed to create and removes the notification this app posted
        // under it.
        notificationManager.cancel(notificationID);
        Logger.d("MdcNotification.cancelNotification: " + notificationID);
    }

    // Cancel all notifications
    public void cancelAll(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Removes all notifications posted by this app, whatever their ID or type.
        notificationManager.cancelAll();
    }




    // --------------------------------------------------------------------------------------------
    //     MDC NOTIFICATION
    // --------------------------------------------------------------------------------------------

    public static class MdcNotification {

        /**
         * Kept so that showNotification can read the ID, priority, sound and store flags after
         * build().
         */
        private MdcNotificationBuilder mMdcBuilder = null;                                          // Builder
        /**
         * Snapshot produced by build(); later setter calls on the builder do not change it unless
         * build() is called again.
         */
        private Notification mNotification = null;                                                  // Notification

        // Constants
        public final static int PRIORITY_LOW    = -1;
        /**
         * This is the app's own priority scale, not the platform's Notification.PRIORITY_* values.
         * Only these two values are ever assigned, and the builder translates them into platform
         * priority and channel importance.
         */
        public final static int PRIORITY_HIGH   = 1;

        // Constructor
        private MdcNotification(MdcNotificationBuilder mdcBuilder, Notification notification) {
            mMdcBuilder = mdcBuilder;
            mNotification = notification;
        }

        // Get builder
        public MdcNotificationBuilder getBuilder() {
            return mMdcBuilder;
        }

        // Get notification
        public Notification getNotification() {
            return mNotification;
        }

        @Override
        public String toString() {
            return "MdcNotification{" +
                    "mMdcBuilder=" + mMdcBuilder +
                    ", mNotification=" + mNotification +
                    '}';
        }
    }


    // --------------------------------------------------------------------------------------------
    //     MDC NOTIFICATION BUILDER
    // --------------------------------------------------------------------------------------------

    public static class MdcNotificationBuilder {

        // Essential variables
        private Context mContext = null;                                                            // Context
        /**
         * Used as the ID in notify, and the value to hand to cancelNotification.
         */
        private int mNotificationId = 0;                                                            // Id
        /**
         * Selects the channel in createNotificationChannel; on Oreo and newer a null type fails in
         * its switch.
         */
        private NotificationType mNotificationType = null;                                          // Type
        /**
         * Every setter writes through to this support-library builder, while a few values are also
         * mirrored in fields so they can be read back.
         */
        private NotificationCompat.Builder mBuilder = null;                                         // Builder

        // Other variables
        private int mSmallIconRedId = 0;                                                            // Resource small icon
        /**
         * Raw title string before HTML parsing; build() reuses it unparsed as the wearable action
         * title.
         */
        private String mContentTitle = "";                                                          // Title
        private String mContentText = "";                                                           // Text
        /**
         * Applied only in build(), where a non-empty value replaces the style set by
         * setContentText.
         */
        private String mBigText = "";                                                           // Big Text
        /**
         * Starts as an empty Intent with no target; setBringAppToFront swaps it for one that
         * launches FrmStartSplash.
         */
        private Intent mNotificationIntent = null;
        /**
         * Read by showNotification, not by the platform.
         */
        private boolean mStore = false;                                                             // If true following notification is write in database
        private boolean mPlaySound = false;                                                         // If true playing sound
        /**
         * Default for every type except SERVER and ALARM_BUTTON, which the constructor raises to
         * PRIORITY_HIGH.
         */
        private int mPriority = MdcNotification.PRIORITY_LOW;                                       // Notification priority





        // Builder pattern
        private MdcNotificationBuilder(Context context, int notificationId, NotificationType notificationType, boolean playSound) {
            // Initialize variables
            mContext = context;
            mNotificationId = notificationId;
            mNotificationType = notificationType;

            // Set priority
            if (notificationType == NotificationType.ALARM_BUTTON ||
                notificationType == NotificationType.SERVER) {
                // Example: create(ctx, 7, SERVER) sets PRIORITY_HIGH here, which below yields
                // channel mdc_channel_server with IMPORTANCE_HIGH and builder priority
                // Notification.PRIORITY_HIGH; create(ctx, 7, LOCAL) keeps PRIORITY_LOW and gets
                // IMPORTANCE_LOW.
                mPriority = MdcNotification.PRIORITY_HIGH;
            }

            // Create notification channel (Oreo)
            String notificationChannelID = "";
            // The priority must be settled before this call because it decides the channel's
            // importance. Below Oreo no channel is created and the builder receives an empty
            // channel ID.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationChannelID = createNotificationChannel(context, notificationType, mPriority);
            }

            // Create builder
            mBuilder = new NotificationCompat.Builder(context, notificationChannelID);
            // Auto-cancel removes the notification when it is tapped; setOngoing turns it off for
            // persistent notifications.
            mBuilder.setAutoCancel(true);

            // Priority working both from Nougat and Oreo
            if (mPriority == MdcNotification.PRIORITY_HIGH) {
                // Builder priority sets prominence below Oreo; on Oreo and newer the channel
                // importance chosen above is what the system applies.
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
            }
            else {
                mBuilder.setPriority(Notification.PRIORITY_LOW);
            }

            // Silent notification
            mPlaySound = playSound;
            if (!playSound) {
                // Silences the notification's own sound. mPlaySound is still kept because
                // showNotification uses it to decide on the app beep.
                mBuilder.setNotificationSilent();
            }

            // Set default intent
            mNotificationIntent = new Intent();
        }

        // Start
        public static MdcNotificationBuilder create(Context context, int notificationId, NotificationType notificationType) {
            // The overload without playSound always creates a silent notification.
            return new MdcNotificationBuilder(context, notificationId, notificationType, false);
        }

        // Start
        public static MdcNotificationBuilder create(Context context, int notificationId, NotificationType notificationType, boolean playSound) {
            return new MdcNotificationBuilder(context, notificationId, notificationType, playSound);
        }


        public MdcNotificationBuilder setWhen(long when) {
            // Sets the timestamp shown with the notification, in milliseconds since the epoch.
            mBuilder.setWhen(when);
            return this;
        }

        // Set title
        public MdcNotificationBuilder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            // The displayed title is parsed as HTML, so markup is rendered rather than shown
            // literally; mContentTitle keeps the raw string.
            mBuilder.setContentTitle(Html.fromHtml(contentTitle));
            return this;
        }

        // Set big text
        public MdcNotificationBuilder setBigText(String bigText) {
            // Only stored; nothing reaches the builder until build().
            mBigText = bigText;
            return this;
        }

        // Set content
        public MdcNotificationBuilder setContentText(String contentText) {
            mContentText = contentText;
            mBuilder.setContentText(contentText);
            // The expanded view shows the plain text. If setBigText got a non-empty value, build()
            // overrides this style with that HTML-rendered text, whatever order the setters were
            // called in.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            return this;
        }

        // Set icon
        public MdcNotificationBuilder setSmallIcon(int resourceId) {
            // Also kept for the wearable action icon in build().
            mSmallIconRedId = resourceId;
            mBuilder.setSmallIcon(resourceId);
            return this;
        }

        // Set notification non cancellable
        public MdcNotificationBuilder setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            // Ongoing and auto-cancel are set as opposites: a persistent notification is not
            // dismissed by a tap, and turning ongoing off restores auto-cancel.
            mBuilder.setAutoCancel(!ongoing);
            return this;
        }

        // Set notification sub-text
        public MdcNotificationBuilder setSubText(String subText) {
            mBuilder.setSubText(subText);
            return this;
        }

        // Set app to front when user click on notification
        public MdcNotificationBuilder setBringAppToFront(boolean bringAppToFront) {
            // Intent for activity
            if (bringAppToFront) {
                // Targets the splash activity with launcher action and category. NEW_TASK is set
                // because the activity is started from the PendingIntent made in build(), not from
                // an activity. The two extra keys are used exactly as written, trailing colon and
                // space included, so any reader must match them verbatim.
                mNotificationIntent = new Intent(mContext, FrmStartSplash.class);
                mNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mNotificationIntent.setAction(Intent.ACTION_MAIN);
                mNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mNotificationIntent.putExtra("FROM_NOTIFICATION: ", true);
                mNotificationIntent.putExtra("PAYLOAD: ", true);
            }
            else {
                // Restores the same empty Intent that the constructor sets.
                mNotificationIntent = new Intent();
            }
            return this;
        }

        // Store notification in database
        public MdcNotificationBuilder setStore(boolean store) {
            // Only sets a flag; the database write happens in showNotification.
            mStore = store;
            return this;
        }

        // Set progress
        public MdcNotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
            // Passed straight through; max 0, progress 0 and indeterminate false removes the bar.
            mBuilder.setProgress(max, progress, indeterminate);
            return this;
        }

        // Add actions
        public MdcNotificationBuilder addAction(int icon, CharSequence title, PendingIntent contentIntent) {
            // Actions accumulate across calls and across repeated build() calls on the same
            // builder; clearActions empties the list.
            mBuilder.addAction(icon, title, contentIntent);
            return this;
        }

        // Clear actions
        public MdcNotificationBuilder clearActions(){
            // Clears the support builder's public action list directly; wearable actions added by
            // build() are kept apart from this list.
            mBuilder.mActions.clear();
            return this;
        }


        // Set group
        public MdcNotificationBuilder setGroupId(String groupId) {
            // Notifications that share a group key can be bundled together by the system.
            mBuilder.setGroup(groupId);
            return this;
        }

        // Set large icon
        public MdcNotificationBuilder setLargeIcon(Bitmap largeIcon) {
            mBuilder.setLargeIcon(largeIcon);
            return this;
        }


        /**
         * Can be called more than once. Each call reapplies the content intent, the wearable
         * action and the big-text style, and returns a new MdcNotification wrapping this same
         * builder.
         */
        public MdcNotification build() {
            // Request code 0 and the flags are the same for every notification.
            // PendingIntent.getActivity therefore hands back the same token for intents that
            // compare equal, and the existing extras are kept. Android 12 and newer require an
            // explicit mutability flag.
            PendingIntent intent = PendingIntent.getActivity(mContext.getApplicationContext(),
                    0,
                    mNotificationIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

            // Tapping the notification fires this intent; with auto-cancel on, the tap also
            // dismisses it.
            mBuilder.setContentIntent(intent);

            // Set Android Wear
            try {
                // Action opening the notification intent
                NotificationCompat.Action action = new NotificationCompat.Action.Builder(mSmallIconRedId, mContentTitle, intent).build();
                // Add action
                mBuilder.extend(new NotificationCompat.WearableExtender().addAction(action));
                // This style wins over the one from setContentText because it is applied last; a
                // null or empty big text leaves the plain-text style in place.
                if (mBigText!=null && !mBigText.isEmpty()) {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(mBigText)));
                }
            } catch (Exception e) {
                // Any failure in the wearable or big-text step is only logged; the notification is
                // still built, possibly without those parts.
                Logger.e(e);
            }

            Notification notification = mBuilder.build();

            // Passes this builder along so showNotification can read the ID, priority and flags
            // from it.
            return new MdcNotification(this, notification);
        }



        /**
         * Private, but reachable from the enclosing manager, which uses it to get the Context in
         * showNotification.
         */
        private Context getContext() {
            return mContext;
        }

        /**
         * Returns MdcNotification.PRIORITY_LOW or PRIORITY_HIGH, not a platform priority.
         */
        public int getmPriority() {
            return mPriority;
        }

        public int getNotificationId() {
            return mNotificationId;
        }

        public String getContentTitle() {
            return mContentTitle;
        }

        public String getContentText() {
            return mContentText;
        }

        public boolean isPlaySound() {
            return mPlaySound;
        }
        public boolean isStore() {
            return mStore;
        }

        @Override
        public String toString() {
            return "MdcNotificationBuilder{" +
                    "mContext=" + mContext +
                    ", mNotificationId=" + mNotificationId +
                    ", mNotificationType=" + mNotificationType +
                    ", mBuilder=" + mBuilder +
                    ", mSmallIconRedId=" + mSmallIconRedId +
                    ", mContentTitle='" + mContentTitle + '\'' +
                    ", mContentText='" + mContentText + '\'' +
                    ", mNotificationIntent=" + mNotificationIntent +
                    ", mStore=" + mStore +
                    ", mPlaySound=" + mPlaySound +
                    ", mPriority=" + mPriority +
                    '}';
        }

        /**
         * Registers the channel that matches the type each time a builder is created, and returns
         * that channel's ID for the builder. Importance follows the app priority: IMPORTANCE_HIGH
         * for PRIORITY_HIGH, otherwise IMPORTANCE_LOW. Creating a channel whose ID already exists
         * does not change the importance it already has, so editing importance here does not
         * affect installed channels.
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        private String createNotificationChannel(Context context, NotificationType notificationType, int priority) {

            String notificationChannelID = "";
            NotificationChannel notificationChannel = null;

            // Get importance
            int importance = NotificationManager.IMPORTANCE_LOW;
            if (priority == MdcNotification.PRIORITY_HIGH) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            }

            // Create notification channel
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Each type maps to a fixed channel ID and a localized name. LOCATION_SERVICE,
            // BEACON_MONITOR and BEACON_ALARM_MONITOR hide the badge and disable the light;
            // ALARM_BUTTON, SERVER and LOCAL show the badge and enable the light. All six enum
            // values are covered, so any non-null type yields a channel.
            switch (notificationType) {
                case LOCATION_SERVICE: {
                        notificationChannelID = "mdc_channel_foreground_location_service";
                        String name = context.getResources().getString(R.string.notificationChannelLocationDescription);
                        notificationChannel = new NotificationChannel(notificationChannelID, name, importance);
                        notificationChannel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationChannel.setShowBadge(false);
                        notificationChannel.enableLights(false);
                    }
                    break;

                case BEACON_MONITOR: {
                        notificationChannelID = "mdc_channel_foreground_beacon_service";
                        String name = context.getResources().getString(R.string.notificationChannelBeaconMonitorDescription);
                        notificationChannel = new NotificationChannel(notificationChannelID, name, importance);
                        notificationChannel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationChannel.setShowBadge(false);
                        notificationChannel.enableLights(false);
                    }
                    break;

                case BEACON_ALARM_MONITOR:  {
                        // This ID differs from ALARM_BUTTON's
                        // mdc_channel_foreground_alarm_button_service, so the two types keep
                        // separate channel settings.
                        notificationChannelID = "mdc_channel_foreground_alarm_button_monitor_service";
                        String name = context.getResources().getString(R.string.notificationChannelAlarmButtonMonitorDescription);
                        notificationChannel = new NotificationChannel(notificationChannelID, name, importance);
                        notificationChannel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationChannel.setShowBadge(false);
                        notificationChannel.enableLights(false);
                    }
                    break;

                case ALARM_BUTTON:  {
                        notificationChannelID = "mdc_channel_foreground_alarm_button_service";
                        String name = context.getResources().getString(R.string.notificationChannelAlarmButtonDescription);
                        notificationChannel = new NotificationChannel(notificationChannelID, name, importance);
                        notificationChannel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationChannel.setShowBadge(true);                                             // Points annotation for notification
                        notificationChannel.enableLights(true);
                    }
                    break;

                    case SERVER: {
                        notificationChannelID = "mdc_channel_server";
                        String name = context.getResources().getString(R.string.notificationChannelServerDescription);
                        notificationChannel = new NotificationChannel(notificationChannelID, name, importance);
                        notificationChannel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationChannel.setShowBadge(true);                                             // Points annotation for notification
                        notificationChannel.enableLights(true);
                    }
                    break;

                    case LOCAL: {
                        notificationChannelID = "mdc_channel_local";
                        String name = context.getResources().getString(R.string.notificationChannelLocalDescription);
                        notificationChannel = new NotificationChannel(notificationChannelID, name, importance);
                        notificationChannel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationChannel.setShowBadge(true);                                             // Points annotation for notification
                        notificationChannel.enableLights(true);
                    }
                    break;


            }

            // If getSystemService returns null, no channel is registered in this call, yet the ID
            // is still returned and used by the builder.
            if(mNotificationManager != null){
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            return notificationChannelID;

        }


    }


    // --------------------------------------------------------------------------------------------
    //     DATABASE
    // --------------------------------------------------------------------------------------------

    // Write notification
    private void writeNotification(String message) {
        try {
            // The timestamp is DateTimeUtil's date string followed by its time string, joined with
            // no separator.
            String timeStamp = DateTimeUtil.convertDateToString(new Date(), 7) + DateTimeUtil.convertTimeToString(new Date(), 22);
            // Only the timestamp and message are filled; the five leading fields are empty
            // strings.
            NotificationHistory notificationHistory = new NotificationHistory("", "", "", "", "", timeStamp, message);
            AExtDAONotificationHistory daoNotificationHistory = AppDb.getInstance().getDAOFactory().getDAONotificationHistory();
            daoNotificationHistory.insertRecord(notificationHistory, false);

            // Delete notifications stored more than 1 month ago
            Calendar calendar = Calendar.getInstance();
            // The cutoff is one calendar month before now. Calendar clamps day overflow, so from
            // the 31st of a month the cutoff falls on the last day of a shorter previous month.
            calendar.add(Calendar.MONTH, -1);
            // Pruning runs after each stored notification, so the table holds about one month of
            // history.
            daoNotificationHistory.deleteRecordBefore(calendar.getTime());

        } catch (Exception e) {
            // Errors from formatting, insert or delete are only logged, and showNotification
            // continues regardless.
            Logger.e(e);
        }
    }


}
