package stubs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Speaks to the stand-in server the way the app's SyncClient, OutputWriter and MdcHttpClient do. */
public class StandInSyncServerTest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String API_KEY = "MDC-HS256 <API_KEY>";
    private final OkHttpClient http = new OkHttpClient();
    private StandInSyncServer server;

    @Before
    public void start() throws IOException {
        server = new StandInSyncServer(0).addUser("ann@example.com", "secret");
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void redirectThenLoginAcceptsTheRightPasswordOnly() throws IOException {
        JsonObject redirect = json(call("POST", "/redirect/g-products", API_KEY, "{\"sesToken\":\"\",\"provider\":\"G_TRANSPORT\",\"user\":\"ann@example.com\"}"), 200);
        assertEquals(server.baseUrl(), redirect.get("syncUrl").getAsString());

        JsonObject refused = json(call("POST", "/syncserver/login", API_KEY, "{\"user\":\"ann@example.com\",\"pwd\":\"wrong\"}"), 401);
        assertEquals("LOGIN_FAILED", refused.get("status").getAsString());
        assertEquals(new JsonObject(), refused.get("data"));
        json(call("POST", "/syncserver/login", null, "{\"user\":\"ann@example.com\",\"pwd\":\"secret\"}"), 401);
        assertEquals("REDIRECT_USER_NOT_FOUND", json(call("POST", "/redirect/g-products", API_KEY, "{\"user\":\"bob\"}"), 404).get("status").getAsString());

        JsonObject login = json(call("POST", "/syncserver/login", API_KEY, "{\"user\":\"ann@example.com\",\"pwd\":\"secret\"}"), 200);
        assertEquals("ann@example.com", login.getAsJsonObject("userProfile").get("userName").getAsString());
        assertEquals(36, login.getAsJsonObject("session").get("accessToken").getAsString().length());
    }

    @Test
    public void syncDataStoresRowsSentAndAnswersHeldRowsInTabgenSteps() throws IOException {
        String token = login();
        server.putQuestionnaire(7, "Survey\nline 2");
        server.setKey("tabgen", "tabname", "reckey");
        for (String key : new String[]{"a", "b", "c"}) {
            server.putRow("tabgen", "tabname", "shops", "reckey", key, "val01", "Shop " + key);
        }
        server.setTabgenStepSize(2);
        String answers = "VERSION=2\nLASTUPDATED=\nTH=answers|?|1\nT=answers\nTF=idq|?|idgr|?|idd|?|val|?|dttime\n"
                + "TFT=1|?|1|?|1|?|3|?|3\nTKF=idq|?|idgr|?|idd\nTKT=1|?|1|?|1\nRO=0\nV=7|?|3|?|1|?|yes|?|20240101\nVK=7|?|3|?|1\n";

        DataInputStream in = command(token, "CMD_SYNCDATA", "false", answers);
        assertEquals("yes", server.received("answers").get(0).get("val"));
        int session = in.readInt();
        assertArrayEquals(new int[]{10, 20, session}, new int[]{in.readInt(), in.readInt(), in.readInt()});
        assertEquals("VERSION=2\nT=questionnaires\nTF=idq|?|descrizione|?|lang|?|enable\nRO=1\nV=7|?|Survey$#!NL!#$line 2|?||?|1\n"
                + "#!#!--END--!#!#\n", gzipText(in));

        in = command(token, "CMD_TABGEN", session, 1);
        assertArrayEquals(new int[]{session, 31}, new int[]{in.readInt(), in.readInt()});
        in = command(token, "CMD_TABGEN", session, 2);
        assertArrayEquals(new int[]{session, 30}, new int[]{in.readInt(), in.readInt()});
        assertEquals("VERSION=2\nT=tabgen\nTF=tabname|?|reckey|?|val01\nRO=1\nV=shops|?|c|?|Shop c\n#!#!--END--!#!#\n", gzipText(in));

        server.deleteRow("tabgen", "shops", "a");
        in = command(token, "CMD_SYNCDATA", "true", "VERSION=2\nLASTUPDATED=\n");
        session = in.readInt();
        assertArrayEquals(new int[]{10, 20, session}, new int[]{in.readInt(), in.readInt(), in.readInt()});
        assertEquals("VERSION=2\n#!#!--END--!#!#\n", gzipText(in));
        in = command(token, "CMD_TABGEN", session, 1);
        assertArrayEquals(new int[]{session, 30}, new int[]{in.readInt(), in.readInt()});
        assertEquals("VERSION=2\nT=tabgen\nTF=tabname|?|reckey|?|val01\nRO=3\nV=shops|?|a|?|Shop a\n#!#!--END--!#!#\n", gzipText(in));
    }

    @Test
    public void mediaSegmentsAreReassembledIntoTheFile() throws IOException {
        String token = login();
        byte[] file = new byte[1_200_000];
        Arrays.fill(file, 600_000, file.length, (byte) 7);
        int[] bounds = {0, 524_288, 1_048_576, file.length};
        for (int i = 0; i < 3; i++) {
            assertNull(server.receivedFile("photo.jpg"));
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("deviceParam", "dev-1").addFormDataPart("userParam", "ann@example.com")
                    .addFormDataPart("pwdParam", "-").addFormDataPart("areaParam", "-")
                    .addFormDataPart("idqParam", "7").addFormDataPart("idgrParam", "3").addFormDataPart("iddParam", "2")
                    .addFormDataPart("progressivoParam", "0").addFormDataPart("filesegmenttot", "3")
                    .addFormDataPart("filesegmentcount", String.valueOf(i + 1))
                    .addFormDataPart("filename", "/data/files/photo.jpg",
                            RequestBody.create(null, Arrays.copyOfRange(file, bounds[i], bounds[i + 1])))
                    .build();
            Request req = new Request.Builder().url(server.baseUrl() + "/syncservermediamps").post(body)
                    .header("Authorization", "bearer " + token).build();
            try (Response resp = http.newCall(req).execute()) {
                assertEquals(200, resp.code());
            }
        }
        assertArrayEquals(file, server.receivedFile("photo.jpg"));
        assertEquals("2", server.receivedFileFields("photo.jpg").get("iddParam"));
    }

    @Test
    public void expiredSessionIsRefusedUntilRefreshed() throws IOException {
        JsonObject session = json(call("POST", "/syncserver/login", API_KEY, "{\"user\":\"ann@example.com\",\"pwd\":\"secret\"}"), 200)
                .getAsJsonObject("session");
        server.expireSessions("ann@example.com");
        String bearer = "bearer " + session.get("accessToken").getAsString();
        assertEquals("SESSION_EXPIRED", json(call("GET", "/syncserver/user/status", bearer, null), 401).get("status").getAsString());

        String refresh = "{\"refreshToken\":\"" + session.get("refreshToken").getAsString() + "\"}";
        String fresh = json(call("POST", "/syncserver/session/refresh", API_KEY, refresh), 200)
                .getAsJsonObject("session").get("accessToken").getAsString();
        JsonObject status = json(call("GET", "/syncserver/user/status", "bearer " + fresh, null), 200);
        assertEquals("ann@example.com", status.getAsJsonObject("userProfile").get("userName").getAsString());

        server.revokeSessions("ann@example.com");
        json(call("POST", "/syncserver/session/refresh", API_KEY, refresh), 401);
    }

    private String login() throws IOException {
        return json(call("POST", "/syncserver/login", API_KEY, "{\"user\":\"ann@example.com\",\"pwd\":\"secret\"}"), 200)
                .getAsJsonObject("session").get("accessToken").getAsString();
    }

    private Response call(String method, String path, String auth, String body) throws IOException {
        Request.Builder req = new Request.Builder().url(server.baseUrl() + path)
                .method(method, body == null ? null : RequestBody.create(JSON, body));
        if (auth != null) {
            req.header("Authorization", auth);
        }
        return http.newCall(req.build()).execute();
    }

    private static JsonObject json(Response resp, int code) throws IOException {
        try (Response r = resp) {
            assertEquals(code, r.code());
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }

    /** A binary /syncserver command as SyncClient writes it: header, user, "-", then the command's fields. */
    private DataInputStream command(String token, String cmd, Object... fields) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bos);
        out.writeUTF(cmd + "-6.0.24 [Android '14',Device 'host']-SYV:6-standin-false-dev-1-it");
        out.writeUTF("ann@example.com");
        out.writeUTF("-");
        for (Object f : fields) {
            if (f instanceof Integer) {
                out.writeInt((Integer) f);
            } else if (f.toString().startsWith("VERSION=")) {
                byte[] gz = SyncText.gzip(f.toString());
                out.writeInt(gz.length);
                out.write(gz);
            } else {
                out.writeUTF(f.toString());
            }
        }
        Request req = new Request.Builder().url(server.baseUrl() + "/syncserver")
                .post(RequestBody.create(null, bos.toByteArray())).header("Authorization", "bearer " + token).build();
        try (Response resp = http.newCall(req).execute()) {
            assertEquals(200, resp.code());
            return new DataInputStream(new ByteArrayInputStream(resp.body().bytes()));
        }
    }

    private static String gzipText(DataInputStream in) throws IOException {
        byte[] gz = new byte[in.readInt()];
        in.readFully(gz);
        return SyncText.gunzip(gz);
    }
}
