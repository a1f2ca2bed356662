/*
 * Runs the QuadaRix SDK against a VenueBackendStandIn started through QuadaRixTestSupport. The
 * tests cover content sync, filtered location queries, display rules, remote routing, an offline
 * load from cache, API key refusal, the default locale, error codes for malformed answers, and
 * loading into a file. QuadaRix is used through static calls, so tests that initialize it call
 * onApplicationTerminate when done, most in a finally block together with backend.stop. Results
 * arrive through callbacks, so they are caught in atomic references or arrays and polled with
 * await.
 */
package com.quadarix.mapssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.quadarix.backend.VenueBackendStandIn;
import com.quadarix.mapssdk.errors.MIError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class QuadaRixTest {

    /** Initializes and synchronizes; the sync error, or null */
    private static MIError synchronize(Application app, String apiKey) throws Exception {
        // The error is wrapped in a one-element array, so a successful sync, whose error is null,
        // still makes result non-null and ends the wait. The method returns that error, or null.
        QuadaRix.initialize(app, apiKey);
        AtomicReference<MIError[]> result = new AtomicReference<>();
        QuadaRix.synchronizeContent(error -> result.set(new MIError[]{error}));
        assertTrue(QuadaRixTestSupport.await(() -> result.get() != null));
        return result.get()[0];
    }

    private static List<String> query(MPQuery query, MPFilter filter) throws Exception {
        AtomicReference<List<MPLocation>> found = new AtomicReference<>();
        // The callback's error is ignored, and the ids are returned in the order the locations
        // arrive, so callers can assert on ordering.
        QuadaRix.getLocationsAsync(query, filter, (locations, error) -> found.set(locations));
        QuadaRixTestSupport.await(() -> found.get() != null);
        List<String> ids = new ArrayList<>();
        for (MPLocation l : found.get()) ids.add(l.getId());
        return ids;
    }

    @Test
    public void venueDataSet_fromServerAndFromCache_queryRuleAndRoute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VenueBackendStandIn backend = QuadaRixTestSupport.startBackend();
        assertNull(synchronize(app, "demo"));
        assertEquals("Headquarters", QuadaRix.getBuildings().getBuildingByAdminId("HQ").getName());
        assertEquals("Demo Campus", QuadaRix.getSolutionInfo().name);
        QuadaRix.getLocations();
        // Polls until the three location sources together report 10 locations.
        assertTrue(QuadaRixTestSupport.await(() -> QuadaRix.getLocations().size() == 6 + 1 + 3));

        // text, category and floor filter, only searchable ones (Gamma is not), nearest first, at most 2
        MPQuery q = new MPQuery.Builder().setQuery("Meeting").setNear(57.0012, 10.0030).build();
        // Keeps meeting-category locations on floor 0 that match "Meeting", sorted nearest to the
        // point first, at most 2. Only r2 then r1 pass.
        MPFilter f = new MPFilter.Builder().setCategories(Arrays.asList("meeting")).setFloorIndex(0).setTake(2).build();
        assertTrue(QuadaRixTestSupport.await(() -> {
            // await takes a condition that cannot throw, so query's checked exception is rethrown
            // unchecked. The query is repeated until indexing gives the expected ids.
            try {
                return query(q, f).equals(Arrays.asList("r2", "r1"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // The same text and point on floor 1 with no take limit give only r5.
        assertEquals(Arrays.asList("r5"), query(q, new MPFilter.Builder().setCategories(Arrays.asList("meeting")).setFloorIndex(1).build()));

        // display rules come from the solution's location types
        DisplayRuleManager rules = new DisplayRuleManager();
        rules.loadFromSolution(null);
        // The rule for r2 carries the name, rank, cluster and zoom of its location type. r6's rule
        // is not visible.
        LocationDisplayRule rule = rules.getRuleForLocation(QuadaRix.getLocationById("r2"));
        assertEquals("Meeting Room", rule.name);
        assertEquals(10, rule.displayRank);
        assertEquals(5, rule.locationClusterId);
        assertEquals(17f, rule.zoomFrom, 0f);
        assertFalse(rules.getRuleForLocation(QuadaRix.getLocationById("r6")).isVisible());

        // a route over the venue graph: n1 -> n2 -> n3
        RemoteRoutingProvider routing = new RemoteRoutingProvider("demo", "en");
        AtomicReference<Object[]> route = new AtomicReference<>();
        routing.setOnRouteResultListener((r, error) -> route.set(new Object[]{r, error}));
        // The destination equals the query's near point. The route has two steps, and the second
        // ends at latitude 57.0012.
        routing.query(new Point(57.0010, 10.0010, 0), new Point(57.0012, 10.0030, 0), "campus");
        assertTrue(QuadaRixTestSupport.await(() -> route.get() != null));
        assertNull(route.get()[1]);
        Route r = (Route) route.get()[0];
        assertEquals(2, r.getLegs().get(0).getSteps().size());
        assertEquals(57.0012, r.getLegs().get(0).getSteps().get(1).endLocation.getLat(), 1e-9);
        assertTrue(r.getLegs().get(0).isQuadaRix());

        // a new session, offline, loads the data set from the cache (user roles are not part of it)
        QuadaRix.onApplicationTerminate();
        backend.stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MIError offline = synchronize(app, "demo");
        assertEquals(1, offline.errors.size());
        QuadaRix.getLocations();
        // the sources hold the locations before the service indexes them by id
        assertTrue(QuadaRixTestSupport.await(() -> QuadaRix.getLocations().size() == 10 && QuadaRix.getLocationById("r2") != null));
        assertEquals("Meeting Room Beta", QuadaRix.getLocationById("r2").getName());
        QuadaRix.onApplicationTerminate();
    }

    @Test
    public void invalidApiKey_isRefused() throws Exception {
        VenueBackendStandIn backend = QuadaRixTestSupport.startBackend();
        try {
            QuadaRix.initialize(RuntimeEnvironment.getApplication(), "unknown-key");
            boolean[] refused = {false};
            // A one-element array is used because the lambda cannot assign to a local boolean.
            QuadaRix.setAPIKeyValidityListener(() -> refused[0] = true);
            assertTrue(QuadaRixTestSupport.await(() -> refused[0]));
            assertFalse(QuadaRix.isAPIKeyValid());

            AtomicReference<MIError> error = new AtomicReference<>();
            // The routing provider uses the same unknown key, and the failed contains call must
            // report code 100 with HTTP status 403.
            RemoteRoutingProvider routing = new RemoteRoutingProvider("unknown-key", "en");
            routing.setOnContainsResultListener((ids, e) -> error.set(e));
            routing.contains(Arrays.asList(new Point(57.001, 10.001, 0)));
            assertTrue(QuadaRixTestSupport.await(() -> error.get() != null));
            assertEquals(100, error.get().code);
            assertEquals(403, error.get().httpStatus);
        } finally {
            QuadaRix.onApplicationTerminate();
            backend.stop();
        }
    }

    @Test
    public void localeBeforeAnyLanguageIsSet_isTheDefaultLanguage() {
        LanguageManager.init(RuntimeEnvironment.getApplication());
        assertEquals(new Locale("en"), QuadaRix.getLocale());
    }

    @Test
    public void containsAnswerNotAList_isReportedAsError() throws Exception {
        VenueBackendStandIn backend = QuadaRixTestSupport.startBackend();
        try {
            QuadaRix.initialize(RuntimeEnvironment.getApplication(), "demo");
            AtomicReference<MIError> error = new AtomicReference<>();
            RemoteRoutingProvider routing = new RemoteRoutingProvider("demo", "en");
            routing.setOnContainsResultListener((ids, e) -> error.set(e));
            // the stand-in serves no contains list: it answers 200 with a route object
            routing.contains(Arrays.asList(new Point(57.001, 10.001, 0)));
            assertTrue(QuadaRixTestSupport.await(() -> error.get() != null));
            assertEquals(3009, error.get().code);
        } finally {
            QuadaRix.onApplicationTerminate();
            backend.stop();
        }
    }

    @Test
    public void matrixAnswerNotJson_isReportedAsError() {
        AtomicReference<MIError> error = new AtomicReference<>();
        RemoteRoutingProvider routing = new RemoteRoutingProvider("demo", "en");
        routing.setOnDirectionMatrixResultListener((matrix, e) -> error.set(e));
        // The response handler is called directly with a 200 status and a body that is not JSON.
        // The listener runs before it returns, so no wait is needed before reading error.
        routing.onMatrixResponse(null, "not json", 200, null);
        assertEquals(3010, error.get().code);
    }

    @Test
    public void loadIntoFile_listenerGetsTheTextToo() throws Exception {
        VenueBackendStandIn backend = QuadaRixTestSupport.startBackend();
        try {
            FileCache.init(RuntimeEnvironment.getApplication());
            File dest = FileCache.getInstance().getFile("download.json");
            UrlRequest request = new UrlRequest.Builder(backend.baseUrl() + "/demo/api/venues").build();
            // With destFile set, the body is written into the cache file, yet the listener must
            // still receive the text.
            request.destFile = dest;
            AtomicReference<String> text = new AtomicReference<>();
            // String.valueOf turns null data into "null". The wait then still ends, and the
            // startsWith check fails instead of hanging.
            UrlClient.load(request, (r, data, status, lastModified) -> text.set(String.valueOf(data)));
            assertTrue(QuadaRixTestSupport.await(() -> text.get() != null));
            assertTrue(text.get().startsWith("[{\"id\": \"v1\""));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void userRolesNotJson_syncEndsWithError() throws Exception {
        // Every file of the venue resource folder is copied into a new temp folder.
        // appuserroles.json is then overwritten with text that is not JSON, and the backend serves
        // from that folder.
        File source = new File(getClass().getResource("/quadarix/venue/venues.json").toURI()).getParentFile();
        File folder = Files.createTempDirectory("venue").toFile();
        for (File f : source.listFiles()) Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
        Files.write(new File(folder, "appuserroles.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        VenueBackendStandIn backend = QuadaRixTestSupport.startBackend(folder);
        try {
            // the user roles answer is 200 but not JSON: the sync still ends, with an error
            assertNotNull(synchronize(RuntimeEnvironment.getApplication(), "demo"));
        } finally {
            QuadaRix.onApplicationTerminate();
            backend.stop();
        }
    }
}
