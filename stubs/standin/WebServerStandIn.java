// Stand-in for the maker's web server (app store, voice-file sync and firmware endpoints at
// http://appstore.example:81). Answers are computed from a catalogue file; downloads come from a files folder.
package standin;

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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP server on 127.0.0.1 (appstore.example is mapped there by -Djdk.net.hosts.file).
 * <ul>
 * <li>POST /api/appstore/updateandnews and /api/appstore/apps/updateandnews (package_name,
 * version_code): {code:1, apk_url} when the catalogue's version_code is higher, else {code:0}.</li>
 * <li>POST /api/stm/contrast (model, lang, version): {code, model, lang, ver_name, json_data,
 * sync_list}; code 1 when the catalogue's voice version is newer; sync_list = urls of the files
 * newer than the version sent.</li>
 * <li>POST /api/stm/update (model, lang, version): {model, lang, version, json_data}; 404 for an
 * unknown model or language.</li>
 * <li>POST /api/firmware/update (model, version): {code:1, version, url} when newer, else {code:0}.</li>
 * <li>GET /files/&lt;path&gt;: the file under the files folder, 404 if missing.</li>
 * </ul>
 * The catalogue (JSON, read again on every request) looks like stubs/standin/catalogue.json:
 * {"apps": {package: {"version_code", "apk"}}, "voice": {model: {lang: {"version", "json",
 * "files": {path: version}}}}, "firmware": {model: {"version", "file"}}}.
 * Run: {@code java standin.WebServerStandIn [catalogue.json [files dir [port]]]}.
 */
public class WebServerStandIn {
    public static final String BASE_URL = "http://appstore.example:81";
    private final File catalogue;
    private final File filesDir;
    private HttpServer server;

    public WebServerStandIn(File catalogue, File filesDir) {
        this.catalogue = catalogue;
        this.filesDir = filesDir;
    }

    public static void main(String[] args) throws IOException {
        File catalogue = new File(args.length > 0 ? args[0] : "stubs/standin/catalogue.json");
        File files = new File(args.length > 1 ? args[1] : "stubs/standin/files");
        new WebServerStandIn(catalogue, files).start(args.length > 2 ? Integer.parseInt(args[2]) : 81);
        System.out.println("web server stand-in on 127.0.0.1, catalogue " + catalogue);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject cat = JsonParser.parseString(Files.readString(catalogue.toPath())).getAsJsonObject();
            JsonObject answer;
            if (path.equals("/api/appstore/updateandnews") || path.equals("/api/appstore/apps/updateandnews")) {
                answer = appUpdate(cat, form);
            } else if (path.equals("/api/stm/contrast")) {
                answer = voiceContrast(cat, form);
            } else if (path.equals("/api/stm/update")) {
                answer = voiceUpdate(cat, form);
            } else if (path.equals("/api/firmware/update")) {
                answer = firmwareUpdate(cat, form);
            } else {
                answer = null;
            }
            send(ex, answer == null ? 404 : 200, answer == null ? "{}" : answer.toString());
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private JsonObject appUpdate(JsonObject cat, Map<String, String> form) {
        JsonObject app = child(cat, "apps", form.get("package_name"));
        JsonObject answer = new JsonObject();
        if (app != null && parseInt(form.get("version_code")) < app.get("version_code").getAsInt()) {
            answer.addProperty("code", 1);
            answer.addProperty("version_code", app.get("version_code").getAsInt());
            answer.addProperty("apk_url", BASE_URL + "/files/" + app.get("apk").getAsString());
        } else {
            answer.addProperty("code", 0);
        }
        return answer;
    }

    private JsonObject voiceContrast(JsonObject cat, Map<String, String> form) {
        String model = form.get("model"), lang = form.get("lang"), version = form.get("version");
        JsonObject voice = child(cat, "voice", model, lang);
        JsonObject answer = new JsonObject();
        answer.addProperty("model", model);
        answer.addProperty("lang", lang);
        if (voice == null) {
            answer.addProperty("code", 0);
            answer.addProperty("ver_name", version);
            return answer;
        }
        String newest = voice.get("version").getAsString();
        JsonArray syncList = new JsonArray();
        for (Map.Entry<String, JsonElement> f : voice.getAsJsonObject("files").entrySet()) {
            if (compareVersion(version, f.getValue().getAsString()) < 0) {
                syncList.add(BASE_URL + "/files/" + f.getKey());
            }
        }
        answer.addProperty("code", compareVersion(version, newest) < 0 && syncList.size() > 0 ? 1 : 0);
        answer.addProperty("ver_name", newest);
        answer.addProperty("json_data", new Gson().toJson(voice.get("json")));
        answer.add("sync_list", syncList);
        return answer;
    }

    private JsonObject voiceUpdate(JsonObject cat, Map<String, String> form) {
        JsonObject voice = child(cat, "voice", form.get("model"), form.get("lang"));
        if (voice == null) {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("model", form.get("model"));
        answer.addProperty("lang", form.get("lang"));
        answer.addProperty("version", voice.get("version").getAsString());
        answer.addProperty("json_data", new Gson().toJson(voice.get("json")));
        return answer;
    }

    private JsonObject firmwareUpdate(JsonObject cat, Map<String, String> form) {
        JsonObject fw = child(cat, "firmware", form.get("model"));
        JsonObject answer = new JsonObject();
        if (fw != null && compareVersion(form.get("version"), fw.get("version").getAsString()) < 0) {
            answer.addProperty("code", 1);
            answer.addProperty("version", fw.get("version").getAsString());
            answer.addProperty("url", BASE_URL + "/files/" + fw.get("file").getAsString());
        } else {
            answer.addProperty("code", 0);
        }
        return answer;
    }

    private void serveFile(HttpExchange ex, String relative) throws IOException {
        File file = new File(filesDir, URLDecoder.decode(relative, StandardCharsets.UTF_8)).getCanonicalFile();
        if (!file.getPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(ex, 404, "{}");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** The object at cat.k1.k2..., or null when a key is missing. */
    private static JsonObject child(JsonObject cat, String... keys) {
        JsonObject o = cat;
        for (String k : keys) {
            if (k == null || o == null || !o.has(k) || !o.get(k).isJsonObject()) {
                return null;
            }
            o = o.getAsJsonObject(k);
        }
        return o;
    }

    /** Dot-separated numbers ("1.2.3.4", "4"); a missing or non-numeric part counts as 0. */
    static int compareVersion(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parseInt(x[i]) : 0, i < y.length ? parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
