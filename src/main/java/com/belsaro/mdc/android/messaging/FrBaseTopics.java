/*
 * Keeps this device's Firebase Cloud Messaging topic subscriptions in step with a wanted list of
 * topics. A fixed list of internal topic names is kept apart from user topics. setSubscribedTopics
 * gets the Firebase token and asks the server which topics it reports for this device. It then
 * unsubscribes server topics that are neither wanted nor internal, and subscribes wanted topics
 * the server lacks, through subscribeToTopic and unsubscribeFromTopic. All Firebase and HTTP work
 * runs asynchronously and outcomes are only logged, so callers never learn whether a change took
 * effect.
 */
package com.belsaro.mdc.android.messaging;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FrBaseTopics {

    private static final String TAG = "FR_BASE_TOPICS";

    public static final String TOPIC_BEACON_30_SECS = "mdcBeaconLocationAlarm-30";
    public static final String TOPIC_LOCATION_TRACKER_30_SECS = "mdcLocationTracker-30";
    public static final String TOPIC_INTERVAL_30_SECS = "interval-30";
    public static final String TOPIC_INTERVAL_1_MINUTE = "interval-60";
    public static final String TOPIC_INTERVAL_5_MINUTES = "interval-300";

    /**
     * Built with Arrays.asList, so the list has a fixed size and add or remove throws
     * UnsupportedOperationException. setSubscribedTopics never removes these topics, and the
     * INTERNAL branch of unsubscribeFromTopic only acts on these names.
     */
    public static final List<String> INTERNAL_TOPICS = Arrays.asList(
            TOPIC_BEACON_30_SECS,
            TOPIC_LOCATION_TRACKER_30_SECS,
            TOPIC_INTERVAL_30_SECS,
            TOPIC_INTERVAL_1_MINUTE,
            TOPIC_INTERVAL_5_MINUTES
    );

    // Private instance, singleton
    private static FrBaseTopics instance = null;
    public static FrBaseTopics getInstance() {
        if (instance == null ) {
            // Created on the first call; the instance holds no fields, so every caller shares the
            // same behaviour.
            instance = new FrBaseTopics();
        }
        return instance;
    }

    private FrBaseTopics() { }

    // Return true if the topicName is included in INTERNAL_TOPICS
    public static boolean isInternal(String topicName) {
        // Exact, case-sensitive comparison through List.contains; a null name gives false.
        return INTERNAL_TOPICS.contains(topicName);
    }

    // ........................................................................................... //
    //region FIREBASE TOPICS

    public void subscribeToTopic ( final TopicCategory topicCategory, final String topic ) {

        // topicCategory must be non-null, because getValue is called before anything else. Both
        // branches send the same Firebase subscription; the category only changes the log text.
        // The listener runs when Firebase completes the task and only logs the outcome.
        Logger.d(TAG, "subscribeToTopic: " + topicCategory.getValue() + "->" + topic);
        if (topicCategory == TopicCategory.INTERNAL) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Logger.d(TAG, "topic: " + topicCategory.getValue() + "->" + topic + " subscribed.");
                } else {
                    Logger.e("Error during topic subscription: " + topicCategory.getValue() + "->" + topic);
                }
            });
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Logger.d(TAG, "topic: " + topicCategory.getValue() + "->" + topic + " subscribed.");
                } else {
                    Logger.e("Error during topic subscription: " + topicCategory.getValue() + "->" + topic);
                }
            });
        }

    }

    public void unsubscribeFromTopic (final TopicCategory topicCategory, String topic) {

        // topicCategory must be non-null here too, because getValue is called first.
        Logger.d(TAG, "unsubscribeFromTopic: " + topicCategory.getValue() + "->" + topic);


        if (topicCategory == TopicCategory.INTERNAL) {
            // Only INTERNAL_TOPICS entries for which StringUtils.match(entry, topic) holds are
            // unsubscribed, and each request uses the list entry as the topic name. If no entry
            // matches, no request is sent.
            for (String topicFix : INTERNAL_TOPICS) {
                if (StringUtils.match(topicFix, topic)) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topicFix).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Logger.d(TAG, "topic: " + topicCategory.getValue() + "->" + topic + " unsubscribed.");
                        } else {
                            Logger.e("Error during topic unsubscription: " + topicCategory.getValue() + "->" + topic);
                        }
                    });
                }
            }
        } else {
            // USER topics are passed to Firebase as given, with no check against the internal
            // list.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Logger.d(TAG, "topic: " + topicCategory.getValue() + "->" + topic + " unsubscribed.");
                } else {
                    Logger.e("Error during topic unsubscription: " + topicCategory.getValue() + "->" + topic);
                }
            });

        }

    }

    /**
     * topicList must be non-null. The loop builds a comma-separated string used only for the debug
     * log; for example, ["a","b"] gives "a, b".
     */
    public void setSubscribedTopics (ArrayList<String> topicList) {

        StringBuilder topicsListStr = new StringBuilder();
        for (String topic : topicList) {
            // A separator is added only once the builder already holds text, so the first topic
            // carries no leading comma.
            if (topicsListStr.length() != 0) {
                topic = ", " + topic;
            }
            topicsListStr.append(topic);
        }

        Logger.d(TAG, "setSubscribedTopics: " + topicsListStr);

        // The server sync starts only after Firebase returns the device token. No failure listener
        // is attached, so if the token fetch fails nothing happens.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener( deviceToken -> {

            String baseUrl = AppLogin.getInstance().getConnectionParams().getServerBaseUrl();
            // The token is appended to the query string as it is, without encoding.
            String url = "/firebase/v0/app/info?device=" + deviceToken;
            MdcHttpClient httpClient = MdcHttpClient.getInstance();
            String fullUrl = baseUrl + url;
            okhttp3.Request okHttpRequest = new okhttp3.Request.Builder().url(fullUrl).get().build();


            MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(baseUrl, okHttpRequest, MdcHttpRequest.RequestHeader.BEARER);

            httpClient.asyncExecute(mdcHttpRequest, new MdcHttpRequestCallback() {

                @Override
                public void onResponse(MdcHttpResponse mdcHttpResponse) {

                    try {

                        // Responses that are not OK are dropped without a log entry.
                        if (mdcHttpResponse.isOk()) {
                            String bodyResponseStr = mdcHttpResponse.getBodyAsString();

                            Gson gson = new Gson();
                            JsonObject jsonObject = gson.fromJson(bodyResponseStr, JsonObject.class);
                            // The body must have the shape {"rel":{"topics":{name: ...}}}. Only
                            // the key names of "topics" are used and their values are ignored. A
                            // missing key or a JSON body of another shape throws, and the catch
                            // below logs it.
                            JsonObject rel = jsonObject.get("rel").getAsJsonObject();
                            JsonObject topics = rel.get("topics").getAsJsonObject();

                            // Topic list from server response
                            Set<String> serverTopicsSet = topics.keySet();
                            ArrayList<String> serverTopics = new ArrayList<>(serverTopicsSet);

                            // Unsubscribe server topic list if not in setSubscribedTopics param
                            for (String serverTopic : serverTopics) {
                                // Internal topics are never removed here, even if they are missing
                                // from topicList.
                                if ( !topicList.contains(serverTopic) && !INTERNAL_TOPICS.contains(serverTopic) ) {
                                    // USER is passed so the server topic name goes straight to
                                    // Firebase rather than through the internal-name matching.
                                    unsubscribeFromTopic(FrBaseTopics.TopicCategory.USER, serverTopic);
                                }
                            }

                            // Subscribe setSubscribedTopics param if not in server response's topic list
                            for (String topic : topicList) {
                                // Example: the server reports {a, b} and topicList is [b, c]. Then
                                // a is unsubscribed, c is subscribed and b is left alone.
                                if (!serverTopics.contains(topic)) {
                                    subscribeToTopic(FrBaseTopics.TopicCategory.USER, topic);
                                }
                            }

                        }

                    } catch (Exception e) {
                        Logger.e("FR_BASE_TOPICS", "setSubscribedTopics.onResponse", e);
                    }

                }

                @Override
                public void onFailure(IOException e) {
                    // Ignored
                }

            });



        });

    }

    /**
     * Each category's value equals its constant name, and the value is used in log text.
     */
    public enum TopicCategory {
        INTERNAL("INTERNAL"),
        USER("USER");

        private final String value;

        private static final HashMap<String, TopicCategory> map = new HashMap<>();

        TopicCategory(final String value) {
            this.value = value;
        }

        static {
            // Filled once when the enum class loads, after the constants exist, so fromValue maps
            // "INTERNAL" and "USER" back to their constants.
            for (TopicCategory pageType : TopicCategory.values()) {
                map.put(pageType.value, pageType);
            }
        }


        public static TopicCategory fromValue ( String value )  {
            // Returns null for any string that is not an exact value, such as "user".
            return map.get(value);
        }

        public String getValue() {
            return value;
        }
    }

    // endregion FIREBASE TOPICS

}
