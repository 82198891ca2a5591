/*
 * Stand-in for the app's backend server, which can't be had here. It serves, on 127.0.0.1, what
 * the app's request classes call: the API (api_url_base), the in-store ANTS serial (ants_url), the
 * flyer and movie files (file_url_base) and the video upload (web_url_movie_upload). It keeps its
 * users in memory; shops, flyers, movies, mail, legacy users and shop devices come from
 * stubs/backend/seed.json, the files from stubs/backend/files.
 *
 * Start it alone with: mvn -q compile exec:java -Dexec.mainClass=backend.StubServer -Dexec.classpathScope=compile
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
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

public final class StubServer {

    /** The port the app's URL settings name. */
    public static final int PORT = 18080;

    private static StubServer running;

    private final JSONObject seed;
    private final File files;
    private final File uploads;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private int nextCustomerNo = 100001;
    private int uploadCount;
    private HttpServer server;

    StubServer(File dir) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
        files = new File(dir, "files");
        uploads = Files.createTempDirectory("stub-uploads").toFile();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on http://127.0.0.1:" + PORT + "/");
    }

    /**
     * Starts the server once per class loader; when the port is already served (by an earlier
     * start in this JVM) that server is used.
     */
    public static synchronized StubServer start() throws IOException, JSONException {
        if (running == null) {
            StubServer stub = new StubServer(new File(System.getProperty("stub.dir", "stubs/backend")));
            try {
                stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                return null;
            }
            stub.server.createContext("/api/", stub::api);
            stub.server.createContext("/ants/", stub::ants);
            stub.server.createContext("/files/", stub::file);
            stub.server.createContext("/movie_upload.php", stub::upload);
            stub.server.start();
            running = stub;
        }
        return running;
    }

    // ---- API ----

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> p = form(new String(body(ex), StandardCharsets.UTF_8));
        JSONObject reply;
        try {
            synchronized (this) {
                reply = dispatch(p);
            }
        } catch (JSONException e) {
            reply = error(9);
        }
        send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject dispatch(Map<String, String> p) throws JSONException {
        String method = p.get("method");
        if (method == null || !p.containsKey("appliMgrId")) {
            return error(1);
        }
        switch (method) {
            case "regUserMgrId": {
                String cstNo = Integer.toString(nextCustomerNo++);
                Map<String, Object> user = new HashMap<>();
                user.put("uuid", p.get("uuid"));
                user.put("couponsUsed", new ArrayList<JSONObject>());
                user.put("checkins", new ArrayList<String>());
                users.put(cstNo, user);
                return result(cstNo);
            }
            case "getOldAppUserAndroid": {
                JSONObject old = find(seed.getJSONArray("oldAppUsers"), "androidId", p.get("androidId"));
                if (old == null) {
                    return error(1);
                }
                return new JSONObject().put("error", 0).put("shopSid", old.getString("shopSid"))
                        .put("birthday", old.getString("birthday")).put("sex", old.getString("sex"));
            }
            case "getMailContents":
                if (user(p) == null) {
                    return error(2);
                }
                return new JSONObject(seed.getJSONObject("mail").toString()).put("error", 0);
            case "isShopDev":
                if (user(p) == null) {
                    return error(2);
                }
                return result(find(seed.getJSONArray("shopDevices"), "serialNo", p.get("serialNo")) != null ? "1" : "0");
            default:
                break;
        }
        Map<String, Object> user = user(p);
        if (user == null) {
            // no such user, or another device's uuid
            return "isActi".equals(method) ? result("-2") : error(2);
        }
        switch (method) {
            case "isActi":
                user.put("appliVer", p.get("appliVer"));
                user.put("osVer", p.get("osVer"));
                user.put("devTkn", p.get("pushNotiDevId"));
                return result("0");
            case "regUserInfo":
                for (String key : new String[]{"shopSid", "sex", "birth", "pushNotiStat", "appliVer", "osVer"}) {
                    user.put(key, p.get(key));
                }
                user.put("devTkn", p.get("pushNotiDevId"));
                return result("0");
            case "regUserRela":
                user.put("related", Boolean.TRUE);
                return result("0");
            case "upAllCpnUsedTime": {
                @SuppressWarnings("unchecked")
                List<JSONObject> used = (List<JSONObject>) user.get("couponsUsed");
                JSONArray info = new JSONArray(p.get("cpnUsedInfo"));
                for (int i = 0; i < info.length(); i++) {
                    JSONObject entry = info.getJSONObject(i);
                    entry.getString("messSid");
                    entry.getString("shopSid");
                    used.add(entry);
                }
                return result("0");
            }
            case "getMyShop": {
                JSONObject shop = shop((String) user.get("shopSid"));
                return shop == null ? error(1) : shopBean(shop).put("error", 0);
            }
            case "getUserTopInfo":
                return topInfo(user, p.get("shopSid"));
            case "regCheckin": {
                String serialNo = p.get("serialNo");
                if (find(seed.getJSONArray("shopDevices"), "serialNo", serialNo) == null) {
                    return result("-1");
                }
                @SuppressWarnings("unchecked")
                List<String> checkins = (List<String>) user.get("checkins");
                checkins.add(serialNo);
                return result("0");
            }
            case "getNewCheckinMess": {
                @SuppressWarnings("unchecked")
                List<String> checkins = (List<String>) user.get("checkins");
                if (checkins.isEmpty()) {
                    return error(1);
                }
                JSONObject device = find(seed.getJSONArray("shopDevices"), "serialNo", checkins.get(checkins.size() - 1));
                JSONObject shop = shop(Integer.toString(device.getInt("shopSid")));
                return new JSONObject(shop.getJSONObject("checkinMess").toString()).put("error", 0);
            }
            default:
                return error(1);
        }
    }

    /** Counts the shop's new items by kind, with its newest flyer and its movie. */
    private JSONObject topInfo(Map<String, Object> user, String shopSid) throws JSONException {
        JSONObject shop = shop(shopSid == null ? (String) user.get("shopSid") : shopSid);
        if (shop == null) {
            return error(1);
        }
        JSONObject result = new JSONObject();
        for (String kind : new String[]{"Chirashi", "Cpn", "Deals", "Mess", "Recipe", "SimpleChirashi"}) {
            result.put("new" + kind + "Cnt", 0);
        }
        JSONArray chirashi = shop.getJSONArray("chirashi");
        JSONObject newest = null;
        for (int i = 0; i < chirashi.length(); i++) {
            JSONObject c = chirashi.getJSONObject(i);
            if (c.getInt("isNew") > 0) {
                result.put("newChirashiCnt", result.getInt("newChirashiCnt") + 1);
            }
            if (newest == null || c.getInt("chirashiSid") > newest.getInt("chirashiSid")) {
                newest = c;
            }
        }
        JSONArray items = shop.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String kind = item.getString("kind");
            String key = "new" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Cnt";
            if (item.getInt("isNew") > 0) {
                result.put(key, result.getInt(key) + 1);
            }
        }
        result.put("myShop", shopBean(shop));
        if (newest != null) {
            result.put("newChirashi", newest);
        }
        JSONObject movie = shop.optJSONObject("movie");
        if (movie != null) {
            String base = "http://127.0.0.1:" + PORT + "/files/";
            JSONObject info = new JSONObject(movie.toString());
            info.put("movieFileUrl", base + info.remove("movieFile"));
            info.put("thumFileUrl", base + info.remove("thumFile"));
            result.put("movieInfo", info);
        }
        return new JSONObject().put("result", result);
    }

    private Map<String, Object> user(Map<String, String> p) {
        Map<String, Object> user = users.get(p.get("userMgrId"));
        return user != null && user.get("uuid") != null && user.get("uuid").equals(p.get("uuid")) ? user : null;
    }

    private JSONObject shop(String shopSid) throws JSONException {
        JSONArray shops = seed.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) {
            if (Integer.toString(shops.getJSONObject(i).getInt("shopSid")).equals(shopSid)) {
                return shops.getJSONObject(i);
            }
        }
        return null;
    }

    /** The shop's own fields, without its flyers, movie and items. */
    private static JSONObject shopBean(JSONObject shop) throws JSONException {
        JSONObject bean = new JSONObject(shop.toString());
        for (String key : new String[]{"chirashi", "movie", "items", "checkinMess"}) {
            bean.remove(key);
        }
        return bean;
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject result(String result) throws JSONException {
        return new JSONObject().put("result", result).put("error", 0);
    }

    private static JSONObject error(int code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- ANTS, files, upload ----

    /** The in-store serial of this server's shop device. */
    private void ants(HttpExchange ex) throws IOException {
        body(ex);
        try {
            String serial = seed.getJSONArray("shopDevices").getJSONObject(0).getString("serialNo");
            send(ex, 200, "text/plain", (serial + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    /** A file under files/, as octet-stream; anything else is a 404. */
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/files/".length());
        File f = new File(files, path);
        if (path.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    /** Keeps the multipart upfile (and thumb) and answers its stored name. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        for (String param : type == null ? new String[0] : type.split(";")) {
            if (param.trim().startsWith("boundary=")) {
                parts = multipart(body(ex), param.trim().substring(9).replace("\"", ""));
            }
        }
        JSONObject reply = new JSONObject();
        try {
            byte[] upfile = parts.get("upfile");
            if (upfile == null || upfile.length == 0) {
                reply.put("error", "upfile missing");
            } else {
                String name;
                synchronized (this) {
                    String userMgrId = new String(parts.getOrDefault("userMgrId", new byte[0]), StandardCharsets.UTF_8);
                    name = "movie_" + userMgrId + "_" + (++uploadCount) + ".mp4";
                    Files.write(new File(uploads, name).toPath(), upfile);
                    if (parts.containsKey("thumb")) {
                        Files.write(new File(uploads, name.replace(".mp4", ".jpg")).toPath(), parts.get("thumb"));
                    }
                }
                reply.put("name", name);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The parts of a multipart body by name. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int from = headerEnd + 4;
                int to = next - 2;
                byte[] data = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, data, 0, data.length);
                parts.put(name, data);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- HTTP helpers ----

    /** Form-urlencoded pairs; an empty pair (a blank value the app left out) is skipped. */
    static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
