/*
 * Wraps a Paho asynchronous MQTT client for one broker: it subscribes to filters built from
 * LiveTopicCriteria, and each arriving message becomes a LiveTopic plus a LiveUpdate parsed with
 * Gson. The client is created on the first connect and kept, so later connects reuse it, its
 * callback and its in-memory persistence. State changes, errors and subscription results go to
 * whatever listener is set when the callback fires, and each use checks it for null, so events
 * before setSubscriptionListener are dropped. connect and disconnect block until the broker
 * answers, while subscribe and unsubscribe return at once and report only through the listener.
 */
package com.quadarix.livesdk;

import com.google.gson.Gson;
import com.quadarix.mapssdk.errors.MIError;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT subscription client, connecting to the live data MQTT server and passing data on as it arrives through MqttCallback.
 */
public class MqttSubscriptionClient extends SubscriptionClient {

    private final String protocol = "mqtt";
    /** The MQTT broker (setting: LiveDataManager.setServiceUrls) */
    static String brokerUri = "ssl://livedata-mq.service.example:8883";
    /**
     * QoS 1 asks the broker for at-least-once delivery, so messageArrived can see the same update
     * more than once.
     */
    private final int qos = 1;
    /**
     * Generated once per instance, so every reconnect from this instance presents the same client
     * id, which lets a non-clean session resume.
     */
    private final String clientId = MqttClient.generateClientId();

    private MqttAsyncClient mqttClient;
    /**
     * Held in memory only, so unacknowledged QoS 1 state is lost when the process ends.
     */
    private MemoryPersistence persistence = new MemoryPersistence();
    SubscriptionClientListener listener;

    /**
     * Default constructor, only used internally.
     */
    MqttSubscriptionClient() {
    }

    /**
     * {@inheritDoc}
     *
     * @see SubscriptionClient#connect(boolean)
     */
    @Override
    public void connect(boolean clean) throws MqttException {
        // The callback is registered only here, when the client is built; later connects keep the
        // same callback.
        if (mqttClient == null) {
            mqttClient = new MqttAsyncClient(brokerUri, clientId, persistence);
            mqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    if(listener != null) {
                        listener.onError(new MIError(6000, "Lost connection to server"));
                    }

                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    try {
                        // Decoded with the platform default charset.
                        String jsonString = new String(message.getPayload());
                        LiveTopic liveTopic = new LiveTopic(topic);
                        // A malformed payload throws here and is caught below, so that message
                        // never reaches the listener.
                        LiveUpdate update = new Gson().fromJson(jsonString, LiveUpdate.class);
                        if(listener != null) {
                            listener.onLiveUpdateReceived(liveTopic, update);
                        }

                    } catch (Exception e) {
                        // Parse failures are only printed; the listener gets no onError for them.
                        e.printStackTrace();
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
        }

        final MqttConnectOptions connOpts = new MqttConnectOptions();
        // With clean false the broker keeps this client id's subscriptions and queued QoS 1
        // messages between connections.
        connOpts.setCleanSession(clean);
        connOpts.setMaxReconnectDelay(2000);
        // Paho reconnects by itself after a drop, with the retry delay capped at 2000 ms;
        // connectionLost still reports onError each time.
        connOpts.setAutomaticReconnect(true);
        connOpts.setMaxInflight(10);
        if(listener != null){
            listener.onSubscriptionClientStateChanged(SubscriptionClientState.CONNECTING);
        }
        // waitForCompletion blocks the calling thread until the broker accepts or rejects the
        // connection, after the listener callbacks above have been queued.
        mqttClient.connect(connOpts, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if(listener != null) {
                    listener.onSubscriptionClientStateChanged(SubscriptionClientState.CONNECTED);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if(listener != null) {
                    listener.onSubscriptionClientStateChanged(SubscriptionClientState.FAILED);
                    listener.onError(new MIError(6001, "Failed to connect to server"));
                }
            }
        }).waitForCompletion();
    }

    /**
     * {@inheritDoc}
     *
     * @see SubscriptionClient#disconnect()
     */
    @Override
    public void disconnect() throws MqttException {
        // When not connected, nothing happens and no state events are sent.
        if (mqttClient.isConnected()) {
            if(listener != null){
                listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTING);
            }
            // The first argument is the quiesce timeout in milliseconds, so in-progress work gets
            // almost no time to finish before the disconnect.
            mqttClient.disconnect(1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if(listener != null) {
                        listener.onSubscriptionClientStateChanged(SubscriptionClientState.DISCONNECTED);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if(listener != null) {
                        listener.onError(new MIError(6001, "Failed to disconnect to server"));
                    }
                }
            }).waitForCompletion();

        }
    }

    /**
     * {@inheritDoc}
     *
     * @see SubscriptionClient#subscribeTopic(LiveTopicCriteria)
     */
    @Override
    public void subscribeTopic(final LiveTopicCriteria topicCriteria) throws MqttException {
        // Subscribing while disconnected first runs a blocking connect with a non-clean session.
        if(!isConnected()) {
            this.connect(false);
        }
        // topicString collapses trailing "+" parts into "#", so criteria for "ds/+/+" subscribe to
        // the filter "ds/#".
        mqttClient.subscribe(topicCriteria.topicString(), qos, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if(listener != null) {
                    listener.onTopicSubscribed(topicCriteria);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if(listener != null) {
                    listener.onTopicSubscribeError(new MIError(6002, String.format("Unable to subscribe to topic '%s'", topicCriteria.topicString())), topicCriteria);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @see SubscriptionClient#unsubscribeTopic(LiveTopicCriteria)
     */
    @Override
    public void unsubscribeTopic(final LiveTopicCriteria topicCriteria) throws MqttException {
        // The filter comes from the same topicString as in subscribeTopic, so equal criteria
        // remove the filter they added.
        mqttClient.unsubscribe(topicCriteria.topicString(), null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if(listener != null) {
                    listener.onTopicUnsubscribed(topicCriteria);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if(listener != null) {
                    listener.onTopicUnsubscribeError(new MIError(6003, String.format("Unable to unsubscribe to topic '%s'", topicCriteria.topicString())), topicCriteria);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @see SubscriptionClient#setSubscriptionListener(SubscriptionClientListener)
     */
    @Override
    public void setSubscriptionListener(SubscriptionClientListener listener) {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     *
     * @see SubscriptionClient#getSubscriptionListener()
     */
    @Override
    public SubscriptionClientListener getSubscriptionListener() {
        return this.listener;
    }

    /**
     * {@inheritDoc}
     *
     * @see SubscriptionClient#isConnected()
     */
    @Override
    public boolean isConnected() {
        // Stays false until the first connect has built the client.
        if (mqttClient == null) {
            return false;
        }
        return mqttClient.isConnected();
    }

    /**
     * {@inheritDoc}
     *
     * @see SubscriptionClient#hasClient()
     */
    @Override
    boolean hasClient() {
        // True once connect has run, even if that connection failed or was later lost.
        return mqttClient != null;
    }
}
