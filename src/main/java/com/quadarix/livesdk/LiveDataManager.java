package com.quadarix.livesdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.quadarix.mapssdk.MPLocationSource;
import com.quadarix.mapssdk.QuadaRix;
import com.quadarix.mapssdk.dbglog;
import com.quadarix.mapssdk.errors.MIError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main entry point for the QuadaRix Live Data SDK.
 */

public class LiveDataManager implements ApplicationLifecycleListener.OnApplicationActiveListener, SubscriptionClientListener {
    private static final String logTag = "LiveDataManager";

    // The singleton instance of the LiveDataManager
    private static boolean initialized = false;
    private static LiveDataManager instance;


    // This is the client backend which is cabale of
    // receiving live updates
    private SubscriptionClient subscriptionClient;

    // Listeners for observing the outcome of subscribe
    // unsubscribe calls
    private OnTopicSubscribedListener topicSubscribedListener;
    private OnTopicSubscribeErrorListener topicSubscribeErrorListener;
    private OnTopicUnsubscribedListener topicUnsubscribedListener;
    private OnTopicUnsubscribeErrorListener topicUnsubscribeErrorListener;

    // Listeners for observing errors
    // and state of the Manager
    private OnLiveDataManagerStateChangedListener stateListener;
    private OnErrorListener errorListener;

    // Listeners for handling Live Updates
    private OnReceivedLiveUpdateListener liveUpdateListener;

    private long lastSyncTime;
    private boolean active;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);

    private final List<LiveTopicCriteria> subscribedTopics = new ArrayList<>();
    private final List<LiveTopicCriteria> pendingSubscriptions = new ArrayList<>();
    private final List<LiveTopicCriteria> pendingUnsubscriptions = new ArrayList<>();

    private final ConcurrentHashMap<LiveTopic, LiveUpdate> latestUpdates = new ConcurrentHashMap<>();
    private final List<LiveTopicCriteria> loadingTopics = Collections.synchronizedList(new ArrayList<>());
    private ApplicationLifecycleListener lifecycleListener = new ApplicationLifecycleListener(this);
    private boolean started;

    /**
     * Do not use instance methods on this object before initialize() has been called.
     *
     * @param context
     */
    public static void initialize(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be Application");
        }
        // Each call replaces the singleton and builds a new client, and registers one more set of
        // lifecycle callbacks on the application.
        instance = new LiveDataManager((Application) context);
    }

    /**
     * Points the live data at other servers (the given ones are the defaults).
     *
     * @param liveStateUrl base url of the live state service
     * @param brokerUri    MQTT broker, e.g. tcp://127.0.0.1:1883
     */
    public static void setServiceUrls(String liveStateUrl, String brokerUri) {
        LiveStateLoader.serviceUrl = liveStateUrl;
        MqttSubscriptionClient.brokerUri = brokerUri;
    }

    /**
     * Returns the singleton instance used. Do not use other methods on this object if initialize() has not been called. 
     * An IllegalStateException will be thrown if initialize() hasn't been called prior to this.
     */
    public static LiveDataManager getInstance() {
        // The flag is set in the constructor, so a failed initialize() leaves getInstance()
        // throwing.
        if (!initialized) {
            throw new IllegalStateException("LiveDataManager hasn't been initialized yet");
        }
        return instance;
    }

    private LiveDataManager(Application application) {
        // The last sync time goes back to the server in UTC, the zone its timestamps come in.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        subscriptionClient = new MqttSubscriptionClient();
        subscriptionClient.setSubscriptionListener(this); //Event listener
        started = true;
        initialized = true;
        application.registerActivityLifecycleCallbacks(lifecycleListener);
    }

    //Finds the live location source or returns null if it is not in use.
    private static MPQuadaRixLiveLocationSource findLiveLocationSource() {
        MPQuadaRixLiveLocationSource liveLS = null;
        MPLocationSource source = QuadaRix.getQuadaRixLocationSource();
        if (source instanceof MPQuadaRixLiveLocationSource) {
            liveLS = (MPQuadaRixLiveLocationSource) source;
        }
        return liveLS;
    }


    /**
     * Requests a new live updates subscription. The changes are observed
     * by the OnTopicSubscribedListener and OnTopicSubscribeErrorListener
     * callbacks.
     *
     * @param criteria The criteria for the live updates to subscribe to
     */
    public void subscribeTopic(LiveTopicCriteria criteria) {
        doSubscribe(criteria, true);
    }

    /**
     * checkContainsTopic is true for a caller's request and false on resubscribe. When false, the
     * fetch asks only for changes since the last sync.
     */
    private void doSubscribe(LiveTopicCriteria criteria, boolean checkContainsTopic) {
        // An already-confirmed topic is not queued again, so onTopicSubscribed won't add a
        // duplicate to subscribedTopics.
        if (!subscribedTopics.contains(criteria)) {
            pendingSubscriptions.add(criteria);
        }
        connect();
        try {
            // The fetch is started before the subscribe request, so loadingTopics is non-empty
            // while the subscription comes up. Live updates arriving meanwhile are then buffered
            // rather than delivered.
            fetchTopicUpdates(criteria, checkContainsTopic);
            subscriptionClient.subscribeTopic(criteria);
        } catch (Exception e) {
            e.printStackTrace();
            pendingSubscriptions.remove(criteria);
            if (topicSubscribeErrorListener != null) {
                topicSubscribeErrorListener.onTopicSubscribeError(
                        new MIError(6002, e.getMessage()), criteria);
            }
        }
    }

    private void resubscribeAll() {
        // doSubscribe may call connect(), which can call resubscribeAll() again. It does not add
        // to subscribedTopics, so this loop is not modified while it runs.
        for (LiveTopicCriteria criteria : subscribedTopics) {
            doSubscribe(criteria, false);
        }
    }

    /**
     * Requests to unsubscribe from a live updates subscription
     *
     * @param criteria The criteria for the live updates to unsubscribe from
     */
    public void unsubscribeTopic(LiveTopicCriteria criteria) {
        if (subscribedTopics.contains(criteria)) {
            pendingUnsubscriptions.add(criteria);
            try {
                subscriptionClient.unsubscribeTopic(criteria);
            } catch (Exception e) {
                e.printStackTrace();
                if (topicUnsubscribeErrorListener != null) {
                    topicUnsubscribeErrorListener.onTopicUnsubscribeError(
                            new MIError(6003, e.getMessage()),
                            criteria);
                }
            }
        }
    }

    /**
     * Returns a list containing the current topics subscribed
     *
     * @return List of subscribed topics
     */
    public List<LiveTopicCriteria> getSubscribedTopics() {
        // Returns the live internal list, not a copy. Callers that mutate it change the manager's
        // state.
        return subscribedTopics;
    }

    @Override
    public void onTopicSubscribed(LiveTopicCriteria criteria) {
        if (pendingSubscriptions.contains(criteria)) {
            pendingSubscriptions.remove(criteria);
            subscribedTopics.add(criteria);
        }
        // Runs even for a topic that was not pending. notifyTopicSubscribed still suppresses the
        // callback while the topic is loading or pending.
        notifyTopicSubscribed(criteria);
    }

    @Override
    public void onTopicSubscribeError(MIError error, LiveTopicCriteria failedTopic) {
        pendingSubscriptions.remove(failedTopic);
        if (topicSubscribeErrorListener != null) {
            topicSubscribeErrorListener.onTopicSubscribeError(error, failedTopic);
        }
    }

    @Override
    public void onTopicUnsubscribed(LiveTopicCriteria criteria) {
        pendingUnsubscriptions.remove(criteria);
        subscribedTopics.remove(criteria);

        //We don't wish to stay connected to the service
        //if no connections are in use
        if (subscribedTopics.size() == 0) {
            scheduleDisconnect();
        }
        if (topicUnsubscribedListener != null) {
            topicUnsubscribedListener.onTopicUnsubscribed(criteria);
        }
    }

    @Override
    public void onTopicUnsubscribeError(MIError error, LiveTopicCriteria failedTopic) {
        // A failed unsubscribe puts the topic back as pending, so it can appear in this list more
        // than once.
        pendingUnsubscriptions.add(failedTopic);
        if (topicUnsubscribeErrorListener != null) {
            topicUnsubscribeErrorListener.onTopicUnsubscribeError(error, failedTopic);
        }
    }

    @Override
    public void onSubscriptionClientStateChanged(SubscriptionClientState state) {

        if (stateListener == null) {
            return;
        }
        switch (state) {
            case CONNECTING:
                stateListener.onLiveDataManagerStateChanged(LiveDataManagerState.CONNECTING);
                break;
            case CONNECTED:
                stateListener.onLiveDataManagerStateChanged(LiveDataManagerState.CONNECTED);
                break;
            case DISCONNECTING:
                stateListener.onLiveDataManagerStateChanged(LiveDataManagerState.DISCONNECTING);
                break;
            case DISCONNECTED:
                stateListener.onLiveDataManagerStateChanged(LiveDataManagerState.DISCONNECTED);
                break;
            default:
                break;

        }
    }

    /**
     * Returns the current state of the manager
     *
     * @return The current LiveDataManagerState
     */
    public LiveDataManagerState getLiveDataManagerState() {
        if (subscriptionClient.isConnected()) {
            return LiveDataManagerState.CONNECTED;
        } else {
            // "Connecting" here means not connected while topics are still wanted. With no topics
            // it reports disconnected.
            if (!subscriptionClient.isConnected() && !subscribedTopics.isEmpty()) {
                return LiveDataManagerState.CONNECTING;
            } else {
                return LiveDataManagerState.DISCONNECTED;
            }
        }
    }

    @Override
    public void onError(MIError error) {
        if (errorListener != null) {
            errorListener.onError(error);
        }
        // Reconnect after connection errors while active
        if ((error.code == 6000 || error.code == 6001) && active) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                connect();
            } catch (Exception e) {
                e.printStackTrace();
                if (errorListener != null) {
                    errorListener.onError(
                            new MIError(6001, "Could not connect to Live Data"));
                }
            }
        }
    }


    @Override
    public void onLiveUpdateReceived(LiveTopic topic, LiveUpdate update) {

        // While any topic fetch is in flight, updates are only merged into latestUpdates, keeping
        // the newest per topic. They are delivered in bulk by onTopicFetched once loading ends.
        if (!loadingTopics.isEmpty()) {
            if (latestUpdates.containsKey(topic) && latestUpdates.get(topic).getLastModifiedTimestamp() > update.getLastModifiedTimestamp()) {
                return; //Discard stale update
            }else{
                latestUpdates.put(topic, update);
            }
        }
        // Checked again rather than using else, so an update that arrives just as the last fetch
        // finishes is delivered directly.
        if (loadingTopics.isEmpty()) {
            MPQuadaRixLiveLocationSource liveLS = findLiveLocationSource();
            if (liveLS != null) {
                List<LiveUpdate> a = new ArrayList<>(1);
                a.add(update);
                liveLS.pushUpdates(a);
            }

            // Only timestamps from delivered updates advance the sync point.
            updateLastSyncTime(update.getLastModifiedTimestamp());
            // Fire listener if supplied
            if (liveUpdateListener != null) {
                liveUpdateListener.onLiveUpdateReceived(topic, update);
            }
        }
    }

    private void notifyTopicSubscribed(LiveTopicCriteria topic) {
        // The listener fires only after the topic is confirmed and is no longer pending. It is
        // skipped while latestUpdates holds a key equal to it, since LiveTopic equality also
        // matches criteria.
        if (!latestUpdates.containsKey(topic)
            && !pendingSubscriptions.contains(topic)
            && topicSubscribedListener != null) {
            topicSubscribedListener.onTopicSubscribed(topic);
        }
    }

    /**
     * Set listener that gets notified of each new live update for the subscribed topics.
     *
     * @param listener    An implementation of OnReceivedLiveUpdateListener that gets called whenever a
     *                    new live update for any of the topics subscribed are received.
     */
    public void setOnReceivedLiveUpdateListener(OnReceivedLiveUpdateListener listener) {
        this.liveUpdateListener = listener;
    }

    /**
     * Set listener that gets notified when a live topic has been subscribed.
     *
     * @param listener    An implementation of OnTopicSubscribedListener that gets called whenever a
     *               new topic has been subscribed.
     */
    public void setOnTopicSubscribedListener(OnTopicSubscribedListener listener) {
        this.topicSubscribedListener = listener;
    }

    /**
     * Set listener that gets notified when subscription of a live topic request fails
     *
     * @param listener     An implementation of OnTopicSubscribeErrorListener
     */
    public void setOnTopicSubscribeErrorListener(OnTopicSubscribeErrorListener listener) {
        this.topicSubscribeErrorListener = listener;
    }

    /**
     * Set listener that gets notified when a live update topic has been un-subscribed
     *
     * @param listener     An implementation of OnTopicUnsubscribedListener
     */
    public void setOnTopicUnsubscribedListener(OnTopicUnsubscribedListener listener) {
        this.topicUnsubscribedListener = listener;
    }

    /**
     * Set listener that gets notified when unsubscription of a live topic request fails
     *
     * @param listener     An implementation of OnTopicUnsubscribeErrorListener
     */
    public void setOnTopicUnsubscribeErrorListener(OnTopicUnsubscribeErrorListener listener) {
        this.topicUnsubscribeErrorListener = listener;
    }

    /**
     * Set listener that gets notified when the state of the live data manager changes
     *
     * @param listener     An implementation of OnLiveDataManagerStateChangedListener
     */
    public void setOnLiveDataManagerStateChangedListener(OnLiveDataManagerStateChangedListener listener) {
        this.stateListener = listener;
    }

    /**
     * Set listener that gets notified when an error in the manager occurs
     *
     * @param listener    An implementation of OnErrorListener
     */
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }


    private boolean needsFullSync() {
        if (lastSyncTime <= 0) {
            // We have never synced
            return true;
        }
        long now = System.currentTimeMillis();
        // lastSyncTime holds the milliseconds of the latest update. For example, a sync at
        // 1,000,000 ms and now at 1,601,000 ms gives 601,000 ms, which exceeds 600,000, so a
        // full sync is needed.
        long timeSinceSync = now - lastSyncTime;
        long syncThreshold = 10 * 60 * 1000; // 10 minutes in milliseconds
        return timeSinceSync > syncThreshold;
    }

    private void connect() {
        try {
            // Marking the manager active stops a pending scheduleDisconnect from taking effect.
            active = true;

            if (!subscriptionClient.isConnected()) {
                boolean fullSync = needsFullSync();
                subscriptionClient.connect(fullSync);
                // Only a delta reconnect resubscribes here. A full sync leaves resubscription to
                // the caller.
                if (!fullSync) {
                    resubscribeAll();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(
                        new MIError(6001, "Could not connect to Live Data"));
            }
        }
    }

    private void scheduleDisconnect() {
        if (active) {
            return;
        }
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        new Handler().post(this::disconnect);
    }

    private void disconnect() {
        try {
            subscriptionClient.disconnect();
        } catch (Exception e) {
            if (errorListener != null) {
                errorListener.onError(
                        new MIError(10, "Could not disconnect to Live Data"));
            }
            e.printStackTrace();
        }
    }

    private void fetchTopicUpdates(LiveTopicCriteria criteria, boolean checkContainsTopic) {
        //We do not fetch updates if there is no subscription listener
        if(subscriptionClient.getSubscriptionListener()==null){
            return;
        }

        if (!loadingTopics.contains(criteria)) {
            loadingTopics.add(criteria);
        }
        String topic = criteria.topicString();

        //Append delta since last sync if applicable
        String lastUpdate = null;
        if (!checkContainsTopic && lastSyncTime > 0) {
            lastUpdate = dateFormat.format(new Date(lastSyncTime));
        }

        TopicFetcher fetcher = new TopicFetcher();
        fetcher.fetch(topic, lastUpdate, (updates, error) -> this.onTopicFetched(criteria, updates, error));
    }



    private void updateLastSyncTime(long timestamp) {
        if (timestamp > lastSyncTime) {
            lastSyncTime = timestamp;
        }
    }

    @Override
    public void onApplicationStateChanged(boolean active) {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogI(logTag, "ApplicationStateChanged active: " + active);
        }
        // Lifecycle changes are ignored until the client has an underlying connection object.
        if (this.subscriptionClient != null
           && this.subscriptionClient.hasClient()) {
            if (active
                   && QuadaRix.isInitialized()) {
                this.active = true;
                connect();
                resubscribeAll();
            } else {
                this.active = false;
                scheduleDisconnect();
            }
        }
    }

    private void onTopicFetched(LiveTopicCriteria topic, List<LiveUpdate> updates, MIError error) {
        if (error != null) {
            // Removing the topic first lets other topics' buffered updates flush once their loads
            // finish.
            loadingTopics.remove(topic);
            if (subscribedTopics.contains(topic)) {
                unsubscribeTopic(topic);
            }
            onTopicSubscribeError(new MIError(6002, "Failed to subscribe to topic"), topic);
            return;
        }
        for (LiveUpdate update : updates) {
            LiveTopic liveTopic = LiveTopicUtils.generateLiveUpdateTopicFromLiveUpdate(update);
            if (latestUpdates.containsKey(liveTopic) && latestUpdates.get(liveTopic).getLastModifiedTimestamp() > update.getLastModifiedTimestamp()) {
                //Discard stale updates
                continue;
            }
            latestUpdates.put(liveTopic, update);
        }
        loadingTopics.remove(topic);

        notifyTopicSubscribed(topic);

        if (loadingTopics.isEmpty()) { //AllTopicsLoaded
            // Every buffered update is pushed, not only this topic's, and latestUpdates is never
            // cleared, so earlier updates are resent on each completed load.
            ArrayList<LiveUpdate> updatesList = new ArrayList<>(latestUpdates.values());
            MPQuadaRixLiveLocationSource liveLS = findLiveLocationSource();
            if (liveLS != null) {
                liveLS.pushUpdates(updatesList);
            }
            if (liveUpdateListener != null) {
                // The sync time advances only when a listener is set. Without one, pushed updates
                // do not move lastSyncTime.
                for (Map.Entry<LiveTopic, LiveUpdate> entry : latestUpdates.entrySet()) {
                    updateLastSyncTime(entry.getValue().getLastModifiedTimestamp());
                    liveUpdateListener.onLiveUpdateReceived(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
