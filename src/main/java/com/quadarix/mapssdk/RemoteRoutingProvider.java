/*
 * Builds HTTP GET URLs for routes, distance matrices and point containment checks, sends them with
 * UrlClient.load, and turns the Gson-parsed replies into listener callbacks carrying either a
 * result or an MIError. Requests tied to a graph or venue go to the QuadaRix endpoint with the
 * solution id from QuadaRix.getApiKeyValue() in the path, while the others go to the Google Maps
 * endpoint with the server key appended. urlParams and urlBuilder are shared scratch buffers that
 * each request method clears before filling, and the URL string is finished before load is called.
 * The first route of a successful query is cached by origin and destination, and the travel mode,
 * restriction and date-time setters drop that cache.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

final class RemoteRoutingProvider implements RoutingProviderInternal
{
    static final String LOG_TAG = "at";

    /**
     * Reused by getMatrixExternal, contains and query; each resets it with setLength(0) before
     * appending, so text from an earlier request never leaks into the next URL.
     */
    StringBuilder urlBuilder;
    /**
     * Placeholder values for URITemplate; cleared at the start of every request method so values
     * set for one endpoint are not carried into another template.
     */
    HashMap<String, String> urlParams;

    private String                  travelMode = "WALKING";
    private List<String>            routeRestrictions = new ArrayList<>();
    private String                  apiKey;
    /**
     * Last successful route query with its points, time, travel mode and graph id; query() answers
     * from it when both points match.
     */
    private CachedRoute             cachedRoute;

    /**
     * Receives every route outcome; when it is null, replies are still parsed and cached but
     * nothing is reported.
     */
    OnRouteResultListener            routeResultListener;
    private String                  graphId;
    private String                  language;
    private List<UserRole>          userRoles;
    /**
     * Seconds value sent as arrival_time or departure_time; only used when the mode is TRANSIT and
     * the value is above zero, so 0 turns the time setting off.
     */
    private int                     dateTime;
    private boolean                 isArrivalTime;

    private static int              requestCount;

    public RemoteRoutingProvider(String quadaRixApiKey, String preferredLanguage) {
        super();
        language = preferredLanguage;
        urlParams = new HashMap<>(10);
        urlBuilder = new StringBuilder();

        // The placeholder server key counts as no key
        if (quadaRixApiKey == null || quadaRixApiKey.equalsIgnoreCase("InsertYourServerKeyHere")) {
            quadaRixApiKey = null;
        }

        // A null key means neither Google request gets a &key= parameter.
        apiKey = quadaRixApiKey;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public final void setOnRouteResultListener(OnRouteResultListener onRouteResultListener) {
        routeResultListener = onRouteResultListener;
    }

    @Override
    public final void setOnContainsResultListener(OnDirectionContainsResultListener listener) {
        containsResultListener = listener;
    }

    @Override
    public final void setOnDirectionMatrixResultListener(OnDirectionMatrixResultListener listener) {
        matrixResultListener = listener;
    }

    /**
     * Sends one QuadaRix distance-matrix request for the venue and graph; both point lists must be
     * non-empty, see coordinatesToString.
     */
    @Override
    public final void getMatrix(String venueId, List<Point> origins, List<Point>  destinations, String graphId) {

        // Create URI string template
        String quadaRixURI = "https://api.quadarix.com/{solutionId}/api/distancematrix/{venue}?graphId={graphId}&origins={origins}&destinations={destinations}";

        // URITemplate replaces each {name} in the template with the urlParams value of the same
        // name, so {venue} becomes venueId.
        URITemplate tripleTemplate = new URITemplate(quadaRixURI);

        urlParams.clear();
        urlParams.put("venue", venueId);
        urlParams.put("graphId", graphId);
        // false selects getCoordinatesAsString for each point, joined by '|'; two origins A and B
        // become "A|B".
        urlParams.put("origins", coordinatesToString(origins, false));
        urlParams.put("destinations", coordinatesToString(destinations, false));

        urlParams.put("solutionId", QuadaRix.getApiKeyValue());

        quadaRixURI = tripleTemplate.generate(urlParams);
        // Roles are added after the template as comma-joined keys, so roles with keys k1 and k2
        // append &appUserRoleIds=k1,k2; null or empty roles add nothing.
        if (this.userRoles != null && this.userRoles.size() > 0) {
            StringBuilder urlAppendix = new StringBuilder();
            urlAppendix.append(this.userRoles.get(0).getKey());
            int userRolesTotal = userRoles.size();
            for (int i = 1; i < userRolesTotal; i++) {
                UserRole customerAppUserRole = userRoles.get(i);
                urlAppendix.append(',');
                urlAppendix.append(customerAppUserRole.getKey());
            }
            quadaRixURI = quadaRixURI + "&appUserRoleIds=" + urlAppendix.toString();
        }

        // The reply is handled by onMatrixResponse, which reports to matrixResultListener.
        UrlClient.load(new UrlRequest.Builder(quadaRixURI).build(), this::onMatrixResponse);
    }

    /**
     * Google variant of getMatrix, with no venue, graph or user roles.
     */
    @Override
    public final void getMatrixExternal(List<Point> origins, List<Point>  destinations) {
        // This Google template requests language ar and does not use the language field.
        String googleTemplate = "https://maps.googleapis.com/maps/api/distancematrix/json?origins={origins}&destinations={destinations}&language=ar";

        urlParams.clear();
        // true selects Utils.CoordToString(lat, lng) for each point, again joined by '|'.
        urlParams.put("origins", coordinatesToString(origins, true));
        urlParams.put("destinations", coordinatesToString(destinations, true));

        URITemplate googleTemplater = new URITemplate(googleTemplate);
        urlBuilder.setLength(0);
        urlBuilder.append(googleTemplater.generate(urlParams));

        if(apiKey != null){
            urlBuilder.append("&key=");
            urlBuilder.append(apiKey);
        }

        // The reply is handled by onExternalMatrixResponse, which uses different error codes from
        // onMatrixResponse.
        UrlClient.load(new UrlRequest.Builder(urlBuilder.toString()).build(), this::onExternalMatrixResponse);
    }

    /**
     * Requires a non-empty list, since the first point is read with get(0) before the loop; an
     * empty list throws IndexOutOfBoundsException and a null one NullPointerException.
     */
    private static String coordinatesToString(List<Point> points, boolean asGoogleQueryString) {
        StringBuilder sb = new StringBuilder();
        if(asGoogleQueryString) {
            Point first = points.get(0);
            sb.append(Utils.CoordToString(first.getLat(), first.getLng()));
            for (int i = 1, size = points.size(); i < size; ++i) {
                Point point = points.get(i);
                sb.append('|');
                sb.append(Utils.CoordToString(point.getLat(), point.getLng()));
            }
        }else{
            sb.append(points.get(0).getCoordinatesAsString());
            for (int i = 1, size = points.size(); i < size; ++i) {
                Point point = points.get(i);
                sb.append('|');
                sb.append(point.getCoordinatesAsString());
            }
        }
        return sb.toString();
    }

    OnDirectionContainsResultListener containsResultListener;

    /**
     * Asks the QuadaRix endpoint about the given points and parses the reply as a JSON array of
     * strings for containsResultListener.
     */
    @Override
    public final void contains(List<Point> directions) {

        // The assertion only runs in developer mode; otherwise a null list falls through to the
        // check below and nothing happens.
        if(dbglog.isDeveloperMode()){
            dbglog.Assert(directions != null, "points == null");
        }

        // Without a listener no request is sent at all.
        if (directions != null && containsResultListener != null) {

            // Create URI string template
            String containsBasePath = "https://api.quadarix.com/{solutionId}/api/directions/contains?";
            URITemplate containsTemplate = new URITemplate(containsBasePath);
            urlParams.clear();
            urlParams.put("solutionId", QuadaRix.getApiKeyValue());
            urlBuilder.setLength(0);
            urlBuilder.append(containsTemplate.generate(urlParams));

            // Each point becomes its own point= parameter, so points A, B and C give
            // point=A&point=B&point=C.
            urlBuilder.append("point=");
            urlBuilder.append(directions.get(0).getCoordinatesAsString());
            for (int i = 1, size = directions.size(); i < size; ++i) {
                urlBuilder.append("&point=");
                urlBuilder.append(directions.get(i).getCoordinatesAsString());
            }

            UrlClient.load(new UrlRequest.Builder(urlBuilder.toString()).build(), (request, response, statusCode, contentMime) -> {

                String[] altDirs = null;
                // Bodies are parsed only for a status below 300; malformed JSON reports 3009 and
                // returns.
                if (response != null && statusCode < 300) {
                    Gson gson = new Gson();
                    try {
                        altDirs = gson.fromJson(response, String[].class);
                    } catch (JsonSyntaxException e) {
                        if (containsResultListener != null) {
                            containsResultListener.onContainsResult(null, new MIError(3009, e.getMessage()));
                        }
                        return;
                    }
                }

                if (containsResultListener != null) {
                    // Only 403 counts as a failure here: it marks the key rejected and reports
                    // 100, while any other status, even 500, reports altDirs (null when nothing
                    // was parsed) with a null error.
                    switch (statusCode) {
                        case 403:
                            QuadaRix.onApiKeyRejected();
                            containsResultListener.onContainsResult(null, new MIError(100, statusCode));
                            break;

                        default:
                            containsResultListener.onContainsResult(altDirs, null);
                            break;
                    }
                }

            });
        }
    }

    /**
     * Delivers one route from 'from' to 'to' to routeResultListener, either from the cache or by
     * request; a graphId selects the QuadaRix endpoint and null selects Google.
     */
    @Override
    public final void query(Point from, Point to, String graphId) {

        if(dbglog.isDeveloperMode()) {
            dbglog.Assert(from != null, "from != null");
            dbglog.Assert(to != null, "to != null");
        }

        if (from == null || to == null) {
            // Both points are required
            if(routeResultListener != null) {
                routeResultListener.onRouteResult(null, new MIError(3007));
            }
            return;
        }

        // The cache key is only the two points; the graphId argument and user roles are not
        // compared.
        if (cachedRoute != null && from.equals(cachedRoute.from) && to.equals(cachedRoute.to)) {
            // A cached route without a graph id came from the Google endpoint, so TRANSIT routes
            // from there expire.
            boolean cachedRouteIsNonLocalTransitRoute = cachedRoute.graphId == null &&
                    cachedRoute.travelMode.equalsIgnoreCase("TRANSIT");

            /** Non-local transit routes are only reused for 60 seconds **/
            boolean returnCachedRoute = !cachedRouteIsNonLocalTransitRoute || (System.currentTimeMillis() - cachedRoute.timestamp < 60000L);

            // Example: a Google transit route cached at time t is returned at t + 59 s, but at t +
            // 61 s the query is sent again and its reply replaces the cache.
            if (returnCachedRoute) {
                if (dbglog.isDeveloperMode()) {
                    dbglog.Log(LOG_TAG, "Routing query(): Returning a cached value");
                }

                RouteResult cachedRouteResult = cachedRoute.result;
                boolean validResult = cachedRouteResult != null && cachedRoute.result.getRoutes() != null;
                if (validResult && cachedRoute.result.getRoutes().size() > 0) {
                    // Only the first route is delivered, the same one a fresh response would
                    // deliver.
                    Route route = cachedRoute.result.getRoutes().get(0);
                    // Restrictions are copied from the current list, which matches the cached one
                    // since adding or clearing restrictions drops the cache.
                    if (routeResultListener != null && route != null) {
                        /** set the active restrictions to the route object before passing back to client **/
                        route.restrictions = routeRestrictions.toArray(new String[0]);
                        routeResultListener.onRouteResult(route, null);
                    }
                } else if (routeResultListener != null) {
                    // cached route result holds no routes, let's report error
                    routeResultListener.onRouteResult(null, new MIError(3006));
                }
                return;
            }
        }

        // Stored so onRouteResponse can record the graph id in the new cache entry.
        this.graphId = graphId;
        boolean hasGraph = graphId != null;

        String googleDirectionsTemplate;
        // Create URI string template
        if (hasGraph) {
            googleDirectionsTemplate = "https://api.quadarix.com/{solutionId}/api/directions/{graphId}?origin={fromLat},{fromLng},{fromLevel}&destination={toLat},{toLng},{toLevel}&mode={mode}&language={language}";
        } else {
            googleDirectionsTemplate = "https://maps.googleapis.com/maps/api/directions/json?origin={fromLat},{fromLng}&destination={toLat},{toLng}&mode={mode}&language={language}";
        }

        urlParams.clear();
        if (hasGraph) {
            urlParams.put("solutionId", QuadaRix.getApiKeyValue());
            urlParams.put("graphId", graphId);
            urlParams.put("fromLat", Utils.CoordToString(from.getLat()));
            urlParams.put("fromLng", Utils.CoordToString(from.getLng()));
            // Levels are rounded to whole numbers, so z = 1.6 sends 2 and z = -0.4 sends 0.
            urlParams.put("fromLevel", Integer.toString((int)Math.round(from.getZ())));
            urlParams.put("toLat", Utils.CoordToString(to.getLat()));
            urlParams.put("toLng", Utils.CoordToString(to.getLng()));
            urlParams.put("toLevel", Integer.toString((int)Math.round(to.getZ())));
            // Locale.ROOT keeps the lowercase mapping independent of the device locale, so WALKING
            // always becomes walking.
            urlParams.put("mode", travelMode.toLowerCase(Locale.ROOT));
            urlParams.put("language", language);
        } else {
            urlParams.put("fromLat", Utils.CoordToString(from.getLat()));
            urlParams.put("fromLng", Utils.CoordToString(from.getLng()));
            urlParams.put("toLat", Utils.CoordToString(to.getLat()));
            urlParams.put("toLng", Utils.CoordToString(to.getLng()));
            urlParams.put("mode", travelMode.toLowerCase(Locale.ROOT));
            urlParams.put("language", language);
        }

        // urlParams already contains preferred language
        URITemplate googleDirections = new URITemplate(googleDirectionsTemplate);

        urlBuilder.setLength(0);
        urlBuilder.append(googleDirections.generate(urlParams));

        // Avoid restrictions and user roles are only sent to the QuadaRix endpoint; a Google query
        // leaves them out.
        if (hasGraph) {
            // Add Avoids
            if (routeRestrictions.size() > 0) {
                StringBuilder urlAppendix = new StringBuilder();
                urlAppendix.append(routeRestrictions.get(0));
                for (int i = 1, size = routeRestrictions.size(); i < size; ++i) {
                    String mic = routeRestrictions.get(i);
                    urlAppendix.append(',');
                    urlAppendix.append(mic);
                }
                // Restrictions r1 and r2 give &avoid=r1,r2.
                urlBuilder.append("&avoid=");
                urlBuilder.append(urlAppendix.toString());
            }
            // Add User roles
            if (this.userRoles != null && this.userRoles.size() > 0) {
                StringBuilder urlAppendix = new StringBuilder();
                urlAppendix.append(this.userRoles.get(0).getKey());
                for (int i = 1, size = userRoles.size(); i < size; ++i) {
                    UserRole mic = userRoles.get(i);
                    urlAppendix.append(',');
                    urlAppendix.append(mic.getKey());
                }
                urlBuilder.append("&appUserRoleIds=");
                urlBuilder.append(urlAppendix.toString());
            }
        }
        // Add transit time settings
        if (travelMode.equalsIgnoreCase("TRANSIT") && this.dateTime > 0) {
            String dateTime = Integer.toString(this.dateTime);
            if (isArrivalTime) {
                urlBuilder.append("&arrival_time=");
                urlBuilder.append(dateTime);
            } else {
                urlBuilder.append("&departure_time=");
                urlBuilder.append(dateTime);
            }
        }

        // Only the Google endpoint gets the key; QuadaRix requests carry the solution id in the
        // path.
        if (!hasGraph && apiKey != null) {
            urlBuilder.append("&key=");
            urlBuilder.append(apiKey);
        }

        // setup API call
        UrlRequest request = new UrlRequest.Builder(urlBuilder.toString()).build();

        // make the API call
        UrlClient.load(request, (responseRequest, paramResult, paramStatusCode, errorMsg) -> onRouteResponse(
                request,
                hasGraph,
                from,
                to,
                responseRequest,
                paramResult,
                paramStatusCode,
                errorMsg));
    }

    /**
     * Perform a route query to multiple destinations
     * @param from Point of departure
     * @param destinations List of points to calculate the route to
     */
    @Override
    public final void queryMultipleDestinations(Point from, List<Point> destinations) {
        // Outside developer mode this does nothing and no listener is called; in developer mode
        // the assertion always fails.
        if(dbglog.isDeveloperMode()) {
            dbglog.Assert(false, LOG_TAG + "Method not implemented");
        }
    }

    @Override
    public final void setTravelMode(final String travelMode) {
        // A null mode is ignored, and the same mode in other letter case keeps both the stored
        // spelling and the cache.
        if(travelMode == null || this.travelMode.equalsIgnoreCase(travelMode)) {
            /** if the requested 'travel Mode' equals the currently active, simply do nothing **/
            return;
        }

        this.travelMode = travelMode;

        // when travelMode change, invalidate the cache
        cachedRoute = null;
    }

    @Override
    public final String getTravelMode() {
        return travelMode;
    }

    @Override
    public final void addRouteRestriction(final String restriction) {
        // Duplicates are kept and each is sent in the avoid list; every add drops the cache, even
        // a repeat.
        routeRestrictions.add(restriction);

        // when restriction change, invalidate the cache
        cachedRoute = null;
    }

    @Override
    public final void clearRouteRestrictions() {
        // The cache survives when the list was already empty.
        if(routeRestrictions.size() > 0) {
            routeRestrictions.clear();

            // when restriction change, invalidate the cache
            cachedRoute = null;
        }
    }

    @Override
    public final void setUserRoles(final List<UserRole> userRoles) {
        // Unlike the other setters this leaves cachedRoute in place, so a repeat query for the
        // same points returns the cached route.
        this.userRoles = userRoles;
    }

    @Override
    public final void setDateTime(int timeInSeconds, boolean isArrivalTime) {
        // Stored as given; zero or negative values mean no time parameter is sent.
        this.dateTime = timeInSeconds;
        this.isArrivalTime = isArrivalTime;

        // when DateTime setting changes, invalidate the cache
        cachedRoute = null;
    }

    /**
     * true marks legs of a route from the QuadaRix graph endpoint, false marks Google legs.
     */
    private static void markLegs(Route route, boolean isQuadaRixRoute) {
        // Called only on freshly parsed routes; routes served from the cache keep the flags set
        // when they were first delivered.
        for(RouteLeg leg : route.getLegs()) {
            leg.isQuadaRix = isQuadaRixRoute;
        }
    }

    /**
     * Shared by both matrix callbacks, so the most recent listener receives replies from either
     * endpoint.
     */
    OnDirectionMatrixResultListener matrixResultListener;

    final void onExternalMatrixResponse(UrlRequest request, String response, int statusCode, String errorData) {

        // Both stay null for a failed status or empty body, so that case reaches the listener as
        // (null, null).
        DistanceMatrixResponse responseObject = null;
        MIError error = null;

        if(statusCode < 300 && response != null && !response.isEmpty()) {
            Gson gson = new Gson();
            try {
                responseObject = gson.fromJson(response, DistanceMatrixResponse.class);
            }catch (JsonSyntaxException e){
                if(matrixResultListener != null){
                    matrixResultListener.onOnDirectionMatrixResult(null, new MIError(3010, e.getMessage()));
                }
                return;
            }
            if (responseObject != null) {
                // The top-level status and errorMessage are joined as "status: errorMessage" in
                // the 3008 error.
                if (!responseObject.status.equalsIgnoreCase("OK")) {
                    // API Returned an error
                    error = new MIError(3008, responseObject.status + ": " + responseObject.errorMessage);
                } else {
                    // request status was OK, now let's go through all matrix elements to determine if there was some successful ones
                    if(responseObject.rows != null && responseObject.rows.size() > 0) {
                        int totalElementCount = 0;
                        int successfulElementCount = 0;
                        StringBuilder builder = null;
                        for (DistanceMatrixResponse.Row row : responseObject.rows) {
                            List<DistanceMatrixResponse.DistanceMatrixElement> elements = row.getElements();
                            if (elements != null) {
                                for (DistanceMatrixResponse.DistanceMatrixElement element : elements) {
                                    totalElementCount++;
                                    // Every element counts toward the total whatever its status;
                                    // only a case-insensitive OK counts as a success.
                                    if (element.getStatus().equalsIgnoreCase("OK")) {
                                        successfulElementCount++;
                                    } else {
                                        // keep a message for each failed element
                                        if (builder == null) {
                                            builder = new StringBuilder();
                                        }
                                        // Each failed element adds one line built from the
                                        // response-level status and errorMessage, not from the
                                        // element, so two failures give two identical lines.
                                        builder.append(responseObject.status);
                                        builder.append(": ");
                                        builder.append(responseObject.errorMessage);
                                        builder.append('\n');
                                    }
                                }
                            }
                        }

                        // Example: three elements with none OK report 3008 with the collected
                        // lines; one OK out of three leaves error null and the whole response,
                        // failures included, goes to the listener.
                        if (totalElementCount <= 0 || successfulElementCount <= 0) {
                            // Not a single element within the distance matrix had a result, so we report back an error
                            error = builder != null ?
                                    new MIError(3008, builder.toString()) :
                                    new MIError(3008);
                        }
                    }
                }
            }
        }

        if (matrixResultListener != null) {
            // The parsed object is withheld whenever an error is reported.
            matrixResultListener.onOnDirectionMatrixResult(error != null ? null : responseObject, error);
        }
    }

    /**
     * error starts as 3002, so an HTTP failure, empty body, non-OK status or missing rows all
     * report it. It becomes null when at least one element is OK, or 3006 when none is.
     * Malformed JSON reports 3010 and returns at once.
     * responseObject is passed along even when error is set.
     */
    final void onMatrixResponse(UrlRequest request, String s, int statusCode, String errorData) {

        DistanceMatrixResponse responseObject = null;
        MIError error = new MIError(3002);

        if(statusCode < 300 && s != null && !s.isEmpty()) {
            Gson gson = new Gson();
            try {
                responseObject = gson.fromJson(s, DistanceMatrixResponse.class);
            } catch (JsonSyntaxException e) {
                if (matrixResultListener != null) {
                    matrixResultListener.onOnDirectionMatrixResult(null, new MIError(3010, e.getMessage()));
                }
                return;
            }

            // A non-OK top-level status, or a null parse result, keeps the default 3002.
            if (responseObject != null && responseObject.status.equalsIgnoreCase("OK")) {
                // request status was OK, now let's go through all matrix elements to determine if there was some successful ones
                if(responseObject.rows != null && responseObject.rows.size() > 0) {
                    int totalElementCount = 0;
                    int successfulElementCount = 0;
                    for (DistanceMatrixResponse.Row row : responseObject.rows) {
                        List<DistanceMatrixResponse.DistanceMatrixElement> elements = row.getElements();
                        if (elements != null) {
                            for (DistanceMatrixResponse.DistanceMatrixElement element : elements) {
                                totalElementCount++;
                                if (element.getStatus().equalsIgnoreCase("OK")) {
                                    successfulElementCount++;
                                }
                            }
                        }
                    }
                    // at least one successful element clears the error
                    error = totalElementCount > 0 && successfulElementCount > 0 ? null : new MIError(3006);
                }
            }
        }

        if (matrixResultListener != null) {
            // A 403 never reaches the parser, since it is not below 300; it marks the key rejected
            // and reports 100 instead of the default 3002.
            if(statusCode == 403) {
                QuadaRix.onApiKeyRejected();
                matrixResultListener.onOnDirectionMatrixResult(null, new MIError(100, 403));
            }else{
                matrixResultListener.onOnDirectionMatrixResult(responseObject, error);
            }
        }
    }

    private void onRouteResponse(
            UrlRequest request,
            boolean hasGraph,
            Point from,
            Point to,
            UrlRequest responseRequest,
            String result,
            int statusCode,
            String errorData) {

        // Only exactly 200 counts; any other status, including other 2xx codes, reports 3001
        // carrying the status code.
        boolean success = statusCode == 200 && result != null && !result.isEmpty();
        if (!success) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogE(LOG_TAG, "query() - ERROR -> result: " + result + ", status: " + statusCode);
            }

            if (routeResultListener != null) {
                routeResultListener.onRouteResult(null, new MIError(3001, statusCode));
            }
            return;
        }

        Gson gson = new Gson();
        RouteResult routeData;
        try {
            routeData = gson.fromJson(result, RouteResult.class);
        }catch (JsonSyntaxException e){
            if(routeResultListener != null){
                routeResultListener.onRouteResult(null, new MIError(3009, e.getMessage()));
            }
            return;
        }

        String status = routeData.getStatus();

        if (status.equalsIgnoreCase("OK")) {
            List<Route> routes = routeData.getRoutes();
            if (routes.size() > 0) {
                // Only the first route is used; it is cached with the travel mode and graphId
                // field as they are when the reply arrives, even when no listener is set.
                Route route = routes.get(0);

                // Google routes get each step's geometry replaced through
                // replaceGeometryWithPolyline; QuadaRix graph routes are passed on as parsed.
                if (!hasGraph) {
                    for (RouteLeg leg : route.getLegs()) {
                        for (RouteStep step : leg.getSteps()) {
                            step.replaceGeometryWithPolyline();
                        }
                    }
                }

                // First, let's cache the result
                cachedRoute = new CachedRoute(
                        routeData,
                        from,
                        to,
                        System.currentTimeMillis(),
                        travelMode,
                        this.graphId);

                // Finally, return the route back to the client
                if (routeResultListener != null) {
                    if(route != null) {
                        /** set the active restrictions to the route object before passing back to client **/
                        route.restrictions = routeRestrictions.toArray(new String[0]);
                    }

                    markLegs(route, hasGraph);
                    routeResultListener.onRouteResult(route, null);
                }
            } else if (routeResultListener != null) {
                // routeData.getRoutes() size is 0 -> no routes found
                routeResultListener.onRouteResult(null, new MIError(3006));
            }
        } else {
            // error_message was sent by the API
            if (routeResultListener != null) {
                // A non-OK status reports 3001 with the status and the error_message field joined
                // as "status: message".
                String code = status + ": " + routeData.error_message;
                routeResultListener.onRouteResult(null, new MIError(3001, code));
            }
        }
    }
}
