/*
 * Stand-in for the company intranet, a WordPress site with the kbs/v1, wp/v2 and gf/v2 REST routes
 * that the app calls. It serves them on 127.0.0.1 from its own data (stubs/wordpress/data, read at
 * start and then kept in memory): sign-in by Google ID token, users and roles, and the routes of
 * the other screens. Routes other than login need the session cookie that login hands out.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=wordpress.IntranetServer [-Dexec.args="PORT"]
 */
package wordpress;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okhttp3.MultipartReader;
import okio.Buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All data lives in memory for the life of the process: seed files are read once and nothing is
 * written back, so sessions, created events, form entries, uploads and device tokens are gone
 * after a restart.
 */
public class IntranetServer {
    /**
     * Login hands out this name with the session key as full_cookie, and sessionUser looks only
     * for a cookie of this name.
     */
    static final String COOKIE_NAME = "wordpress_logged_in_kbs";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One request: its path match, query, body and, past login, the signed-in user. */
    static final class Request {
        String method;
        /**
         * Set by handle to the matched route's Matcher, so handlers read path ids through
         * group(1).
         */
        Matcher path;
        /**
         * Decoded query parameters. A key given without '=' maps to "", and a repeated key keeps
         * its last value.
         */
        Map<String, String> query = new LinkedHashMap<>();
        /**
         * The whole request body, read before routing even for GET, so every handler can use it.
         */
        byte[] body;
        String contentType;
        /** The server's own base URL as the client reached it. */
        String origin;
        /**
         * The user object from users.json tied to the session cookie. It is set only for routes
         * that need a session and is null otherwise.
         */
        JsonObject user;

        /**
         * Parses the body as a JSON object. An empty or non-object body throws, and dispatch turns
         * that into a 400.
         */
        JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A reply: status, content type and body. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /**
         * Serialises any Gson-known value, here a JsonObject or JsonArray, as UTF-8 JSON.
         */
        static Reply json(int status, Object body) {
            return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        /** WordPress's REST error shape. */
        static Reply error(int status, String code, String message) {
            // For example, error(403, "rest_forbidden", m) gives
            // {"code":"rest_forbidden","message":m,"data":{"status":403}} with HTTP status 403.
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            JsonObject data = new JsonObject();
            data.addProperty("status", status);
            error.add("data", data);
            return json(status, error);
        }
    }

    /**
     * A route's handler; it may throw IOException for file reads and multipart parsing.
     */
    interface Handler {
        Reply handle(Request request) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        /**
         * When true, handle resolves the session cookie first and answers 401 without calling the
         * handler.
         */
        final boolean needsSession;
        final Handler handler;

        Route(String method, String path, boolean needsSession, Handler handler) {
            this.method = method;
            // handle uses matches(), so a pattern must cover the whole path:
            // /wp-json/kbs/v1/handbook/12 matches, but the same path with a trailing slash does
            // not.
            this.path = Pattern.compile(path);
            this.needsSession = needsSession;
            this.handler = handler;
        }
    }

    final Path dataDir;
    final JsonArray users;
    final JsonArray posts;
    final JsonArray calendars;
    final JsonArray events;
    /**
     * Not final, because tasksSync swaps in the array the app sends.
     */
    JsonArray tasks;
    final JsonArray handbook;
    final JsonArray forms;
    /**
     * Form submissions in arrival order; an entry's id is its 1-based position at the time it was
     * added.
     */
    final JsonArray entries = new JsonArray();
    /**
     * Files from multipart submissions, keyed by stored name. The upload route looks here before
     * the data folder's uploads directory.
     */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /**
     * Push tokens per lower-cased e-mail; registerDevice keeps each user's list free of
     * duplicates.
     */
    private final Map<String, List<String>> devices = new ConcurrentHashMap<>();
    /**
     * Session key to user object. Sessions never expire, and one user can hold several at once.
     */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;

    /**
     * Reads every seed file once, turning relative days into dates, then binds to the loopback
     * address only and registers the routes. A missing or malformed file throws here, before the
     * server exists. Port 0 lets the system pick a free port, which baseUrl then reports.
     */
    public IntranetServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.users = load("users.json").getAsJsonArray();
        this.posts = load("posts.json").getAsJsonArray();
        // calendar.json is one object holding both the calendar list (name and color) and the seed
        // events.
        JsonObject calendar = load("calendar.json").getAsJsonObject();
        this.calendars = calendar.getAsJsonArray("calendars");
        this.events = new JsonArray();
        for (JsonElement e : calendar.getAsJsonArray("events")) events.add(datedEvent(e.getAsJsonObject()));
        this.handbook = load("handbook.json").getAsJsonArray();
        this.forms = load("forms.json").getAsJsonArray();
        this.tasks = new JsonArray();
        for (JsonElement t : load("tasks.json").getAsJsonArray()) tasks.add(datedTask(t.getAsJsonObject()));
        // A backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context serves every path; dispatch and handle do all the routing.
        server.createContext("/", this::dispatch);

        // Routes are tried in the order added, and the first whose path and method both match
        // wins.
        route("POST", "/wp-json/kbs/v1/login", false, this::login);
        route("GET", "/wp-json/kbs/v1/users", true, this::usersList);
        route("GET", "/wp-json/wp/v2/posts", true, this::postsList);
        // Needs no session, so image URLs work without the cookie. The name pattern allows
        // letters, digits, underscore, dot and hyphen, so it never matches a slash.
        route("GET", "/wp-content/uploads/([\\w.-]+)", false, this::upload);
        route("GET", "/wp-json/kbs/v1/calendar/events", true, this::calendarEvents);
        route("POST", "/wp-json/kbs/v1/calendar/create", true, this::calendarCreate);
        route("POST", "/wp-json/kbs/v1/calendar/update", true, this::calendarUpdate);
        route("POST", "/wp-json/kbs/v1/calendar/delete", true, this::calendarDelete);
        // Answers with whatever tasks holds at that moment, including an array set by tasksSync.
        route("GET", "/wp-json/kbs/v1/tasks", true, r -> Reply.json(200, tasks));
        route("POST", "/wp-json/kbs/v1/tasks/sync", true, this::tasksSync);
        route("GET", "/wp-json/kbs/v1/handbook", true, this::handbookList);
        route("GET", "/wp-json/kbs/v1/handbook/(\\d+)", true, this::handbookPage);
        route("GET", "/wp-json/kbs/v1/lookup-id", true, this::lookupId);
        route("GET", "/wp-json/kbs/v1/forms", true, this::formsList);
        route("GET", "/wp-json/kbs/v1/forms/(\\d+)", true, this::formById);
        route("POST", "/wp-json/gf/v2/forms/(\\d+)/submissions", true, this::submitForm);
        route("GET", "/wp-json/gf/v2/entries", true, this::entriesList);
        route("GET", "/wp-json/gf/v2/entries/(\\d+)", true, this::entryById);
        route("POST", "/wp-json/kbs/v1/device/register", true, this::registerDevice);
    }

    public static void main(String[] args) throws IOException {
        // Defaults are port 8089 and a data folder relative to the working directory. A
        // non-numeric port throws NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/wordpress/data");
        IntranetServer server = new IntranetServer(port, data);
        server.start();
        System.out.println("Intranet stand-in on " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The app's base URL for this server, as RetrofitClient takes it. */
    public String baseUrl() {
        // Reads the bound port, so the URL is right even when the server was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void route(String method, String path, boolean needsSession, Handler handler) {
        routes.add(new Route(method, path, needsSession, handler));
    }

    JsonElement load(String file) throws IOException {
        // The reader is closed either way; Gson's parse errors come out as runtime exceptions from
        // the constructor.
        try (Reader reader = Files.newBufferedReader(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /**
     * Any RuntimeException from routing or a handler, such as a malformed JSON body or a bad
     * number in the path or query, becomes a 400 rest_invalid_request carrying the exception
     * message. An IOException propagates to the HTTP server.
     */
    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = handle(exchange);
        } catch (RuntimeException e) {
            reply = Reply.error(400, "rest_invalid_request", String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.body = exchange.getRequestBody().readAllBytes();
        request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // Built from the Host header, so links in replies (featured images, uploaded files) point
        // at the address the client actually used.
        request.origin = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            // Each pair is split at its first '='. For example, per_page=5&_embed gives per_page →
            // "5" and _embed → "". URLDecoder also turns '+' into a space.
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                request.query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        // Records whether any route's path matched, so that a 405 (wrong method) can be told apart
        // from a 404 (no such path).
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            // A path match with another method keeps looking, since the same path may be routed
            // for several methods.
            if (!route.method.equals(request.method)) continue;
            request.path = m;
            if (route.needsSession) {
                // The handler sees request.user only after a valid cookie. A missing or unknown
                // cookie gives 401 before the handler runs.
                request.user = sessionUser(exchange.getRequestHeaders().getFirst("Cookie"));
                if (request.user == null) return Reply.error(401, "rest_not_logged_in", "Du er ikke logget inn.");
            }
            return route.handler.handle(request);
        }
        return pathKnown ? Reply.error(405, "rest_no_route", "Metoden er ikke tillatt.")
                : Reply.error(404, "rest_no_route", "Fant ingen rute for " + path);
    }

    /**
     * Splits the Cookie header at ';' and uses the first cookie named COOKIE_NAME. For example,
     * "a=1; wordpress_logged_in_kbs=abc" looks up session abc. Returns null when the header, the
     * cookie or the session is absent.
     */
    private JsonObject sessionUser(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String cookie : cookieHeader.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE_NAME)) return sessions.get(pair[1]);
        }
        return null;
    }

    /**
     * Matches the e-mail without regard to case and returns the first hit. Returns null when
     * nothing matches or when email is null.
     */
    JsonObject userByEmail(String email) {
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return u.getAsJsonObject();
        }
        return null;
    }

    /**
     * Trimmed so that an empty last name leaves no trailing space: "Kari" + " " + "" gives "Kari".
     */
    static String displayName(JsonObject user) {
        return (user.get("first_name").getAsString() + " " + user.get("last_name").getAsString()).trim();
    }

    /**
     * Compares with the single role string, ignoring case.
     */
    static boolean hasRole(JsonObject user, String role) {
        return user.get("role").getAsString().equalsIgnoreCase(role);
    }

    /** Signs in by the e-mail in the ID token's payload; the token's signature is not checked here. */
    private Reply login(Request request) {
        String email = null;
        // Needs a JSON object body. A missing or null id_token leaves email null and ends in the
        // 403 below.
        JsonElement token = request.json().get("id_token");
        if (token != null && !token.isJsonNull()) {
            // The payload is the second dot-separated part; the header and signature parts are
            // never read.
            String[] parts = token.getAsString().split("\\.");
            if (parts.length >= 2) {
                try {
                    // Java's URL decoder accepts URL-safe Base64 without padding. Bad Base64,
                    // non-JSON or a payload without email all leave email null.
                    JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                    if (claims.has("email")) email = claims.get("email").getAsString();
                } catch (RuntimeException ignored) {
                    // not a token: refused below
                }
            }
        }
        JsonObject user = email != null ? userByEmail(email) : null;
        if (user == null) {
            JsonObject refused = new JsonObject();
            refused.addProperty("success", false);
            refused.addProperty("message", "Ukjent bruker");
            // Answers with success false and a message, not with the REST error shape used by the
            // other routes.
            return Reply.json(403, refused);
        }
        // A random key of 32 hex characters. Each login adds a new session and leaves the user's
        // older ones in place.
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);

        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        // The app sends this whole name=value back in its Cookie header.
        reply.addProperty("full_cookie", COOKIE_NAME + "=" + session);
        reply.addProperty("role", user.get("role").getAsString());
        reply.addProperty("user_id", user.get("id").getAsInt());
        reply.addProperty("first_name", user.get("first_name").getAsString());
        reply.addProperty("last_name", user.get("last_name").getAsString());
        reply.addProperty("stilling", user.get("stilling").getAsString());
        reply.addProperty("mobiltelefon", user.get("mobiltelefon").getAsString());
        // Passed on as stored; mayWrite checks the same array on calendar writes.
        reply.add("writeable_calendars", user.get("writeable_calendars"));
        return Reply.json(200, reply);
    }

    /**
     * Lists every user with id, display name, e-mail and the roles field as stored. That field is
     * separate from the single role that hasRole reads.
     */
    private Reply usersList(Request request) {
        JsonArray list = new JsonArray();
        for (JsonElement u : users) {
            JsonObject user = u.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("id", user.get("id").getAsInt());
            entry.addProperty("name", displayName(user));
            entry.addProperty("email", user.get("email").getAsString());
            entry.add("roles", user.get("roles"));
            list.add(entry);
        }
        return Reply.json(200, list);
    }

    /** The seed gives days from today (day_offset, due_in_days); the app gets dates. */
    static JsonObject datedEvent(JsonObject seed) {
        if (!seed.has("day_offset")) return seed;
        LocalDate day = LocalDate.now().plusDays(seed.remove("day_offset").getAsInt());
        JsonElement allDay = seed.remove("all_day");
        if (allDay != null && allDay.getAsBoolean()) {
            seed.addProperty("start_date", day.toString());
            seed.addProperty("end_date", day.toString());
        } else {
            seed.addProperty("start_date", day + "T" + seed.remove("start_time").getAsString() + ":00");
            seed.addProperty("end_date", day + "T" + seed.remove("end_time").getAsString() + ":00");
        }
        return seed;
    }

    /**
     * Replaces due_in_days with dueDate in epoch milliseconds, at 16:00 in the server's default
     * zone on that day. For example, 0 means 16:00 today.
     */
    static JsonObject datedTask(JsonObject seed) {
        if (!seed.has("due_in_days")) return seed;
        LocalDateTime due = LocalDate.now().plusDays(seed.remove("due_in_days").getAsInt()).atTime(16, 0);
        seed.addProperty("dueDate", due.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return seed;
    }

    /**
     * Linear search; an unknown id gives null, which postsList turns into an empty author name.
     */
    JsonObject userById(int id) {
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("id").getAsInt() == id) return u.getAsJsonObject();
        }
        return null;
    }

    /** Newest first, per_page of them, with _embedded author, featured media and terms when _embed is asked for. */
    private Reply postsList(Request request) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement p : posts) sorted.add(p.getAsJsonObject());
        // Compares dates as text, so dates in the same ISO form sort by time; comparing b to a
        // puts the newest first.
        sorted.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        // Defaults to 10. A per_page of 0 gives an empty list; a negative one makes subList throw,
        // which becomes a 400.
        int perPage = Integer.parseInt(request.query.getOrDefault("per_page", "10"));
        JsonArray list = new JsonArray();
        for (JsonObject post : sorted.subList(0, Math.min(perPage, sorted.size()))) {
            JsonObject out = new JsonObject();
            out.addProperty("id", post.get("id").getAsInt());
            out.addProperty("date", post.get("date").getAsString());
            // WordPress wraps these three fields as {"rendered": ...}.
            for (String field : new String[]{"title", "excerpt", "content"}) {
                JsonObject rendered = new JsonObject();
                rendered.addProperty("rendered", post.get(field).getAsString());
                out.add(field, rendered);
            }
            out.addProperty("author", post.get("author").getAsInt());
            // Only the presence of _embed counts; its value is ignored.
            if (request.query.containsKey("_embed")) {
                JsonObject embedded = new JsonObject();
                JsonObject author = new JsonObject();
                JsonObject user = userById(post.get("author").getAsInt());
                author.addProperty("name", user != null ? displayName(user) : "");
                JsonArray authors = new JsonArray();
                authors.add(author);
                embedded.add("author", authors);
                if (post.has("featured_image") && !post.get("featured_image").isJsonNull()) {
                    JsonObject media = new JsonObject();
                    // An absolute URL built from the request's Host and served by the upload
                    // route.
                    media.addProperty("source_url", request.origin + "wp-content/uploads/" + post.get("featured_image").getAsString());
                    JsonArray mediaList = new JsonArray();
                    mediaList.add(media);
                    embedded.add("wp:featuredmedia", mediaList);
                }
                JsonArray categories = new JsonArray();
                for (JsonElement c : post.getAsJsonArray("categories")) {
                    JsonObject term = new JsonObject();
                    term.addProperty("name", c.getAsString());
                    categories.add(term);
                }
                // wp:term holds one list per taxonomy: first the post's categories, then an empty
                // tag list.
                JsonArray terms = new JsonArray();
                terms.add(categories);
                terms.add(new JsonArray());
                embedded.add("wp:term", terms);
                out.add("_embedded", embedded);
            }
            list.add(out);
        }
        return Reply.json(200, list);
    }

    /**
     * A submitted file wins over a seed file of the same name. Submitted files go out as
     * octet-stream; seed files always go out as image/png.
     */
    private Reply upload(Request request) throws IOException {
        byte[] submitted = uploads.get(request.path.group(1));
        if (submitted != null) return new Reply(200, "application/octet-stream", submitted);
        Path file = dataDir.resolve("uploads").resolve(request.path.group(1));
        if (!Files.isRegularFile(file)) return Reply.error(404, "rest_no_route", "Fant ikke filen.");
        return new Reply(200, "image/png", Files.readAllBytes(file));
    }

    /**
     * Returns null when no calendar has exactly this name (case included); create and update use
     * that to reject unknown calendars.
     */
    String calendarColor(String calendarName) {
        for (JsonElement c : calendars) {
            if (c.getAsJsonObject().get("name").getAsString().equals(calendarName)) return c.getAsJsonObject().get("color").getAsString();
        }
        return null;
    }

    /** An event tagged #deltakere: is seen only by those it names and by whoever made it. */
    static boolean visibleTo(JsonObject event, JsonObject user) {
        Matcher m = Pattern.compile("#deltakere:(\\S+)").matcher(event.get("description").getAsString());
        if (!m.find()) return true;
        String email = user.get("email").getAsString();
        if (event.has("created_by") && event.get("created_by").getAsString().equalsIgnoreCase(email)) return true;
        for (String participant : m.group(1).split(",")) {
            if (participant.trim().equalsIgnoreCase(email)) return true;
        }
        return false;
    }

    private Reply calendarEvents(Request request) {
        List<JsonObject> visible = new ArrayList<>();
        for (JsonElement e : events) {
            if (visibleTo(e.getAsJsonObject(), request.user)) visible.add(e.getAsJsonObject());
        }
        // Sorted by start_date as text, so an all-day date, which has no time part, comes before
        // timed events of the same day.
        visible.sort((a, b) -> a.get("start_date").getAsString().compareTo(b.get("start_date").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject event : visible) {
            // A copy, so removing created_by and adding the color leave the stored event
            // unchanged. The color is null for an unknown calendar.
            JsonObject out = event.deepCopy();
            out.remove("created_by");
            out.addProperty("calendar_color", calendarColor(event.get("calendar_name").getAsString()));
            list.add(out);
        }
        return Reply.json(200, list);
    }

    private Reply handbookList(Request request) {
        JsonArray list = new JsonArray();
        for (JsonElement e : handbook) {
            JsonObject item = new JsonObject();
            // The list carries only these four fields; a page's content comes from handbookPage.
            for (String field : new String[]{"id", "title", "description", "icon_type"}) item.add(field, e.getAsJsonObject().get(field));
            list.add(item);
        }
        return Reply.json(200, list);
    }

    private Reply handbookPage(Request request) {
        // The pattern allows only digits, but a number too large for int throws and gives a 400.
        int id = Integer.parseInt(request.path.group(1));
        for (JsonElement e : handbook) {
            JsonObject page = e.getAsJsonObject();
            if (page.get("id").getAsInt() != id) continue;
            JsonObject reply = new JsonObject();
            reply.add("title", page.get("title"));
            reply.add("content", page.get("content"));
            return Reply.json(200, reply);
        }
        return Reply.error(404, "rest_post_invalid_id", "Fant ikke siden.");
    }

    /** The page whose address is the given URL's path, or 0. */
    private Reply lookupId(Request request) {
        String wanted = pagePath(request.query.getOrDefault("url", ""));
        int id = 0;
        for (JsonElement e : handbook) {
            JsonObject page = e.getAsJsonObject();
            if (pagePath(page.get("link").getAsString()).equals(wanted)) id = page.get("id").getAsInt();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        return Reply.json(200, reply);
    }

    static String pagePath(String url) {
        // Strips the scheme and host, then everything from the first '?' or '#', and adds a
        // trailing slash if missing. An empty string gives "/".
        String path = url.replaceFirst("^https?://[^/]+", "").replaceFirst("[?#].*$", "");
        return path.endsWith("/") ? path : path + "/";
    }

    /** Administrators write to every calendar, others to their writeable ones. */
    static boolean mayWrite(JsonObject user, String calendarName) {
        // Calendar names must match exactly, case included.
        if (hasRole(user, "administrator")) return true;
        for (JsonElement c : user.getAsJsonArray("writeable_calendars")) {
            if (c.getAsString().equals(calendarName)) return true;
        }
        return false;
    }

    JsonObject eventById(String id) {
        for (JsonElement e : events) {
            // Ids are compared as strings, so seeded ids and the "ev…" ids from create both match.
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * The shared reply of create, update and delete.
     */
    static Reply success(String id) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("id", id);
        return Reply.json(200, reply);
    }

    /** The fields of CreateEventRequest that an event keeps. */
    static void copyEventFields(JsonObject body, JsonObject event) {
        // Missing or null fields are stored as "", so an update clears any field the body leaves
        // out.
        for (String field : new String[]{"title", "description", "location", "start_date", "end_date", "calendar_name", "recurrence"}) {
            JsonElement value = body.get(field);
            event.addProperty(field, value == null || value.isJsonNull() ? "" : value.getAsString());
        }
        // reminders is kept only when it is an array; anything else becomes an empty array.
        event.add("reminders", body.has("reminders") && body.get("reminders").isJsonArray() ? body.get("reminders") : new JsonArray());
    }

    private Reply calendarCreate(Request request) {
        JsonObject body = request.json();
        String calendarName = body.has("calendar_name") ? body.get("calendar_name").getAsString() : "";
        // Checks run in this order: known calendar (400), write right (403), title and start_date
        // present (400). The event is stored only after all three pass.
        if (calendarColor(calendarName) == null) return Reply.error(400, "rest_invalid_param", "Ukjent kalender.");
        if (!mayWrite(request.user, calendarName)) return Reply.error(403, "rest_forbidden", "Du kan ikke skrive til denne kalenderen.");
        if (!body.has("title") || body.get("title").getAsString().isEmpty() || !body.has("start_date")) {
            return Reply.error(400, "rest_missing_callback_param", "Tittel og start mangler.");
        }
        JsonObject event = new JsonObject();
        // "ev" followed by the first 8 hex characters of a random UUID.
        String id = "ev" + UUID.randomUUID().toString().substring(0, 8);
        event.addProperty("id", id);
        copyEventFields(body, event);
        // Lets visibleTo show a #deltakere event to its maker; calendarEvents strips this field
        // from replies.
        event.addProperty("created_by", request.user.get("email").getAsString());
        events.add(event);
        return success(id);
    }

    private Reply calendarUpdate(Request request) {
        JsonObject body = request.json();
        JsonObject event = body.has("id") && !body.get("id").isJsonNull() ? eventById(body.get("id").getAsString()) : null;
        if (event == null) return Reply.error(404, "rest_event_invalid_id", "Fant ikke hendelsen.");
        String calendarName = body.has("calendar_name") ? body.get("calendar_name").getAsString() : "";
        if (calendarColor(calendarName) == null) return Reply.error(400, "rest_invalid_param", "Ukjent kalender.");
        // Both the event's current calendar and the target calendar must be writable, so moving an
        // event needs rights on both.
        if (!mayWrite(request.user, event.get("calendar_name").getAsString()) || !mayWrite(request.user, calendarName)) {
            return Reply.error(403, "rest_forbidden", "Du kan ikke endre denne hendelsen.");
        }
        // Changes the stored object in place; its id and created_by are kept.
        copyEventFields(body, event);
        return success(event.get("id").getAsString());
    }

    private Reply calendarDelete(Request request) {
        JsonObject body = request.json();
        JsonObject event = body.has("id") && !body.get("id").isJsonNull() ? eventById(body.get("id").getAsString()) : null;
        if (event == null) return Reply.error(404, "rest_event_invalid_id", "Fant ikke hendelsen.");
        if (!mayWrite(request.user, event.get("calendar_name").getAsString())) {
            return Reply.error(403, "rest_forbidden", "Du kan ikke slette denne hendelsen.");
        }
        // JsonArray removes the first element equal to this one, which is the object eventById
        // found.
        events.remove(event);
        return success(event.get("id").getAsString());
    }

    /** The app sends its whole task list; it replaces the stored one. */
    private Reply tasksSync(Request request) {
        // Parses the raw body here because it is a JSON array, which request.json() would reject.
        JsonElement body = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8));
        if (!body.isJsonArray()) return Reply.error(400, "rest_invalid_param", "Forventet en liste med oppgaver.");
        // No merge: the array sent becomes the list that GET tasks serves.
        tasks = body.getAsJsonArray();
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("count", tasks.size());
        return Reply.json(200, reply);
    }

    JsonObject formById(int id) {
        for (JsonElement f : forms) {
            if (f.getAsJsonObject().get("id").getAsInt() == id) return f.getAsJsonObject();
        }
        return null;
    }

    private Reply formsList(Request request) {
        JsonArray list = new JsonArray();
        for (JsonElement f : forms) {
            JsonObject summary = new JsonObject();
            for (String field : new String[]{"id", "title", "description", "is_active"}) summary.add(field, f.getAsJsonObject().get(field));
            list.add(summary);
        }
        return Reply.json(200, list);
    }

    private Reply formById(Request request) {
        JsonObject form = formById(Integer.parseInt(request.path.group(1)));
        return form != null ? Reply.json(200, form) : Reply.error(404, "not_found", "Fant ikke skjemaet.");
    }

    /**
     * Gravity Forms' submission: input_N values as JSON or as multipart with files. Required fields
     * that conditional logic leaves shown must have a value; the entry is stored with its creator.
     */
    private Reply submitForm(Request request) throws IOException {
        JsonObject form = formById(Integer.parseInt(request.path.group(1)));
        if (form == null) return Reply.error(404, "not_found", "Fant ikke skjemaet.");
        // Fixed before parsing so that stored file names can carry it. It is the entry count plus
        // one, so the third stored entry gets 3; a rejected submission does not use up a number.
        String entryId = String.valueOf(entries.size() + 1);
        Map<String, String> values = new LinkedHashMap<>();
        if (request.contentType != null && request.contentType.startsWith("multipart/")) {
            // Takes everything after "boundary=" and drops quotes. For example,
            // multipart/form-data; boundary="xyz" gives xyz.
            String boundary = request.contentType.replaceFirst(".*boundary=", "").replace("\"", "");
            try (MultipartReader reader = new MultipartReader(new Buffer().write(request.body), boundary)) {
                for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                    String disposition = part.headers().get("Content-Disposition");
                    Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(disposition);
                    Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
                    // Parts without a name are skipped. A part with a filename is treated as a
                    // file even when that filename is empty.
                    if (!name.find()) continue;
                    byte[] content = part.body().readByteArray();
                    if (file.find()) {
                        // Characters other than letters, digits, '_', '.' and '-' become '_', so
                        // the name fits the upload route's pattern. For example, "my photo.jpg" in
                        // entry 3 is stored as gf-3-my_photo.jpg.
                        String stored = "gf-" + entryId + "-" + file.group(1).replaceAll("[^\\w.-]", "_");
                        uploads.put(stored, content);
                        // The value stored for the field is a full URL that the upload route
                        // serves.
                        values.put(name.group(1), request.origin + "wp-content/uploads/" + stored);
                    } else {
                        values.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
        } else {
            // A JSON body must be a flat object of primitive values. An array, object or null
            // value throws and gives a 400.
            for (Map.Entry<String, JsonElement> e : request.json().entrySet()) values.put(e.getKey(), e.getValue().getAsString());
        }

        JsonObject messages = new JsonObject();
        for (JsonElement f : form.getAsJsonArray("fields")) {
            JsonObject field = f.getAsJsonObject();
            // Only required fields that the conditional logic leaves shown are checked; hidden or
            // optional fields never cause a rejection.
            if (!field.has("isRequired") || !field.get("isRequired").getAsBoolean() || !shown(field, values)) continue;
            // A field counts as answered when input_<id>, or input_<id> of any entry in its inputs
            // array, is non-empty.
            boolean answered = !values.getOrDefault("input_" + field.get("id").getAsString(), "").isEmpty();
            if (field.has("inputs") && field.get("inputs").isJsonArray()) {
                for (JsonElement input : field.getAsJsonArray("inputs")) {
                    answered |= !values.getOrDefault("input_" + input.getAsJsonObject().get("id").getAsString(), "").isEmpty();
                }
            }
            if (!answered) messages.addProperty(field.get("id").getAsString(), "Dette feltet er påkrevd.");
        }
        JsonObject reply = new JsonObject();
        // On failure nothing is added to entries, although files from a multipart body are already
        // in uploads.
        if (messages.size() > 0) {
            reply.addProperty("is_valid", false);
            reply.add("validation_messages", messages);
            return Reply.json(400, reply);
        }

        JsonObject entry = new JsonObject();
        entry.addProperty("id", entryId);
        entry.addProperty("form_id", form.get("id").getAsString());
        // The creator's user id as a string; entriesList and entryById compare it with the
        // caller's id.
        entry.addProperty("created_by", request.user.get("id").getAsString());
        // Local time with nanoseconds dropped and a space in place of the 'T' between date and
        // time.
        entry.addProperty("date_created", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        for (Map.Entry<String, String> v : values.entrySet()) {
            // The "input_" prefix is dropped, so input_5 is stored under key "5"; other names keep
            // their key as sent.
            entry.addProperty(v.getKey().startsWith("input_") ? v.getKey().substring(6) : v.getKey(), v.getValue());
        }
        entries.add(entry);
        reply.addProperty("is_valid", true);
        reply.addProperty("entry_id", Integer.parseInt(entryId));
        reply.addProperty("confirmation_message", "Takk, skjemaet er sendt.");
        return Reply.json(200, reply);
    }

    /** Whether the field's conditional logic, read against the submitted values, leaves it shown. */
    static boolean shown(JsonObject field, Map<String, String> values) {
        // With logicType "all", every rule must pass (starting from true); otherwise any one rule
        // is enough (starting from false). A rule compares input_<fieldId>, or "" when absent,
        // ignoring case, and an unknown operator never passes. The result is matched for
        // actionType show and its opposite otherwise. For example, "show if 4 is Ja" hides the
        // field while input_4 is "Nei".
        JsonElement logic = field.get("conditionalLogic");
        if (logic == null || !logic.isJsonObject()) return true;
        JsonObject cl = logic.getAsJsonObject();
        boolean all = "all".equalsIgnoreCase(cl.get("logicType").getAsString());
        boolean matched = all;
        for (JsonElement r : cl.getAsJsonArray("rules")) {
            JsonObject rule = r.getAsJsonObject();
            String value = values.getOrDefault("input_" + rule.get("fieldId").getAsString(), "");
            String wanted = rule.get("value").getAsString();
            boolean pass;
            switch (rule.get("operator").getAsString().toLowerCase()) {
                case "is": pass = value.equalsIgnoreCase(wanted); break;
                case "isnot": pass = !value.equalsIgnoreCase(wanted); break;
                case "contains": pass = value.toLowerCase().contains(wanted.toLowerCase()); break;
                default: pass = false;
            }
            matched = all ? matched && pass : matched || pass;
        }
        return "show".equalsIgnoreCase(cl.get("actionType").getAsString()) == matched;
    }

    /** Entries of the form_ids, filtered by the search's field_filters; others than administrators see only their own. */
    private Reply entriesList(Request request) {
        // An empty or absent form_ids keeps entries of every form; otherwise the whole value is
        // compared as one id string.
        String formId = request.query.getOrDefault("form_ids", "");
        JsonArray filters = new JsonArray();
        String search = request.query.get("search");
        if (search != null && !search.isEmpty()) {
            // search must be a JSON object, and only its field_filters are used. Each filter's
            // value must equal the entry's stored value under that key exactly; a missing key
            // drops the entry.
            JsonObject parsed = JsonParser.parseString(search).getAsJsonObject();
            if (parsed.has("field_filters")) filters = parsed.getAsJsonArray("field_filters");
        }
        boolean admin = hasRole(request.user, "administrator");
        JsonArray list = new JsonArray();
        // Walks from the end, so the newest entries come first.
        for (int i = entries.size() - 1; i >= 0; i--) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            boolean keep = formId.isEmpty() || entry.get("form_id").getAsString().equals(formId);
            // Users other than administrators keep only entries whose created_by is their own id.
            keep &= admin || entry.get("created_by").getAsString().equals(request.user.get("id").getAsString());
            for (JsonElement f : filters) {
                JsonObject filter = f.getAsJsonObject();
                JsonElement value = entry.get(filter.get("key").getAsString());
                keep &= value != null && value.getAsString().equals(filter.get("value").getAsString());
            }
            if (keep) list.add(entry);
        }
        JsonObject reply = new JsonObject();
        // The count of entries returned after filtering; there is no paging.
        reply.addProperty("total_count", list.size());
        reply.add("entries", list);
        return Reply.json(200, reply);
    }

    private Reply entryById(Request request) {
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject();
            if (!entry.get("id").getAsString().equals(request.path.group(1))) continue;
            // Someone else's entry gives the same 404 as an id that does not exist.
            if (!hasRole(request.user, "administrator") && !entry.get("created_by").getAsString().equals(request.user.get("id").getAsString())) break;
            return Reply.json(200, entry);
        }
        return Reply.error(404, "gf_entry_not_found", "Fant ikke innsendingen.");
    }

    /** The push tokens registered for the user with this e-mail. */
    public List<String> registeredTokens(String email) {
        // The e-mail is lower-cased to match how registerDevice stores it. An unknown user gets a
        // new empty list, which is not stored.
        return devices.getOrDefault(email.toLowerCase(), new ArrayList<>());
    }

    private Reply registerDevice(Request request) {
        JsonObject body = request.json();
        // A present but null or non-string fcm_token throws and also ends as a 400.
        if (!body.has("fcm_token") || body.get("fcm_token").getAsString().isEmpty()) {
            return Reply.error(400, "rest_missing_callback_param", "fcm_token mangler.");
        }
        // Each list is per lower-cased e-mail, and a token already on it is not added twice. The
        // same token can still be listed under another user.
        List<String> tokens = devices.computeIfAbsent(request.user.get("email").getAsString().toLowerCase(), k -> new ArrayList<>());
        String token = body.get("fcm_token").getAsString();
        if (!tokens.contains(token)) tokens.add(token);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        return Reply.json(200, reply);
    }
}
