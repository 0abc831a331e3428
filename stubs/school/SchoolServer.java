// A stand-in for the school's server, used by the tests (not part of the app): OkHttp's MockWebServer on
// loopback with a Dispatcher that speaks the transport of server-protocol.md (config, encrypted GET, multipart
// POSTs, gzipped answers, served files) and hands the SignalR hub at /sendMsg to SchoolHub.
//   SchoolServer server = SchoolServer.start();  prefs "BURL" = server.burl();  ...  server.close();
package school;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.common.io.BaseEncoding;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each MockWebServer request by path. Anything under /sendMsg goes to SchoolHub, and GET
 * /GetConfig/SN returns the key, IV and URLs. Calls under /Api drop the prefix, decode Base32,
 * decrypt AES-CBC with that key and IV, split on "[nT]" and are answered from School as gzipped
 * JSON. Any other GET serves a stored file. Errors become statuses: Refused carries its own code,
 * unreadable input gives 400 and anything else 500. burl() is only meaningful after start(), which
 * binds an ephemeral loopback port, and the accessors for tests read School while holding its
 * lock.
 */
public class SchoolServer implements Closeable {
    /** R.string.SN: the config is GET BURL + "/GetConfig/" + SN. */
    public static final String SN = "NoorSchool";
    static final String SPL = Pattern.quote("[nT]");
    static final Pattern FORM_NAME = Pattern.compile("name=\"([^\"]*)\"");

    final MockWebServer web = new MockWebServer();
    final School school;
    final SchoolHub hub;

    SchoolServer(School school) {
        this.school = school;
        this.hub = new SchoolHub(school);
    }

    /** Starts a server with the seed data (stubs/school/seed.json, relative to the project root). */
    public static SchoolServer start() throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        SchoolServer server;
        try {
            server = new SchoolServer(new School(Paths.get("stubs", "school")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return server.dispatch(request);
            }
        });
        server.web.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** The value for the app's pref "BURL", e.g. "http://127.0.0.1:PORT". */
    public String burl() {
        return "http://127.0.0.1:" + web.getPort();
    }

    @Override
    public void close() throws IOException {
        hub.close();
        web.shutdown();
    }

    // ---------------------------------------------------------------- what tests may look at or change

    /** The company's VersionCheck (seed: 1, so an app with versionCode 1 is not told of a new version). */
    public void setVersionCheck(int versionCheck) {
        synchronized (school) {
            try {
                school.company.put("VersionCheck", versionCheck);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A student's current password. */
    public String studentPassword(String studentId) {
        synchronized (school) {
            return school.students.get(studentId).optString("CtrPass");
        }
    }

    /** The reply stored for a note and student, {RText, RChoice, RAttach} ("" for a part not sent), or null. */
    public JSONObject reply(String noteId, String studentId) {
        synchronized (school) {
            JSONObject r = school.replies.get(noteId + "/" + studentId);
            return r == null ? null : copy(r);
        }
    }

    /** The notes a teacher sent, oldest first, as stored (the "4 sapp" keys plus sender, recipients, to, ContName). */
    public List<JSONObject> sentNotes(String teacherId) {
        synchronized (school) {
            List<JSONObject> sent = new ArrayList<>();
            for (JSONObject n : school.notes.values())
                if (teacherId.equals(n.optString("sender")))
                    sent.add(copy(n));
            return sent;
        }
    }

    /** The bytes served under a path (e.g. "/attachments/<name>" for a reply file), or null. */
    public byte[] file(String path) {
        synchronized (school) {
            return school.files.get(path);
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    MockResponse dispatch(RecordedRequest request) {
        try {
            List<String> segments = request.getRequestUrl().pathSegments();
            String path = "/" + String.join("/", segments);
            boolean get = "GET".equals(request.getMethod());
            if (path.startsWith("/sendMsg"))
                return hub.dispatch(request, path);
            if (get && path.equals("/GetConfig/" + SN))
                return config();
            if (segments.size() == 2 && segments.get(0).equals("Api"))
                return api(request, get, segments.get(1));
            byte[] file = get ? file(path) : null;
            if (file != null)
                return new MockResponse().setHeader("Content-Type", path.endsWith(".png") ? "image/png"
                        : path.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream")
                        .setBody(new Buffer().write(file));
            return status(404);
        } catch (Refused e) {
            return status(e.code);
        } catch (GeneralSecurityException | IllegalArgumentException | DateTimeException | JSONException e) {
            // Cannot be decrypted, or a field that cannot be read (a number, a date, a JSON list).
            System.err.println("SchoolServer: 400 for " + request.getMethod() + " " + request.getPath() + ": " + e);
            return status(400);
        } catch (Exception e) {
            e.printStackTrace();
            return status(500);
        }
    }

    MockResponse config() throws JSONException {
        JSONObject c = new JSONObject().put("notGenID", school.config.getString("notGenID"))
                .put("key", school.config.getString("key")).put("vi", school.config.getString("vi"))
                .put("domin_Url", burl() + "/Api").put("image_Url", burl());
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(new JSONArray().put(c).toString());
    }

    /** GET /Api/<prefix + base32>, or POST /Api/postData, /Api/uploadFile, /Api/rnd_gzip2. */
    MockResponse api(RecordedRequest request, boolean get, String name) throws Exception {
        if (get)
            return gzip(answer(decrypt(name)));
        if (!"POST".equals(request.getMethod()))
            return status(405);
        Map<String, String> form = form(request);
        switch (name) {
            case "postData":
                return gzip(answer(decrypt(form.get("args"))));
            case "uploadFile":
                return gzip(school.upload(fields(decrypt(form.get("data1")), 4), file1(form)));
            case "rnd_gzip2":
                return gzip(school.send(fields(decrypt(form.get("data1")), 20), file1(form)));
        }
        return status(404);
    }

    /** type[nT]code[nT]count[nT]arg1...: count must be the number of args that follow. */
    JSONArray answer(String payload) throws JSONException {
        String[] p = payload.split(SPL, -1);
        if (p.length < 3 || Integer.parseInt(p[2]) != p.length - 3)
            throw new Refused(400);
        JSONArray answer = school.answer(p[0] + " " + p[1], Arrays.copyOfRange(p, 3, p.length));
        if (answer == null)
            throw new Refused(404);
        return answer;
    }

    static String[] fields(String payload, int count) {
        String[] f = payload.split(SPL, -1);
        if (f.length != count)
            throw new Refused(400);
        return f;
    }

    /** Drops the prefix of DataSync.buildPrefix (refused with 403 unless it carries the CoID), then Base32 and AES. */
    String decrypt(String s) throws JSONException, GeneralSecurityException {
        if (s == null)
            throw new Refused(400);
        int end = school.prefixEnd(s);
        if (end < 0)
            throw new Refused(403);
        byte[] data = BaseEncoding.base32().decode(s.substring(end));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(school.config.getString("key").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(school.config.getString("vi").getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    /** The multipart form's fields by name. */
    static Map<String, String> form(RecordedRequest request) {
        MediaType type = MediaType.parse(String.valueOf(request.getHeader("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null)
            throw new Refused(400);
        Map<String, String> form = new HashMap<>();
        try (MultipartReader reader = new MultipartReader(request.getBody().clone(), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                Matcher m = FORM_NAME.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                if (m.find())
                    form.put(m.group(1), part.body().readUtf8());
            }
        } catch (IOException e) {
            throw new Refused(400);
        }
        return form;
    }

    /** file1: the file in Base64 (Android's Base64.DEFAULT, so with line breaks), "" for none. */
    static byte[] file1(Map<String, String> form) {
        if (!form.containsKey("file1"))
            throw new Refused(400);
        return Base64.getMimeDecoder().decode(form.get("file1"));
    }

    /** Every answer but the config: the JSON array's UTF-8 text, gzipped (the app gunzips it itself). */
    static MockResponse gzip(JSONArray answer) throws IOException {
        Buffer body = new Buffer();
        try (GZIPOutputStream zip = new GZIPOutputStream(body.outputStream())) {
            zip.write(answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(body);
    }

    static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    /** A request refused with an HTTP status. */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
