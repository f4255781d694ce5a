// Stand-in for the collections server that the app talks to, for local runs and tests.
//
// Start: java -cp <classes>:<json.jar> StandInServer <port> <path of data.json>
// Binds 127.0.0.1:<port> (0 = any free port) and prints "StandInServer listening on http://localhost:<port>".
// Records come from the data file; changes (moves) are kept in memory only.
//
// Data model (see data.json):
//  * databases.<db>.templates.<Template> is a list of records; each record has a "SystemKey".
//  * Link fields hold the SystemKey of the linked record (LINKS says which template), list fields
//    (Location1, Image1) hold a list of SystemKeys. Code fields such as BoxType, Department and
//    ImageType are embedded objects ({"SystemKey": .., "<text field>": ..}).
//  * LocationD records are the location-history entries and also the locations: a location exists
//    once some LocationD record carries its LocationID.
//
// Search command semantics (the client does not settle them, so these are choices):
//  * F=='v'  exact, case-sensitive equality
//  * F='v'   case-insensitive equality
//  * F"'v'   case-insensitive "contains"
//  * conditions joined with AND (any case); "not" negates the next condition only.
//  * A field with several values (lists, relation paths) matches if any value matches; a field
//    with no value compares as "" (so Initials='' matches empty or missing initials).
//  * sortby F [desc], G [desc]: values that look like M/d/yyyy compare as dates, others as
//    case-insensitive text.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** Link field name -> template of the linked record. */
    static final Map<String, String> LINKS = Map.of(
            "CurLocLink", "LocationD", "PerLocLink", "LocationD", "Location1", "LocationD",
            "Box", "Box", "LocationTy", "LocType", "DoneBy", "Staff", "Image1", "Image");

    /** The field shown when a link to a record of the template is asked for directly. */
    static final Map<String, String> MAIN_ID = Map.of(
            "Object", "ObjectID", "Box", "BoxID", "LocationD", "LocationID",
            "LocType", "CodeDesc", "Staff", "Initials", "Barcode", "Barcode");

    /** Fields returned by configured-search-result (the display id is not looked at). */
    static final List<String> CONFIGURED_FIELDS = List.of("Dimension", "Dates.Date/Time Created", "Image.Image");

    static final Pattern PATCH_PATH = Pattern.compile("/([^/]+)/Location1/-");
    static final Pattern US_DATE = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})");
    // Milliseconds, so two moves made within one second still sort newest first.
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    static final DateTimeFormatter US_DAY = DateTimeFormatter.ofPattern("M/d/yyyy");

    static JSONObject data;
    static Path dataDir;
    static final Map<String, String> tokens = new HashMap<>(); // access token -> database

    record Val(String display, String uri) {}
    record Cond(boolean not, String field, String op, String value) {}
    record Sort(String field, boolean desc) {}

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java StandInServer <port> <data.json>");
            System.exit(2);
        }
        Path file = Path.of(args[1]).toAbsolutePath();
        data = new JSONObject(Files.readString(file));
        dataDir = file.getParent();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StandInServer::handle);
        server.start(); // default executor: one thread, so the in-memory data needs no locking
        System.out.println("StandInServer listening on http://localhost:" + server.getAddress().getPort());
        System.out.flush();
    }

    // ---------------------------------------------------------------- routing

    static void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, new JSONObject().put("error", "server error: " + e));
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        if ("POST".equals(method) && "PATCH".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
            method = "PATCH";
        }
        String path = ex.getRequestURI().getPath();
        if (path.matches("/[^/_][^/]*/_(oauth|rest)/.*")) {
            path = path.substring(path.indexOf('/', 1)); // the server's path, e.g. /Argus
        }
        if (path.equals("/_oauth/token")) {
            if (!method.equals("POST")) {
                sendJson(ex, 405, new JSONObject().put("error", "use POST"));
            } else {
                token(ex);
            }
            return;
        }
        // /_rest/databases/{db}/...
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim(); // the app's templates URL ends in a space (%20)
        }
        if (parts.length < 4 || !parts[1].equals("_rest") || !parts[2].equals("databases")) {
            notFound(ex, "no such resource");
            return;
        }
        String db = parts[3];
        JSONObject templates = templates(db);
        if (templates == null) {
            notFound(ex, "unknown database " + db);
            return;
        }
        if (!authorized(ex, db)) {
            sendJson(ex, 401, new JSONObject().put("error", "missing or invalid bearer token"));
            return;
        }
        int n = parts.length - 4;
        String a = n > 0 ? parts[4] : "", t = n > 1 ? parts[5] : "", c = n > 2 ? parts[6] : "";
        if (n == 1 && a.equals("templates") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (String name : templates.keySet()) {
                list.put(new JSONObject().put("id", name));
            }
            sendJson(ex, 200, list);
        } else if (n == 2 && a.equals("images") && method.equals("GET")) {
            image(ex, db, t);
        } else if (n == 3 && a.equals("templates") && !templates.has(t)) {
            notFound(ex, "unknown template " + t);
        } else if (n == 3 && a.equals("templates") && method.equals("GET")
                && (c.equals("search-result") || c.equals("configured-search-result"))) {
            search(ex, db, t, c.equals("configured-search-result"));
        } else if (n == 3 && a.equals("templates") && c.equals("records") && method.equals("PATCH")
                && (t.equals("Object") || t.equals("Box"))) {
            patch(ex, db, t);
        } else {
            notFound(ex, "no such resource");
        }
    }

    // ---------------------------------------------------------------- token

    /** Password grant, form-encoded: grant_type=password, username, password, database. */
    static void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.getOrDefault("username", ""), password = form.getOrDefault("password", "");
        String db = form.getOrDefault("database", "");
        if (!"password".equals(form.get("grant_type"))) {
            loginError(ex, "unsupported_grant_type", "Only grant_type=password is supported.");
            return;
        }
        boolean known = false;
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            known |= u.optString("username").equals(user) && u.optString("password").equals(password);
        }
        if (!known) {
            loginError(ex, "invalid_grant", "The user name or password is incorrect.");
            return;
        }
        if (templates(db) == null) {
            loginError(ex, "invalid_database", "Unknown database '" + db + "'.");
            return;
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        tokens.put(access, db);
        sendJson(ex, 200, new JSONObject()
                .put("access_token", access)
                .put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
                .put("token_type", "bearer")
                .put("expires_in", 3600));
    }

    static void loginError(HttpExchange ex, String error, String message) throws IOException {
        sendJson(ex, 400, new JSONObject().put("error", error).put("errormessage", message));
    }

    static boolean authorized(HttpExchange ex, String db) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return false;
        }
        return db.equals(tokens.get(h.substring(7).trim()));
    }

    // ---------------------------------------------------------------- search

    static void search(HttpExchange ex, String db, String t, boolean configured) throws IOException {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        Command cmd;
        try {
            cmd = new Command(q.getOrDefault("command", ""));
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, new JSONObject().put("error", "bad command: " + e.getMessage()));
            return;
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject rec : records(db, t)) {
            if (matches(db, t, rec, cmd.conds)) {
                hits.add(rec);
            }
        }
        Comparator<JSONObject> order = (x, y) -> 0;
        for (Sort s : cmd.sorts) {
            Comparator<JSONObject> by = (x, y) -> compareValues(first(db, t, x, s.field()), first(db, t, y, s.field()));
            order = order.thenComparing(s.desc() ? by.reversed() : by);
        }
        hits.sort(order);

        List<String> fields = configured ? CONFIGURED_FIELDS : splitFields(q.getOrDefault("fields", ""));
        int page = Integer.parseInt(q.getOrDefault("page", "0").trim());
        int size = Integer.parseInt(q.getOrDefault("page-size", String.valueOf(Integer.MAX_VALUE)).trim());
        JSONArray out = new JSONArray();
        long from = (long) page * size;
        for (long i = from; i < hits.size() && i < from + size; i++) {
            out.put(render(db, t, hits.get((int) i), fields));
        }
        sendJson(ex, 200, new JSONObject().put("total", hits.size()).put("records", out));
    }

    static List<String> splitFields(String list) {
        List<String> fields = new ArrayList<>();
        for (String f : list.split(",")) {
            if (!f.isBlank()) {
                fields.add(f.trim());
            }
        }
        return fields;
    }

    static JSONObject render(String db, String t, JSONObject rec, List<String> fields) {
        JSONObject r = new JSONObject().put("_uri", recordUri(db, t, rec.optString("SystemKey")));
        for (String f : fields) {
            List<Val> vals = resolve(db, t, rec, f);
            if (vals.isEmpty()) {
                vals = List.of(new Val("", null));
            }
            JSONArray arr = new JSONArray();
            for (Val v : vals) {
                JSONObject cell = new JSONObject().put("display", v.display());
                if (v.uri() != null) {
                    cell.put("uri", v.uri());
                }
                arr.put(cell);
            }
            r.put(f, arr);
        }
        return r;
    }

    static boolean matches(String db, String t, JSONObject rec, List<Cond> conds) {
        for (Cond c : conds) {
            List<String> values = new ArrayList<>();
            for (Val v : resolve(db, t, rec, c.field())) {
                values.add(v.display());
            }
            if (values.isEmpty()) {
                values.add("");
            }
            boolean hit = false;
            for (String v : values) {
                hit |= switch (c.op()) {
                    case "==" -> v.equals(c.value());
                    case "=" -> v.equalsIgnoreCase(c.value());
                    default -> v.toLowerCase().contains(c.value().toLowerCase()); // the " operator
                };
            }
            if (hit == c.not()) {
                return false;
            }
        }
        return true;
    }

    static String first(String db, String t, JSONObject rec, String field) {
        List<Val> vals = resolve(db, t, rec, field);
        return vals.isEmpty() ? "" : vals.get(0).display();
    }

    static int compareValues(String a, String b) {
        Matcher ma = US_DATE.matcher(a.trim()), mb = US_DATE.matcher(b.trim());
        if (ma.matches() && mb.matches()) {
            return toDate(ma).compareTo(toDate(mb));
        }
        return a.compareToIgnoreCase(b);
    }

    static LocalDate toDate(Matcher m) {
        return LocalDate.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
    }

    /**
     * The values of a field path on a record. "A.B" follows link (or embedded) field A and reads B
     * there; "L@T.P" gives P of the records of template T whose list field L holds this record.
     * A link asked for directly gives the linked record's main id plus its uri; DerivedIma gives
     * the file name plus the image uri.
     */
    static List<Val> resolve(String db, String t, JSONObject rec, String path) {
        List<Val> out = new ArrayList<>();
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        int at = head.indexOf('@');
        if (at >= 0) {
            String list = head.substring(0, at), owner = head.substring(at + 1);
            String key = rec.optString("SystemKey");
            for (JSONObject o : records(db, owner)) {
                if (rest != null && keys(o.opt(list)).contains(key)) {
                    out.addAll(resolve(db, owner, o, rest));
                }
            }
            return out;
        }
        Object raw = rec.opt(head);
        if (raw instanceof JSONObject embedded) {
            if (rest != null) {
                return resolve(db, null, embedded, rest);
            }
            out.add(new Val(mainId(null, embedded), null));
            return out;
        }
        String target = LINKS.get(head);
        if (target != null) {
            for (String key : keys(raw)) {
                JSONObject linked = find(db, target, key);
                if (linked == null) {
                    continue;
                }
                if (rest == null) {
                    out.add(new Val(mainId(target, linked), recordUri(db, target, key)));
                } else {
                    out.addAll(resolve(db, target, linked, rest));
                }
            }
            return out;
        }
        if (rest != null || raw == null || raw == JSONObject.NULL) {
            return out;
        }
        String text = String.valueOf(raw);
        boolean image = head.equals("DerivedIma") && !text.isEmpty();
        out.add(new Val(text, image ? "/databases/" + db + "/images/" + text : null));
        return out;
    }

    static String mainId(String t, JSONObject rec) {
        if (t == null) { // embedded code record: its one field besides SystemKey
            for (String k : rec.keySet()) {
                if (!k.equals("SystemKey")) {
                    return rec.optString(k);
                }
            }
            return rec.optString("SystemKey");
        }
        return rec.optString(MAIN_ID.getOrDefault(t, "SystemKey"));
    }

    /** SystemKeys held by a link value: a string, a list of strings, or nothing. */
    static List<String> keys(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof JSONArray arr) {
            for (Object o : arr) {
                out.add(String.valueOf(o));
            }
        } else if (raw instanceof String s && !s.isEmpty()) {
            out.add(s);
        }
        return out;
    }

    /** Parses "cond AND cond ... sortby F [desc], G [desc]", cond being [not] FIELD op 'value'. */
    static final class Command {
        final List<Cond> conds = new ArrayList<>();
        final List<Sort> sorts = new ArrayList<>();
        private final String s;
        private int i;

        Command(String text) {
            s = text.trim();
            while (true) {
                skipSpace();
                if (i >= s.length()) {
                    break;
                }
                if (word("sortby")) {
                    parseSorts();
                    break;
                }
                boolean not = word("not");
                skipSpace();
                int start = i;
                while (i < s.length() && "=\"' ".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                String field = s.substring(start, i);
                skipSpace();
                String op = s.startsWith("==", i) ? "==" : s.startsWith("=", i) ? "=" : s.startsWith("\"", i) ? "\"" : null;
                if (field.isEmpty() || op == null) {
                    throw new IllegalArgumentException("expected FIELD==, FIELD= or FIELD\" at " + i);
                }
                i += op.length();
                skipSpace();
                conds.add(new Cond(not, field, op, quoted()));
                skipSpace();
                if (i < s.length() && !word("and") && !s.regionMatches(true, i, "sortby", 0, 6)) {
                    throw new IllegalArgumentException("expected AND or sortby at " + i);
                }
            }
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean word(String w) {
            int end = i + w.length();
            if (s.regionMatches(true, i, w, 0, w.length()) && (end == s.length() || Character.isWhitespace(s.charAt(end)))) {
                i = end;
                return true;
            }
            return false;
        }

        /** 'text' with '' standing for one quote. */
        private String quoted() {
            if (i >= s.length() || s.charAt(i) != '\'') {
                throw new IllegalArgumentException("expected a quoted value at " + i);
            }
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '\'') {
                    if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                        b.append('\'');
                        i++;
                    } else {
                        i++;
                        return b.toString();
                    }
                } else {
                    b.append(ch);
                }
            }
            throw new IllegalArgumentException("unterminated quoted value");
        }

        private void parseSorts() {
            for (String part : s.substring(i).split(",")) {
                String[] w = part.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    sorts.add(new Sort(w[0], w.length > 1 && w[1].equalsIgnoreCase("desc")));
                }
            }
            i = s.length();
        }
    }

    // ---------------------------------------------------------------- move (PATCH)

    /**
     * Body: [{"op":"add","path":"/<SystemKey>/Location1/-","value":[{"Record":{...}}]}]. Each
     * Record becomes a new LocationD record appended to the item's Location1 list; the markers
     * set CurLocLink / PerLocLink to it.
     */
    static void patch(HttpExchange ex, String db, String t) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String error = null;
        if (body.isEmpty()) {
            error = "empty body";
        } else {
            try {
                JSONArray ops = new JSONArray(body);
                for (int k = 0; k < ops.length() && error == null; k++) {
                    error = applyAdd(db, t, ops.optJSONObject(k));
                }
            } catch (JSONException e) {
                error = "body is not a JSON array: " + e.getMessage();
            }
        }
        if (error != null) {
            sendJson(ex, 400, new JSONObject().put("error", error));
            return;
        }
        ex.sendResponseHeaders(204, -1);
    }

    /** Applies one "add" operation; returns an error text, or null when it was applied. */
    static String applyAdd(String db, String t, JSONObject op) {
        if (op == null || !"add".equals(op.optString("op"))) {
            return "only \"add\" operations are supported";
        }
        Matcher m = PATCH_PATH.matcher(op.optString("path"));
        if (!m.matches()) {
            return "path must be /<SystemKey>/Location1/-";
        }
        JSONObject item = find(db, t, m.group(1));
        if (item == null) {
            return "no " + t + " record with SystemKey " + m.group(1);
        }
        JSONArray value = op.optJSONArray("value");
        if (value == null || value.isEmpty()) {
            return "missing \"value\"";
        }
        List<JSONObject> entries = new ArrayList<>();
        for (int k = 0; k < value.length(); k++) {
            JSONObject v = value.optJSONObject(k);
            JSONObject r = v == null ? null : v.optJSONObject("Record");
            if (r == null) {
                return "each value needs a \"Record\"";
            }
            if (r.optString("LocationID").isBlank()) {
                return "LocationID is empty";
            }
            if (find(db, "LocType", r.optString("LocationTy")) == null) {
                return "unknown LocType " + r.optString("LocationTy");
            }
            if (find(db, "Staff", r.optString("DoneBy")) == null) {
                return "unknown Staff " + r.optString("DoneBy");
            }
            entries.add(r);
        }
        for (JSONObject r : entries) {
            String key = UUID.randomUUID().toString();
            String now = LocalDateTime.now().format(STAMP);
            JSONObject loc = new JSONObject()
                    .put("SystemKey", key)
                    .put("LocationID", r.optString("LocationID"))
                    .put("LocationTy", r.optString("LocationTy"))
                    .put("DoneBy", r.optString("DoneBy"))
                    .put("LocnDt", r.optString("LocnDt", LocalDate.now().format(US_DAY)))
                    .put("Box", r.optString("Box"))
                    .put("Notes", r.optString("Notes"))
                    .put("DtTmCreated", now)
                    .put("DtTmModifd", now);
            templates(db).getJSONArray("LocationD").put(loc);
            if (!(item.opt("Location1") instanceof JSONArray)) {
                item.put("Location1", new JSONArray());
            }
            item.getJSONArray("Location1").put(key);
            if ("yes".equalsIgnoreCase(r.optString("#CurLocLink_Marker"))) {
                item.put("CurLocLink", key);
            }
            if ("yes".equalsIgnoreCase(r.optString("#PerLocLink_Marker"))) {
                item.put("PerLocLink", key);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- images

    /** Serves a file named by some Image record's DerivedIma, from the data file's folder. */
    static void image(HttpExchange ex, String db, String file) throws IOException {
        boolean known = false;
        for (JSONObject img : records(db, "Image")) {
            known |= img.optString("DerivedIma").equals(file);
        }
        Path p = dataDir.resolve(file);
        if (!known || !Files.isRegularFile(p)) {
            notFound(ex, "no image " + file);
            return;
        }
        byte[] bytes = Files.readAllBytes(p);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---------------------------------------------------------------- data helpers

    static JSONObject templates(String db) {
        JSONObject d = data.getJSONObject("databases").optJSONObject(db);
        return d == null ? null : d.getJSONObject("templates");
    }

    static List<JSONObject> records(String db, String t) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = templates(db).optJSONArray(t);
        for (int k = 0; arr != null && k < arr.length(); k++) {
            out.add(arr.getJSONObject(k));
        }
        return out;
    }

    static JSONObject find(String db, String t, String key) {
        for (JSONObject r : records(db, t)) {
            if (!key.isEmpty() && r.optString("SystemKey").equals(key)) {
                return r;
            }
        }
        return null;
    }

    static String recordUri(String db, String t, String key) {
        return "/databases/" + db + "/templates/" + t + "/records/" + key;
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** Decodes a=b&c=d (form body or raw query string; %XX and + are decoded). */
    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null) {
            return out;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static void notFound(HttpExchange ex, String message) throws IOException {
        sendJson(ex, 404, new JSONObject().put("error", message));
    }

    static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
