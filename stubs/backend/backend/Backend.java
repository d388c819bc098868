// Stand-in for the board's web API (GET/POST …/api/index.php?r=ROUTE) and its file host: a server
// on 127.0.0.1 that answers every route the app calls from stubs/backend/data.json, and serves
// stubs/backend/files/ under /files/.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The backend stand-in. Tests read and change {@link #data()} and read {@link #posts}. */
public final class Backend {
    /**
     * System property holding the running server's stopper. Each Robolectric sandbox loads its own
     * copy of this class, so the one server of the JVM is found here, not in a static field.
     */
    private static final String KEY = "backend.stop";
    private static final Path DIR = Paths.get("stubs", "backend");

    private static Runnable running;
    private static JSONObject data;
    private static final Map<String, List<JSONObject>> posts = new HashMap<>();

    private Backend() {}

    /** Starts the server on the port of the system property api.url (set to port 18765 if unset). */
    public static synchronized void start() {
        if (running != null && System.getProperties().get(KEY) == running) return;
        stop();
        String url = System.getProperty("api.url");
        if (url == null) System.setProperty("api.url", url = "http://127.0.0.1:18765/api/index.php");
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the backend on " + url, e);
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        s.createContext("/", Backend::handle);
        s.setExecutor(pool);
        s.start();
        running = () -> { s.stop(0); pool.shutdownNow(); };
        System.getProperties().put(KEY, running);
    }

    /** Stops the server, whichever sandbox started it. */
    public static synchronized void stop() {
        Object old = System.getProperties().remove(KEY);
        if (old instanceof Runnable) ((Runnable) old).run();
        running = null;
    }

    /** The served data, loaded on first use; changes show in the next replies. */
    public static synchronized JSONObject data() {
        if (data == null) reset();
        return data;
    }

    /** Reloads the data file and forgets what the forms sent. */
    public static synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the backend data", e);
        }
        posts.clear();
    }

    /** What the form of the given route sent, oldest first. */
    public static synchronized List<JSONObject> posts(String route) {
        return new ArrayList<>(posts.getOrDefault(route, new ArrayList<>()));
    }

    // ---------- HTTP ----------

    /** A refusal: the HTTP status and the message sent as "error". */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String m) { super(m); this.code = code; }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) { file(ex, path.substring(7)); return; }
            JSONObject in = new JSONObject(query(ex.getRequestURI().getRawQuery()));
            String route = (String) in.remove("r");
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (String k : body.keySet()) in.put(k, body.get(k));
            }
            JSONObject out = new JSONObject(answer(route, in).put("ok", true).toString());
            absolute(out, "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/");
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            send(ex, f.code, "application/json; charset=utf-8", error(f.getMessage()));
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8", error("Server error: " + e));
        }
    }

    private static byte[] error(String m) {
        return ("{\"ok\":false,\"error\":" + JSONObject.quote(m) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void file(HttpExchange ex, String name) throws IOException {
        Path files = DIR.resolve("files").toAbsolutePath().normalize(), f = files.resolve(name).normalize();
        if (!f.startsWith(files) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Makes every "files/…" value an absolute URL on this server. */
    private static Object absolute(Object o, String base) throws JSONException {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (String k : new ArrayList<>(j.keySet())) j.put(k, absolute(j.get(k), base));
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) a.put(i, absolute(a.get(i), base));
        } else if (o instanceof String && ((String) o).startsWith("files/")) {
            return base + o;
        }
        return o;
    }

    // ---------- routes ----------

    private static synchronized JSONObject answer(String r, JSONObject in) throws JSONException {
        JSONObject d = data(), out = new JSONObject();
        switch (r == null ? "" : r) {
            case "home": {
                JSONObject h = d.getJSONObject("home");
                out = new JSONObject(h, new String[]{"slides", "ticker", "stats", "disciplines", "testimonials"});
                List<JSONObject> n = notices("");
                return out.put("notices", new JSONArray(n.subList(0, Math.min(5, n.size()))))
                        .put("courses", d.get("courses")).put("gallery", d.get("gallery"))
                        .put("faculty", d.get("faculty")).put("contact", d.getJSONObject("config").get("contact"));
            }
            case "about":
                return new JSONObject(d.getJSONObject("about").toString())
                        .put("stats", d.getJSONObject("home").get("stats")).put("faculty", d.get("faculty"));
            case "courses":
                return out.put("courses", d.get("courses")).put("levels", d.get("levels"))
                        .put("categories", categories(d.getJSONArray("courses")));
            case "gallery":
                return out.put("items", d.get("gallery")).put("categories", categories(d.getJSONArray("gallery")));
            case "notices": {
                List<JSONObject> n = notices(in.optString("type"));
                int page = Math.max(1, in.optInt("page", 1)), per = Math.max(1, in.optInt("per", 20));
                int from = Math.min((page - 1) * per, n.size()), to = Math.min(from + per, n.size());
                return out.put("notices", new JSONArray(n.subList(from, to))).put("has_more", to < n.size())
                        .put("page", page).put("per", per).put("total", n.size());
            }
            case "notice":
                for (JSONObject n : notices(""))
                    if (n.optInt("id") == in.optInt("id")) return out.put("notice", n);
                throw new Fail(404, "This notice is no longer available.");
            case "faq": return out.put("faqs", d.get("faqs"));
            case "centres": return out.put("centres", d.get("centres"));
            case "config": return new JSONObject(d.getJSONObject("config").toString());
            case "result_meta": return resultMeta(d);
            case "result_student": return student(d, in);
            case "result_instructor": return instructor(d, in);
            case "aff_meta": {
                out = new JSONObject(d.getJSONObject("affiliation").toString());
                JSONArray a = (JSONArray) out.remove("centres");
                Map<String, Set<String>> states = new LinkedHashMap<>();
                for (JSONObject c : list(a)) addPlace(states, centre(d, c.optInt("centre_id")));
                return out.put("states", states(states));
            }
            case "aff_lookup": return affiliation(d, in);
            case "admission":
                if (!in.optString("course_id").isEmpty() && list(d.optJSONArray("courses")).stream()
                        .noneMatch(c -> c.optInt("id") == in.optInt("course_id")))
                    throw new Fail(400, "The chosen course is no longer offered.");
                keep(r, in, "name", "phone");
                String appNo = "LFA-REG-" + (1000 + posts.get(r).size());
                in.put("app_no", appNo);
                return out.put("message", "Thank you, " + in.optString("name").trim()
                        + ". Your registration has been received; the examination office will contact you.")
                        .put("app_no", appNo);
            case "contact":
                keep(r, in, "name", "email", "message");
                return out.put("message", "Thank you, " + in.optString("name").trim()
                        + ". We have received your message and will reply within a working day.");
            case "centre_enquiry":
                keep(r, in, "name", "phone");
                return out.put("message", "Thank you, " + in.optString("name").trim()
                        + ". Our affiliation desk will call you shortly.");
            case "subscribe":
                keep(r, in, "email");
                return out.put("message", in.optString("email").trim() + " will now receive our circulars and results.");
            default:
                throw new Fail(404, "Unknown route: " + r);
        }
    }

    /** Checks the required fields, then keeps the form. */
    private static void keep(String route, JSONObject in, String... required) {
        require(in, required);
        for (String k : required)
            if (k.equals("email") && !in.optString(k).trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new Fail(400, "Please enter a valid email address.");
        posts.computeIfAbsent(route, k -> new ArrayList<>()).add(in);
    }

    private static void require(JSONObject in, String... keys) {
        List<String> missing = new ArrayList<>();
        for (String k : keys) if (in.optString(k).trim().isEmpty()) missing.add(k);
        if (!missing.isEmpty())
            throw new Fail(400, "Please fill in the required field" + (missing.size() > 1 ? "s" : "") + ": "
                    + String.join(", ", missing) + ".");
    }

    /** Notices of the given type (all when empty), newest first. */
    private static List<JSONObject> notices(String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : list(data.optJSONArray("notices")))
            if (type.isEmpty() || type.equalsIgnoreCase(n.optString("type"))) out.add(n);
        out.sort(Comparator.comparing((JSONObject n) -> n.optString("date"))
                .thenComparingInt(n -> n.optInt("id")).reversed());
        return out;
    }

    private static JSONArray categories(JSONArray items) {
        Set<String> s = new LinkedHashSet<>();
        for (JSONObject o : list(items)) if (!o.optString("category").isEmpty()) s.add(o.optString("category"));
        return new JSONArray(s);
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    private static JSONObject centre(JSONObject d, int id) {
        for (JSONObject c : list(d.optJSONArray("centres"))) if (c.optInt("id") == id) return c;
        throw new IllegalStateException("No centre " + id + " in the data");
    }

    private static String place(JSONObject c) { return c.optString("state") + "||" + c.optString("district"); }

    private static void addPlace(Map<String, Set<String>> states, JSONObject c) {
        states.computeIfAbsent(c.optString("state"), k -> new LinkedHashSet<>()).add(c.optString("district"));
    }

    private static JSONArray states(Map<String, Set<String>> states) throws JSONException {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Set<String>> e : states.entrySet())
            a.put(new JSONObject().put("state", e.getKey()).put("districts", new JSONArray(e.getValue())));
        return a;
    }

    /** True when the centre lies in the state and district that the form names. */
    private static boolean inPlace(JSONObject c, JSONObject form) {
        return c.optString("state").equalsIgnoreCase(form.optString("state").trim())
                && c.optString("district").equalsIgnoreCase(form.optString("district").trim());
    }

    private static String now() {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date());
    }

    /** States, districts, years and centres that have published results. */
    private static JSONObject resultMeta(JSONObject d) throws JSONException {
        Map<String, Set<String>> states = new LinkedHashMap<>();
        Map<String, Set<String>> years = new LinkedHashMap<>();
        JSONObject centres = new JSONObject();
        List<JSONObject> records = list(d.optJSONArray("students"));
        records.addAll(list(d.optJSONArray("sheets")));
        for (JSONObject r : records) {
            JSONObject c = centre(d, r.optInt("centre_id"));
            addPlace(states, c);
            years.computeIfAbsent(place(c), k -> new TreeSet<>((a, b) -> b.compareTo(a))).add(r.optString("year"));
        }
        for (JSONObject s : list(d.optJSONArray("sheets"))) {
            JSONObject c = centre(d, s.optInt("centre_id"));
            centres.append(place(c), new JSONObject().put("id", c.optInt("id")).put("name", c.optString("name"))
                    .put("place", c.optString("city")).put("year", s.optString("year")));
        }
        JSONObject y = new JSONObject();
        for (Map.Entry<String, Set<String>> e : years.entrySet()) y.put(e.getKey(), new JSONArray(e.getValue()));
        JSONObject res = d.getJSONObject("results");
        return new JSONObject().put("open", res.optBoolean("open")).put("instructor_enabled", res.optBoolean("instructor_enabled"))
                .put("states", states(states)).put("years", y).put("centres", centres);
    }

    /** Refuses a form whose access code is not the record's. */
    private static void unlock(JSONObject record, JSONObject in) {
        if (!record.optString("access_code").equalsIgnoreCase(in.optString("access_code").trim()))
            throw new Fail(403, "The access code is not correct for this centre.");
    }

    /** Adds the year of record r and the place and head of its centre c to a sheet. */
    private static JSONObject atCentre(JSONObject sheet, JSONObject r, JSONObject c) throws JSONException {
        return sheet.put("academic_year", r.optString("year")).put("institute", c.optString("name"))
                .put("centre_place", c.optString("city")).put("superintendent", c.optString("incharge"))
                .put("district", c.optString("district")).put("state", c.optString("state"));
    }

    /** The mark sheets of one student: place, year, registration number and first three letters. */
    private static JSONObject student(JSONObject d, JSONObject in) throws JSONException {
        require(in, "state", "district", "year", "reg_no", "name3");
        JSONArray sheets = new JSONArray();
        for (JSONObject s : list(d.optJSONArray("students"))) {
            JSONObject c = centre(d, s.optInt("centre_id"));
            String letters = s.optString("student_name").replaceAll("[^\\p{L}]", "");
            if (!inPlace(c, in) || !s.optString("year").equals(in.optString("year").trim())
                    || !s.optString("reg_no").equalsIgnoreCase(in.optString("reg_no").trim())
                    || !letters.substring(0, Math.min(3, letters.length())).equalsIgnoreCase(in.optString("name3").trim()))
                continue;
            boolean allAbsent = true;
            for (JSONObject sub : list(s.optJSONArray("subjects"))) allAbsent &= sub.optBoolean("absent");
            sheets.put(atCentre(new JSONObject(s.toString()), s, c).put("all_absent", allAbsent));
        }
        if (sheets.length() == 0)
            throw new Fail(404, "No result found. Please check the year, registration number and name.");
        return new JSONObject().put("board", d.get("board")).put("sheets", sheets).put("generated", now());
    }

    /** A centre's result sheet for a year, opened with the centre's access code. */
    private static JSONObject instructor(JSONObject d, JSONObject in) throws JSONException {
        require(in, "state", "district", "year", "batch_id", "access_code");
        for (JSONObject s : list(d.optJSONArray("sheets"))) {
            JSONObject c = centre(d, s.optInt("centre_id"));
            if (s.optInt("centre_id") != in.optInt("batch_id") || !inPlace(c, in)
                    || !s.optString("year").equals(in.optString("year").trim())) continue;
            unlock(s, in);
            JSONArray rows = s.optJSONArray("rows");
            int certs = 0, toppers = 0, gold = 0, absent = 0;
            for (JSONObject row : list(rows)) {
                if (!row.optString("cert_no").isEmpty()) certs++;
                if (!row.optString("topper").isEmpty()) toppers++;
                if (row.optString("distinction").toLowerCase(Locale.US).contains("gold")) gold++;
                if (row.optBoolean("absent")) absent++;
            }
            JSONObject sheet = atCentre(new JSONObject(s, new String[]{"exam_title", "registered_no", "level_note"}), s, c)
                    .put("counts", new JSONObject().put("certificates", certs).put("toppers", toppers)
                            .put("gold", gold).put("absent", absent).put("total", rows == null ? 0 : rows.length()));
            return new JSONObject().put("board", d.get("board")).put("sheet", sheet).put("rows", rows)
                    .put("generated", now());
        }
        throw new Fail(404, "No result sheet has been published for this centre and year.");
    }

    /** A centre's affiliation ID cards ("id") or certificates ("cert"), opened with its access code. */
    private static JSONObject affiliation(JSONObject d, JSONObject in) throws JSONException {
        require(in, "state", "district", "doc", "reg_no", "access_code");
        String doc = in.optString("doc");
        if (!doc.equals("id") && !doc.equals("cert")) throw new Fail(400, "Unknown document: " + doc);
        for (JSONObject a : list(d.getJSONObject("affiliation").optJSONArray("centres"))) {
            JSONObject c = centre(d, a.optInt("centre_id"));
            if (!inPlace(c, in) || !a.optString("reg_no").equalsIgnoreCase(in.optString("reg_no").trim())) continue;
            unlock(a, in);
            JSONArray people = new JSONArray();
            for (JSONObject p : list(a.optJSONArray("people"))) {
                JSONObject o = new JSONObject(p.toString());
                String file = (String) (doc.equals("id") ? o.remove("id_card") : o.remove("certificate"));
                o.remove(doc.equals("id") ? "certificate" : "id_card");
                people.put(o.put("file", file).put("is_pdf", file.toLowerCase(Locale.US).endsWith(".pdf"))
                        .put("centre_reg_no", a.optString("reg_no")));
            }
            JSONObject b = d.getJSONObject("board");
            return new JSONObject().put("doc", doc)
                    .put("board", new JSONObject(b, new String[]{"name", "address", "reg_no"}))
                    .put("centre", new JSONObject().put("institute", c.optString("name")).put("place", c.optString("city"))
                            .put("district", c.optString("district")).put("state", c.optString("state"))
                            .put("reg", a.optString("reg_no")))
                    .put("people", people).put("generated", now());
        }
        throw new Fail(404, "No affiliated centre with this registration number in " + in.optString("district") + ".");
    }
}
