// Stand-in for the company's backend: a small working server for the app's mobile API (the README lists its calls)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps its state in memory, loaded from the seed file: drivers with their trips, notifications
 * and outbound live queue, plus the address, freight and info catalogues. Every API answer is
 * HTTP 200 with JSON holding "code" (1 ok, 0 with "message").
 */
public class BackendServer {

    private static final String API = "/api/mobile/";
    private static final String FILES = "/storage/app/package/";
    private static final String[] ADDRESS_KEYS = {"address", "senderAddress", "receiverAddress", "unloadAddress", "settlementAddress"};
    private static final String[] LINK_KEYS = {"task_file", "pdf", "video"};
    private static final String[] LINE_KEYS = {"receiptNo", "comment", "sign_reason", "load_reason", "load_reason_position"};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File fileDir;
    private final JSONObject drivers;
    private final JSONArray addresses;
    private final JSONArray freight;
    private final JSONArray info;
    private final Map<String, JSONObject> liveEvents = new LinkedHashMap<>();
    private final List<String> calls = new ArrayList<>();

    private BackendServer(int port, String seedPath) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(seedPath).toPath()), StandardCharsets.UTF_8));
        addresses = seed.getJSONArray("addresses");
        freight = seed.getJSONArray("freight");
        info = seed.getJSONArray("info");
        drivers = seed.getJSONObject("drivers");
        String now = now();
        for (Iterator<String> it = drivers.keys(); it.hasNext(); ) {
            String user = it.next();
            JSONObject driver = drivers.getJSONObject(user);
            resolve(driver);
            JSONArray trips = driver.getJSONArray("trips");
            for (int i = 0; i < trips.length(); i++) {
                JSONObject trip = trips.getJSONObject(i);
                trip.put("driverId", user);
                stamp(trip, now);
                JSONArray tasks = trip.getJSONArray("tasks");
                for (int j = 0; j < tasks.length(); j++) {
                    JSONObject task = tasks.getJSONObject(j);
                    task.put("tripNo", trip.getString("tripNo")).put("driverId", user)
                            .put("vehicleId", trip.optString("vehicleId")).put("trailerId", trip.optString("trailerId"));
                    stamp(task, now);
                }
            }
            JSONArray live = driver.getJSONArray("live_data");
            for (int i = 0; i < live.length(); i++) {
                JSONObject item = live.getJSONObject(i);
                item.put("stream_data", item.get("stream_data").toString());
            }
        }
        fileDir = Files.createTempDirectory("backend-files").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BackendServer start(int port, String seedPath) {
        try {
            return new BackendServer(port, seedPath);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The livestream/add rows received so far, by live_id. */
    public synchronized Map<String, JSONObject> liveEvents() {
        return new LinkedHashMap<>(liveEvents);
    }

    /** The live items still waiting for the driver's confirmation. */
    public synchronized int liveQueueLength(String user) throws JSONException {
        return queue(user).length();
    }

    /** The API routes called so far, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The push token that the driver's last login sent. */
    public synchronized String pushToken(String user) {
        JSONObject driver = drivers.optJSONObject(user);
        return driver == null ? "" : driver.optString("android_token");
    }

    /** A copy of the driver's trips as trip/detail would give them (task_file still relative). */
    public synchronized JSONArray trips(String user) {
        JSONObject driver = drivers.optJSONObject(user);
        return driver == null ? new JSONArray() : (JSONArray) copy(driver.optJSONArray("trips"));
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "stubs/backend/seed.json");
        System.out.println("http://127.0.0.1:" + s.port() + API);
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        String type = "application/json; charset=UTF-8";
        byte[] out;
        int status = 200;
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + port();
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith(FILES)) {
                String name = new File(path.substring(FILES.length())).getName();
                File f = new File(fileDir, name);
                out = new byte[0];
                if (f.isFile()) {
                    out = Files.readAllBytes(f.toPath());
                    type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "image/jpeg";
                } else if (name.endsWith(".pdf")) {
                    out = pdf(name);
                    type = "application/pdf";
                } else if (name.endsWith(".mp4")) {
                    type = "video/mp4";
                } else {
                    status = 404;
                    type = "text/plain";
                }
            } else {
                String route = path.startsWith(API) ? path.substring(API.length()) : path;
                if (route.endsWith("/")) route = route.substring(0, route.length() - 1);
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (!ct.contains("multipart") && body.length > 0 && body[0] != '[' && body[0] != '{') p.putAll(form(new String(body, StandardCharsets.UTF_8)));
                out = route(route, p, ex, body, ct, "http://" + host + FILES).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out = ("{\"code\":0,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
        ex.close();
    }

    private JSONObject route(String route, Map<String, String> p, HttpExchange ex, byte[] body, String ct, String files) throws Exception {
        JSONObject driver = drivers.optJSONObject(p.getOrDefault("user", ""));
        if (driver != null && !driver.optString("code").equals(p.get("code"))) driver = null;
        calls.add(route);
        switch (route) {
            case "login": {
                if (driver == null) return fail("Invalid user number or code");
                // Where the office pushes to this driver.
                driver.put("android_token", p.getOrDefault("android_token", ""));
                JSONArray list = new JSONArray();
                JSONArray trips = driver.getJSONArray("trips");
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject t = trips.getJSONObject(i);
                    list.put(new JSONObject().put("tripNo", t.get("tripNo")).put("updated_at", t.get("updated_at")).put("status", t.opt("status")));
                }
                return ok().put("data", driver.getJSONObject("data")).put("trips", list);
            }
            case "logout":
                return ok();
            case "trip/detail": {
                if (driver == null) return fail("Invalid user number or code");
                JSONArray list = new JSONArray();
                JSONObject trip = find(driver.getJSONArray("trips"), "tripNo", p.get("tripNo"));
                if (trip != null) list.put(trip);
                return ok().put("trips", links(list, files));
            }
            case "trip/update":
                return tripUpdate((JSONArray) json(body), String.valueOf(ex.getRequestHeaders().getFirst("driverId")));
            case "notification/list": {
                if (driver == null) return fail("Invalid user number or code");
                JSONArray all = driver.getJSONArray("notifications");
                JSONArray page = new JSONArray();
                int n = Integer.parseInt(p.getOrDefault("page", "1"));
                for (int i = (n - 1) * 5; i < Math.min(all.length(), n * 5); i++) page.put(all.get(i));
                return ok().put("notifications", links(page, files)).put("count", unread(all));
            }
            case "notification/read":
            case "notification/delete":
            case "notification/delete/all": {
                if (driver == null) return fail("Invalid user number or code");
                JSONArray all = driver.getJSONArray("notifications");
                if (route.endsWith("all")) driver.put("notifications", all = new JSONArray());
                int i = index(all, "id", p.get("notification_id"));
                if (i >= 0 && route.endsWith("read")) all.getJSONObject(i).put("unread", 1);
                if (i >= 0 && route.endsWith("delete")) all.remove(i);
                return ok().put("count", unread(all));
            }
            case "address/search": {
                String q = p.getOrDefault("search", "").toLowerCase();
                JSONArray list = new JSONArray();
                for (int i = 0; i < addresses.length(); i++) {
                    JSONObject a = addresses.getJSONObject(i);
                    if ((a.optString("addressCode") + "\n" + a.optString("name") + "\n" + a.optString("city")).toLowerCase().contains(q)) list.put(a);
                }
                return ok().put("data", list);
            }
            case "general/info":
                return ok().put("data", links(info, files));
            case "freight/list":
                return ok().put("data", freight).put("live_data", new JSONArray());
            case "livestream/add": {
                JSONArray rows = (JSONArray) json(body);
                JSONArray accepted = new JSONArray();
                String user = "";
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String id = row.optString("live_id");
                    if (id.isEmpty()) continue;
                    if (!liveEvents.containsKey(id)) liveEvents.put(id, row);
                    accepted.put(id);
                    user = row.optString("driverId");
                }
                return ok().put("data", accepted).put("curent_time", now()).put("live_data_count", queue(user).length());
            }
            case "livestream/update": {
                JSONObject req = (JSONObject) json(body);
                JSONArray q = queue(req.optString("driverId"));
                JSONArray ids = req.optJSONArray("live_ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    int k = index(q, "live_id", ids.getString(i));
                    if (k >= 0) q.remove(k);
                }
                return ok().put("live_data", q).put("pending_count", q.length()).put("curent_time", now()).put("version", "2.2.0");
            }
            case "signature/update":
                return signature(body, ct);
            default:
                return fail("Unknown route " + route);
        }
    }

    // ---------------------------------------------------------------- uploads

    /** Merges the uploaded dirty trips (status, times, balance, tasks) into the stored trips. */
    private JSONObject tripUpdate(JSONArray up, String user) throws Exception {
        String now = now();
        for (int i = 0; i < up.length(); i++) {
            JSONObject ut = up.getJSONObject(i);
            JSONObject trip = findTrip(ut.optString("tripNo"));
            if (trip == null) continue;
            if (ut.has("status")) trip.put("status", num(ut.optString("status")));
            if (!ut.optString("start").isEmpty()) trip.put("start", ut.getString("start"));
            if (!ut.optString("end_trip_time").isEmpty()) trip.put("end_trip_time", ut.getString("end_trip_time"));
            JSONObject balance = ut.optJSONObject("balance");
            if (balance != null) trip.put("startBalance", mergeLine(trip.optJSONObject("startBalance"), balance, null));
            JSONArray tasks = ut.optJSONArray("tasks");
            for (int j = 0; tasks != null && j < tasks.length(); j++) mergeTask(trip, tasks.getJSONObject(j), now);
            trip.put("updated_at", now);
        }
        return ok().put("curent_time", now).put("live_data_count", queue(user).length());
    }

    private void mergeTask(JSONObject trip, JSONObject ut, String now) throws Exception {
        JSONArray tasks = trip.getJSONArray("tasks");
        int idx = index(tasks, "id", ut.optString("id"));
        if ("1".equals(ut.optString("is_deleted"))) {
            if (idx >= 0) tasks.remove(idx);
            return;
        }
        JSONObject t;
        if (idx < 0) {
            t = new JSONObject().put("id", ut.optString("id")).put("tripNo", trip.get("tripNo")).put("driverId", trip.get("driverId"))
                    .put("vehicleId", trip.optString("vehicleId")).put("trailerId", trip.optString("trailerId"))
                    .put("actionCode", ut.optString("actionCode", "MANUAL")).put("task_file", "").put("start", "").put("created_at", now)
                    .put("instructions", new JSONArray()).put("details", new JSONArray()).put("packages", new JSONArray());
            tasks.put(t);
        } else {
            t = tasks.getJSONObject(idx);
        }
        if (ut.has("sequence")) t.put("sequence", num(ut.optString("sequence")));
        if (ut.has("status")) t.put("status", num(ut.optString("status")));
        if (!ut.optString("start").isEmpty()) t.put("start", ut.getString("start"));
        JSONObject a = address(ut.optString("address"));
        if (a == null) a = ut.optJSONObject("address_data");
        if (a != null) {
            t.put("address", a);
            if (!t.has("lat")) t.put("lat", a.opt("lat")).put("lon", a.opt("lon"));
        }
        JSONArray uds = ut.optJSONArray("details");
        for (int i = 0; uds != null && i < uds.length(); i++) {
            JSONObject ud = uds.getJSONObject(i);
            JSONObject d = find(t.getJSONArray("details"), "shipmentNo", ud.optString("shipmentNo"));
            if (d == null) {
                d = new JSONObject().put("shipmentNo", ud.optString("shipmentNo")).put("taskDetailsId", "").put("goods", new JSONArray()).put("created_at", now);
                t.getJSONArray("details").put(d);
            }
            if (ud.has("sequence")) d.put("sequence", num(ud.optString("sequence")));
            JSONArray ugs = ud.optJSONArray("goods");
            for (int k = 0; ugs != null && k < ugs.length(); k++) {
                JSONObject ug = ugs.getJSONObject(k);
                JSONObject g = find(d.getJSONArray("goods"), "unitOfMeasure", ug.optString("unitOfMeasure"));
                if (g == null) d.getJSONArray("goods").put(g = new JSONObject().put("unitOfMeasure", ug.optString("unitOfMeasure")));
                if (ug.has("quantity")) g.put("quantity", ug.get("quantity"));
            }
            d.put("updated_at", now);
        }
        JSONArray ups = ut.optJSONArray("packages");
        for (int i = 0; ups != null && i < ups.length(); i++) {
            JSONArray lines = t.getJSONArray("packages");
            int k = index(lines, "entryNo", ups.getJSONObject(i).optString("entryNo"));
            JSONObject line = mergeLine(k < 0 ? null : lines.getJSONObject(k), ups.getJSONObject(i), t.optJSONObject("address"));
            if (k < 0) lines.put(line);
        }
        t.put("updated_at", now);
    }

    /** Merges one uploaded package line (with its details by unitOfMeasure) into the stored one. */
    private JSONObject mergeLine(JSONObject line, JSONObject up, JSONObject settlement) throws Exception {
        if (line == null) {
            line = new JSONObject().put("entryNo", up.optString("entryNo")).put("external", 0)
                    .put("signature", "").put("attachments", "").put("details", new JSONArray());
            if (settlement != null) line.put("settlementAddress", settlement);
        }
        for (String key : LINE_KEYS) {
            if (up.has(key)) line.put(key, up.get(key));
        }
        JSONArray uds = up.optJSONArray("details");
        for (int i = 0; uds != null && i < uds.length(); i++) {
            JSONObject ud = uds.getJSONObject(i);
            JSONObject d = find(line.getJSONArray("details"), "unitOfMeasure", ud.optString("unitOfMeasure"));
            if (d == null) {
                d = new JSONObject().put("unitOfMeasure", ud.optString("unitOfMeasure")).put("reasonMandatory", "0").put("balanceAfter", 0).put("packageDetailsId", "");
                line.getJSONArray("details").put(d);
            }
            if (ud.has("translatedCode")) d.put("translatedCode", ud.get("translatedCode"));
            if (ud.has("deliveredQuantity")) d.put("deliveredQuantity", num(ud.optString("deliveredQuantity")));
            if (ud.has("receivedQuantity")) d.put("receivedQuantity", num(ud.optString("receivedQuantity")));
        }
        return line;
    }

    /** Stores the multipart files signature and attachments and records their names on the package line. */
    private JSONObject signature(byte[] body, String ct) throws Exception {
        Map<String, String> fields = new HashMap<>();
        Map<String, String[]> files = new HashMap<>();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : s.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            String head = h < 0 ? "" : part.substring(0, h);
            String name = attr(head, "name");
            if (name == null) continue;
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String file = attr(head, "filename");
            if (file == null) fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            else files.put(name, new String[] {file.replaceAll("[^A-Za-z0-9._-]", "_"), content});
        }
        String tripNo = fields.get("tripNo");
        String entryNo = fields.get("entryNo");
        if (tripNo == null || entryNo == null) return fail("tripNo and entryNo are required");
        String[] keys = {"signature", "attachments"};
        String[] names = {"", ""};
        for (int i = 0; i < 2; i++) {
            String[] f = files.get(keys[i]);
            if (f == null) continue;
            names[i] = entryNo.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + keys[i] + "_" + f[0];
            Files.write(new File(fileDir, names[i]).toPath(), f[1].getBytes(StandardCharsets.ISO_8859_1));
        }
        JSONObject trip = findTrip(tripNo);
        JSONObject task = trip == null ? null : find(trip.getJSONArray("tasks"), "id", fields.get("task_id"));
        JSONObject line = task == null ? null : find(task.getJSONArray("packages"), "entryNo", entryNo);
        if (line != null) {
            if (!names[0].isEmpty()) line.put("signature", names[0]);
            if (!names[1].isEmpty()) line.put("attachments", names[1]);
            trip.put("updated_at", now());
        }
        return ok().put("signature_url", names[0]).put("attachments", names[1]);
    }

    // ---------------------------------------------------------------- helpers

    private JSONArray queue(String user) throws JSONException {
        JSONObject driver = drivers.optJSONObject(user);
        return driver == null ? new JSONArray() : driver.getJSONArray("live_data");
    }

    private JSONObject findTrip(String tripNo) throws JSONException {
        for (Iterator<String> it = drivers.keys(); it.hasNext(); ) {
            JSONObject trip = find(drivers.getJSONObject(it.next()).getJSONArray("trips"), "tripNo", tripNo);
            if (trip != null) return trip;
        }
        return null;
    }

    /** A copy of the catalogue address with this code, or null. */
    private JSONObject address(String code) {
        JSONObject a = find(addresses, "addressCode", code);
        return a == null ? null : (JSONObject) copy(a);
    }

    /** Replaces address codes given as strings in the seed by the catalogue address objects. */
    private void resolve(Object o) throws JSONException {
        if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) resolve(((JSONArray) o).get(i));
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (String key : ADDRESS_KEYS) {
                if (j.opt(key) instanceof String && address(j.getString(key)) != null) j.put(key, address(j.getString(key)));
            }
            JSONArray plan = j.optJSONArray("planDepartment");
            for (int i = 0; plan != null && i < plan.length(); i++) {
                if (plan.opt(i) instanceof String) plan.put(i, address(plan.getString(i)));
            }
            for (Iterator<String> it = j.keys(); it.hasNext(); ) resolve(j.get(it.next()));
        }
    }

    /** A copy with task_file, pdf and video names made absolute URLs on this server. */
    private static Object links(Object json, String files) throws JSONException {
        Object c = copy(json);
        fixLinks(c, files);
        return c;
    }

    private static void fixLinks(Object o, String files) throws JSONException {
        if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) fixLinks(((JSONArray) o).get(i), files);
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (String key : LINK_KEYS) {
                String v = j.optString(key);
                if (j.opt(key) instanceof String && !v.isEmpty() && !v.startsWith("http")) j.put(key, files + v);
            }
            for (Iterator<String> it = j.keys(); it.hasNext(); ) fixLinks(j.get(it.next()), files);
        }
    }

    private static Object copy(Object json) {
        try {
            return new JSONTokener(json.toString()).nextValue();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        int i = index(array, key, value);
        return i < 0 ? null : array.optJSONObject(i);
    }

    private static int index(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.has(key) && o.optString(key).equals(value)) return i;
        }
        return -1;
    }

    private static int unread(JSONArray notifications) {
        int n = 0;
        for (int i = 0; i < notifications.length(); i++) {
            if (notifications.optJSONObject(i).optInt("unread") == 0) n++;
        }
        return n;
    }

    private static void stamp(JSONObject o, String now) throws JSONException {
        if (!o.has("created_at")) o.put("created_at", now);
        if (!o.has("updated_at")) o.put("updated_at", now);
    }

    private static Object num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static Object json(byte[] body) throws JSONException {
        return new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 1);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("code", 0).put("message", message);
    }

    /** A one-page PDF showing the file name. */
    private static byte[] pdf(String title) {
        String text = "BT /F1 16 Tf 20 60 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 120] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) sb.append(String.format("%010d 00000 n \n", offset));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
