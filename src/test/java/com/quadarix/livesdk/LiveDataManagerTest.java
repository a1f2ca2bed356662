/*
 * Integration tests for LiveDataManager against a mosquitto broker process on a free loopback
 * port. Each test points the manager at that broker and at a state service URL through
 * setServiceUrls, then calls initialize. The first test subscribes to occupancy topics and
 * publishes a matching message with a separate Paho client, and the update must reach the received
 * listener. The other two use a state URL that fails, a closed port or a 404 path, and expect the
 * subscribe error listener. CountDownLatches carry the listener calls back to the test thread,
 * each awaited for at most 10 s.
 */
package com.quadarix.livesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadarix.backend.VenueBackendStandIn;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Live updates through a real MQTT broker (Debian's mosquitto) on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataManagerTest {

    @Test
    public void publishedLiveUpdateReachesSubscribedTopic() throws Exception {
        // Binding port 0 gets a free port from the OS; the socket is closed again so the broker
        // can bind that port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Starts the broker on that port; the finally block destroys it.
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true).start();
        // The directory holding livestate.json is the data folder served by the backend for
        // solution demo.
        File data = new File(getClass().getResource("/quadarix/venue/livestate.json").toURI()).getParentFile();
        VenueBackendStandIn backend = new VenueBackendStandIn(data, "demo");
        backend.start();
        try {
            // Polls up to 100 times at 50 ms (about 5 s) until the broker accepts a TCP
            // connection; the test continues either way.
            for (int i = 0; i < 100 && !open(port); i++) Thread.sleep(50);
            String broker_uri = "tcp://127.0.0.1:" + port;
            // Both URLs are set before initialize, the order every test here uses.
            LiveDataManager.setServiceUrls(backend.baseUrl(), broker_uri);
            LiveDataManager.initialize(RuntimeEnvironment.getApplication());
            LiveDataManager manager = LiveDataManager.getInstance();
            // Waiting on subscribed before publishing matters because a non-retained MQTT message
            // sent before the subscription exists is not delivered to it.
            CountDownLatch subscribed = new CountDownLatch(1);
            CountDownLatch received = new CountDownLatch(1);
            // One-element arrays let the listener lambda hand its values back to the test thread.
            LiveTopic[] topic = new LiveTopic[1];
            LiveUpdate[] update = new LiveUpdate[1];
            manager.setOnTopicSubscribedListener(t -> subscribed.countDown());
            manager.setOnReceivedLiveUpdateListener((t, u) -> {
                topic[0] = t;
                update[0] = u;
                received.countDown();
            });
            // Wildcards for building, floor, room and location, so any occupancy topic under
            // demo/campus matches.
            LiveTopicCriteria criteria = LiveTopicCriteria.getBuilder("demo").setVenueId("campus").anyBuilding().anyFloor()
                    .anyRoom().anyLocation().setDomainType("occupancy").build();
            manager.subscribeTopic(criteria);
            assertTrue(subscribed.await(10, TimeUnit.SECONDS));
            assertEquals(LiveDataManagerState.CONNECTED, manager.getLiveDataManagerState());

            // The levels follow the criteria order: solution, venue, building, floor, room,
            // location, domain type; room and location are both r1.
            String topicString = "demo/campus/hq/0/r1/r1/occupancy";
            MqttClient publisher = new MqttClient(broker_uri, MqttClient.generateClientId(), new MemoryPersistence());
            publisher.connect();
            // Sent with QoS 1 and not retained; the JSON body carries the id, topic, domain type,
            // properties and a timestamp.
            publisher.publish(topicString, ("{\"id\":\"r1\",\"topic\":\"" + topicString + "\",\"domainType\":\"occupancy\","
                    + "\"properties\":{\"occupied\":\"true\"},\"timestamp\":\"2024-05-02T10:00:00.000\"}").getBytes(StandardCharsets.UTF_8), 1, false);
            publisher.disconnect();

            assertTrue(received.await(10, TimeUnit.SECONDS));
            assertEquals("r1", update[0].getId());
            assertEquals("true", update[0].getProperties().get("occupied"));
            // getLocation gives r1, the location level of the topic, and the received topic must
            // still match the subscription criteria.
            assertEquals("r1", topic[0].getLocation());
            assertTrue(topic[0].matchesCriteria(criteria));
        } finally {
            backend.stop();
            // Runs even when an assertion fails, so neither the backend nor the broker process
            // outlives the test.
            broker.destroy();
        }
    }

    @Test
    public void anUnreachableStateServiceIsReportedAsSubscribeError() throws Exception {
        // This port was free a moment ago and now has no listener, so fetching state from it
        // fails.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertTrue(subscribeErrorReported("http://127.0.0.1:" + closed));
    }

    @Test
    public void aStateServiceErrorStatusIsReportedAsSubscribeError() throws Exception {
        File data = new File(getClass().getResource("/quadarix/venue/livestate.json").toURI()).getParentFile();
        VenueBackendStandIn backend = new VenueBackendStandIn(data, "demo");
        backend.start();
        try {
            // the stand-in answers /demo/api/state with 404
            assertTrue(subscribeErrorReported(backend.baseUrl() + "/demo"));
        } finally {
            backend.stop();
        }
    }

    /** Subscribes a topic with the state fetched from stateUrl; true if the subscribe error listener is called within 10 s. */
    private static boolean subscribeErrorReported(String stateUrl) throws Exception {
        // Same free-port and broker setup as the first test, but without a backend; only the state
        // URL differs between callers.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            for (int i = 0; i < 100 && !open(port); i++) Thread.sleep(50);
            // Only the state URL varies; the broker URL points at the broker just started.
            LiveDataManager.setServiceUrls(stateUrl, "tcp://127.0.0.1:" + port);
            LiveDataManager.initialize(RuntimeEnvironment.getApplication());
            CountDownLatch failed = new CountDownLatch(1);
            // The listener receives the error and the topic; only the fact of the call is counted.
            LiveDataManager.getInstance().setOnTopicSubscribeErrorListener((error, t) -> failed.countDown());
            LiveDataManager.getInstance().subscribeTopic(LiveTopicCriteria.getBuilder("demo").setVenueId("campus").anyBuilding()
                    .anyFloor().anyRoom().anyLocation().setDomainType("occupancy").build());
            // False if no error arrives within 10 s; the broker is destroyed in both cases.
            return failed.await(10, TimeUnit.SECONDS);
        } finally {
            broker.destroy();
        }
    }

    /**
     * True once a TCP connection to the port succeeds; any exception, such as a refused
     * connection, counts as not open.
     */
    private static boolean open(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
