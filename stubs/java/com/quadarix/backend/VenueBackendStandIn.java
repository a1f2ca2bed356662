// Stand-in for the quadarix maps backend (api.quadarix.com: gateway, /sync data set files,
// directions) and its live state service, which cannot be had. Plain JDK HTTP server on a loopback
// port; it serves a venue data set from a folder and computes routes over the data set's graph.
package com.quadarix.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VenueBackendStandIn {
    private final File folder;
    private final String solutionId;
    private HttpServer server;

    /** Serves the files of folder (venues.json, locations.json, ...) for the one solution id (API key). */
    public VenueBackendStandIn(File folder, String solutionId) {
        this.folder = folder;
        this.solutionId = solutionId;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        String body;
        int status = 200;
        if (path.equals("/gateway")) {
            body = "{\"backendUrls\":[\"" + baseUrl() + "\"],\"sessionToken\":\"local\"}";
        } else if (path.equals("/api/state")) {
            body = liveState(q.get("topic"));
        } else if (path.startsWith("/sync/") || path.contains("/api/")) {
            String key = path.startsWith("/sync/") ? q.get("solutionId") : parts[1];
            File file = new File(folder, parts[parts.length - 1] + ".json");
            if (!solutionId.equals(key)) {
                status = 403;
                body = "{\"error\":\"invalid solution id\"}";
            } else if (path.contains("/api/directions/")) {
                body = route(parts[parts.length - 1], q.get("origin"), q.get("destination"));
            } else if (file.isFile()) {
                body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = "{}";
            }
        } else {
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private JsonElement read(String name) throws IOException {
        File f = new File(folder, name);
        return f.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JsonArray();
    }

    /** The live updates of livestate.json whose topic starts like the asked one (up to its first wildcard) */
    private String liveState(String topic) throws IOException {
        String prefix = topic == null ? "" : topic.replaceAll("[+#].*$", "");
        JsonArray result = new JsonArray();
        for (JsonElement e : read("livestate.json").getAsJsonArray()) {
            if (e.getAsJsonObject().get("topic").getAsString().startsWith(prefix)) result.add(e);
        }
        return result.toString();
    }

    /** Shortest path (Dijkstra) over the graph's edges from the node nearest origin to the node nearest destination. */
    private String route(String graphId, String origin, String destination) throws IOException {
        JsonObject graph = null;
        for (JsonElement g : read("graph.json").getAsJsonObject().getAsJsonArray("graphs")) {
            if (g.getAsJsonObject().get("graphId").getAsString().equals(graphId)) graph = g.getAsJsonObject();
        }
        if (graph == null) return "{\"status\":\"NOT_FOUND\",\"error_message\":\"no graph " + graphId + "\",\"routes\":[]}";
        Map<String, double[]> nodes = new LinkedHashMap<>();
        for (JsonElement n : graph.getAsJsonArray("nodes")) {
            JsonArray c = n.getAsJsonObject().getAsJsonObject("point").getAsJsonArray("coordinates");
            nodes.put(n.getAsJsonObject().get("id").getAsString(), new double[]{c.get(1).getAsDouble(), c.get(0).getAsDouble(), c.size() > 2 ? c.get(2).getAsDouble() : 0});
        }
        Map<String, Map<String, Double>> adj = new HashMap<>();
        for (JsonElement e : graph.getAsJsonArray("edges")) {
            JsonObject o = e.getAsJsonObject();
            String a = o.get("from").getAsString(), b = o.get("to").getAsString();
            double d = meters(nodes.get(a), nodes.get(b));
            adj.computeIfAbsent(a, k -> new HashMap<>()).put(b, d);
            adj.computeIfAbsent(b, k -> new HashMap<>()).put(a, d);
        }
        String from = nearest(nodes, origin), to = nearest(nodes, destination);
        Map<String, Double> dist = new HashMap<>();
        Map<String, String> prev = new HashMap<>();
        List<String> open = new ArrayList<>(nodes.keySet());
        for (String n : open) dist.put(n, Double.MAX_VALUE);
        dist.put(from, 0.0);
        while (!open.isEmpty()) {
            String u = open.get(0);
            for (String n : open) if (dist.get(n) < dist.get(u)) u = n;
            open.remove(u);
            if (u.equals(to) || dist.get(u) == Double.MAX_VALUE) break;
            for (Map.Entry<String, Double> e : adj.getOrDefault(u, new HashMap<>()).entrySet()) {
                if (dist.get(u) + e.getValue() < dist.get(e.getKey())) {
                    dist.put(e.getKey(), dist.get(u) + e.getValue());
                    prev.put(e.getKey(), u);
                }
            }
        }
        if (dist.get(to) == Double.MAX_VALUE) return "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}";
        List<String> path = new ArrayList<>();
        for (String n = to; n != null; n = prev.get(n)) path.add(0, n);
        List<Object> steps = new ArrayList<>();
        for (int i = 0; i + 1 < path.size(); i++) {
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("start_location", point(nodes.get(path.get(i))));
            step.put("end_location", point(nodes.get(path.get(i + 1))));
            step.put("html_instructions", path.get(i) + " - " + path.get(i + 1));
            steps.add(step);
        }
        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("distance", Map.of("value", Math.round(dist.get(to)), "text", Math.round(dist.get(to)) + " m"));
        leg.put("steps", steps);
        return new Gson().toJson(Map.of("status", "OK", "routes", List.of(Map.of("summary", String.join(",", path), "legs", List.of(leg)))));
    }

    private static Map<String, Object> point(double[] n) {
        return Map.of("type", "Point", "coordinates", new double[]{n[1], n[0], n[2]});
    }

    private static String nearest(Map<String, double[]> nodes, String latLngLevel) {
        String[] p = latLngLevel.split(",");
        double[] at = {Double.parseDouble(p[0]), Double.parseDouble(p[1]), p.length > 2 ? Double.parseDouble(p[2]) : 0};
        String best = null;
        for (Map.Entry<String, double[]> n : nodes.entrySet()) {
            if (n.getValue()[2] == at[2] && (best == null || meters(n.getValue(), at) < meters(nodes.get(best), at))) best = n.getKey();
        }
        return best;
    }

    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]) * Math.cos(Math.toRadians(a[0]));
        return 6371000.0 * Math.sqrt(dLat * dLat + dLng * dLng);
    }
}
