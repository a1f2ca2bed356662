/*
 * A small blocking HTTP/1.0 server that renders the app's SQLite databases as HTML pages. Its
 * state lives in static fields guarded by the class lock: initialize sets the context, address and
 * port, start binds the socket and runs the accept loop on a daemon thread, and shutDown closes
 * the socket, which ends the loop. Connections are handled one at a time: handle reads the request
 * line, routes by path to databaseList, tableList or tableRows, which open the database read-only
 * and close it, writes a single response, and then the socket is closed.
 */
package com.belsaro.debugdb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the app's databases to a browser on the LAN: "/" lists the databases, "/db?name=" the
 * tables of one, "/table?db=&name=" the rows of a table, read-only. Started and stopped by the
 * app (About dialog, admin command, config), by default on every interface on DEFAULT_PORT.
 */
public class DebugDB {

	private static final String TAG = "DebugDB";
	public static final int DEFAULT_PORT = 8080;

	private static Context sContext = null;
	private static String sBindAddress = null;
	private static int sPort = DEFAULT_PORT;
	/**
	 * Non-null exactly while serving, so it doubles as the running flag for start, shutDown,
	 * isServerRunning and getAddressLog.
	 */
	private static ServerSocket sServerSocket = null;

	private DebugDB() {
	}

	/**
	 * Where to serve: bindAddress null means every interface; port 0 takes a free port. Without
	 * this call start() serves the running application's databases with the defaults.
	 */
	public static synchronized void initialize(Context context, String bindAddress, int port) {
		// Keeping the application context avoids holding an Activity in a static field for the
		// life of the process.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		sBindAddress = bindAddress;
		sPort = port;
	}

	/** Starts serving, unless already running. */
	public static synchronized void start() {
		// A second start while running keeps the first socket and its settings; call shutDown
		// first to change address or port.
		if (sServerSocket != null) return;
		try {
			if (sContext == null) {
				// When initialize was never called, the running application is fetched by
				// reflection; any failure here, like a bind failure, ends in the catch below and
				// leaves the server stopped.
				sContext = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			}
			final ServerSocket server = new ServerSocket();
			// Lets a restart bind the same port while the previous socket is still in TIME_WAIT.
			server.setReuseAddress(true);
			// A null InetAddress gives the wildcard address, so a null bindAddress listens on
			// every interface.
			InetAddress address = sBindAddress == null ? null : InetAddress.getByName(sBindAddress);
			server.bind(new InetSocketAddress(address, sPort));
			// Stored only after bind succeeds, so a failed bind leaves the server reported as
			// stopped.
			sServerSocket = server;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(server);
				}
			}, TAG);
			t.setDaemon(true);
			t.start();
			Log.d(TAG, "serving on " + getAddressLog());
		} catch (Exception e) {
			Log.e(TAG, "start failed", e);
		}
	}

	public static synchronized void shutDown() {
		if (sServerSocket == null) return;
		try {
			// Closing makes the blocked accept throw, and because isClosed is then true the loop
			// ends without logging an error.
			sServerSocket.close();
		} catch (IOException e) {
			Log.e(TAG, "shutDown", e);
		}
		sServerSocket = null;
	}

	public static synchronized boolean isServerRunning() {
		return sServerSocket != null;
	}

	/** "http://address:port" of the running server, "" when stopped. */
	public static synchronized String getAddressLog() {
		if (sServerSocket == null) return "";
		InetAddress a = sServerSocket.getInetAddress();
		String host = a == null || a.isAnyLocalAddress() ? "0.0.0.0" : a.getHostAddress();
		return "http://" + host + ":" + sServerSocket.getLocalPort();
	}

	private static void serve(ServerSocket server) {
		while (!server.isClosed()) {
			// Requests are served one after another on this thread, and try-with-resources closes
			// each connection after its response, matching Connection: close.
			try (Socket socket = server.accept()) {
				handle(socket);
			} catch (IOException e) {
				if (!server.isClosed()) Log.e(TAG, "request failed", e);
			}
		}
	}

	private static void handle(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		// Only the request line is used, e.g. "GET /db?name=app.db HTTP/1.1"; it is null when the
		// client closes before sending anything.
		String requestLine = in.readLine();
		String line;
		// Headers are read up to the blank line that ends them and then discarded; a request body
		// is never read.
		while ((line = in.readLine()) != null && !line.isEmpty()) {
			// headers are not used
		}
		int status = 200;
		String body;
		String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
		// Anything other than GET with a target, including an empty request, gets 405.
		if (parts.length < 2 || !"GET".equals(parts[0])) {
			status = 405;
			body = page("Method not allowed", "");
		} else {
			String target = parts[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1));
			try {
				if ("/".equals(path)) {
					body = databaseList();
				} else if ("/db".equals(path) && isDatabase(params.get("name"))) {
					body = tableList(params.get("name"));
				} else if ("/table".equals(path) && isDatabase(params.get("db"))) {
					body = tableRows(params.get("db"), params.get("name"));
				} else {
					body = null;
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "query failed", e);
				status = 500;
				body = page("Error", "<p>" + esc(e.getMessage()) + "</p>");
			}
			// body is null for an unknown path, an unknown database or, from tableRows, an unknown
			// table.
			if (body == null) {
				status = 404;
				body = page("Not found", "");
			}
		}
		// Content-Length counts UTF-8 bytes rather than characters, so it is taken after encoding.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
				+ "Content-Type: text/html; charset=utf-8\r\n"
				+ "Content-Length: " + bytes.length + "\r\n"
				+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	private static boolean isDatabase(String name) {
		return name != null && Arrays.asList(sContext.databaseList()).contains(name);
	}

	private static String databaseList() {
		StringBuilder sb = new StringBuilder("<ul>");
		for (String name : sContext.databaseList()) {
			// SQLite's journal, write-ahead log and shared-memory files sit beside each database
			// in the list but are not databases, so they are skipped.
			if (name.endsWith("-journal") || name.endsWith("-wal") || name.endsWith("-shm")) continue;
			// The name is URL-encoded for the link and HTML-escaped for the text, so "a&b.db"
			// links to name=a%26b.db.
			sb.append("<li><a href=\"/db?name=").append(url(name)).append("\">").append(esc(name)).append("</a></li>");
		}
		return page("Databases", sb.append("</ul>").toString());
	}

	private static String tableList(String db) {
		StringBuilder sb = new StringBuilder("<ul>");
		SQLiteDatabase database = open(db);
		try (Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"})) {
			while (c.moveToNext()) {
				String t = c.getString(0);
				// The & between parameters is written as &amp; because it sits inside an HTML
				// attribute.
				sb.append("<li><a href=\"/table?db=").append(url(db)).append("&amp;name=").append(url(t)).append("\">")
						.append(esc(t)).append("</a></li>");
			}
		} finally {
			database.close();
		}
		return page(db, sb.append("</ul>").toString());
	}

	/** null (not found) when the table is not one of the database's. */
	private static String tableRows(String db, String table) {
		SQLiteDatabase database = open(db);
		try {
			// The name is checked against sqlite_master before it goes into SQL text, and an
			// unknown name returns null so handle answers 404; String.valueOf turns a null name
			// into the text "null".
			try (Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", String.valueOf(table)})) {
				if (!c.moveToFirst()) return null;
			}
			StringBuilder sb = new StringBuilder("<table border=\"1\"><tr>");
			// A table name cannot be bound as a parameter, so it is quoted as an identifier with
			// inner quotes doubled, e.g. my"t becomes "my""t".
			try (Cursor c = database.rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"", null)) {
				for (String col : c.getColumnNames()) sb.append("<th>").append(esc(col)).append("</th>");
				sb.append("</tr>");
				while (c.moveToNext()) {
					sb.append("<tr>");
					for (int i = 0; i < c.getColumnCount(); i++) {
						String v;
						switch (c.getType(i)) {
							case Cursor.FIELD_TYPE_NULL: v = "NULL"; break;
							case Cursor.FIELD_TYPE_BLOB: v = "(blob, " + c.getBlob(i).length + " bytes)"; break;
							default: v = c.getString(i);
						}
						// Cell text is escaped, so stored markup shows as plain text.
						sb.append("<td>").append(esc(v)).append("</td>");
					}
					sb.append("</tr>");
				}
			}
			return page(db + " / " + table, sb.append("</table>").toString());
		} finally {
			database.close();
		}
	}

	private static SQLiteDatabase open(String db) {
		// Each call opens a new read-only connection by path, which the caller closes in its
		// finally block.
		return SQLiteDatabase.openDatabase(sContext.getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();
		// "db=app.db&name=t%201" gives db=app.db and name="t 1"; a pair with no '=' or an empty
		// key is skipped, and a repeated key keeps its last value.
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			try {
				// URLDecoder also turns '+' into a space, and a bad percent escape throws
				// IllegalArgumentException, which skips the pair.
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (IOException | IllegalArgumentException e) {
				// a malformed pair is skipped
			}
		}
		return params;
	}

	private static String page(String title, String content) {
		// The title is escaped here but the content is inserted as it is, so callers must escape
		// their own content.
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + content + "</body></html>";
	}

	private static String url(String s) {
		try {
			// Spaces become '+', which parseQuery decodes back to spaces.
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String esc(String s) {
		if (s == null) return "";
		// & is replaced first so that the entities added by the later replacements are not escaped
		// a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
