// Stands in for the media service ("HAL over HTTP" API) — a test/dev stand-in, not the real service.
package halstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static halstub.Json.obj;

/**
 * HTTP stand-in for the HBX/XRTV media service. Binds 127.0.0.1 only; every answer is computed from
 * the data file, the request and the state kept in {@link Store}.
 */
public final class HalServer {
    private static final Pattern API_KEY = Pattern.compile("apikey=\"([^\"]*)\"");
    private static final long SESSION_LENGTH = 30 * Store.MIN;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Render render;
    private final String base, api;
    private final List<String> log = new ArrayList<>();
    private final Map<String, String> bodies = new HashMap<>();
    private final List<String[]> allBodies = new ArrayList<>();
    /** How far the service's clock runs ahead of the real one (test hook {@link #advanceClock}). */
    private volatile long clockOffset;
    private java.util.function.Predicate<String> failNext;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/halserver/data.json");
        HalServer s = start(port, data);
        System.out.println("HAL stand-in listening: API root " + s.baseUrl() + Rels.API_PATH + " (data " + data + ")");
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static HalServer start(int port, Path dataFile) throws IOException {
        return new HalServer(port, dataFile);
    }

    private HalServer(int port, Path dataFile) throws IOException {
        store = new Store(dataFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        api = base + Rels.API_PATH;
        render = new Render(store, base);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "halstub-worker");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return base; }

    public String apiUrl() { return api; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Test hook: the next purchase of this title ("vd-3", its href) or product ("pd-1") answers paid. */
    public void markPurchasePaid(String vodIdOrProductId) {
        String id = vodIdOrProductId.substring(vodIdOrProductId.lastIndexOf('/') + 1);
        if (id.matches("\\d+")) id = "vd-" + id;
        synchronized (store) {
            store.paid.add(id);
        }
    }

    /** Test hook: the next request whose "METHOD /path body" [request] accepts answers 503. */
    public void failNext(java.util.function.Predicate<String> request) {
        synchronized (log) {
            failNext = request;
        }
    }

    /** "METHOD /path" lines (no query string) in arrival order. */
    public List<String> requestLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The last non-empty request body sent to this path (e.g. "/api/media/query"), or null. */
    public String lastBody(String path) {
        synchronized (log) {
            return bodies.get(path);
        }
    }

    /** Every non-empty request body sent to this path, in arrival order (screens run side by side). */
    public List<String> bodies(String path) {
        synchronized (log) {
            List<String> l = new ArrayList<>();
            for (String[] b : allBodies) if (b[0].equals(path)) l.add(b[1]);
            return l;
        }
    }

    /** Pushes to devices in arrival order, each "<media term> <device id>" (e.g. "vd-1 dv-1"). */
    public List<String> pushes() {
        synchronized (store) {
            return new ArrayList<>(store.pushes);
        }
    }

    /** Test hook: time passes for the service, e.g. a playback session runs out, without waiting. */
    public void advanceClock(long ms) {
        clockOffset += ms;
    }

    public void clearRequestLog() {
        synchronized (log) {
            log.clear();
            bodies.clear();
            allBodies.clear();
        }
    }

    // ---------------------------------------------------------------- plumbing

    private static final class Req {
        String method, path, body;
        Map<String, String> params = new LinkedHashMap<>();
        HttpExchange ex;
        Render.Ctx ctx;
        String[] seg;

        Map<String, Object> json() { return Json.parseObject(body); }
    }

    private static final class Resp {
        int status;
        byte[] body;
        String type = "application/hal+json; charset=UTF-8";
        Map<String, String> headers = new LinkedHashMap<>();

        Resp header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    static Resp hal(int status, Object body) {
        Resp r = new Resp();
        r.status = status;
        r.body = Json.write(body).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Resp error(int status, String message) {
        return hal(status, obj("message", message, "logref", "halstub-" + status));
    }

    static Resp noContent() {
        Resp r = new Resp();
        r.status = 204;
        return r;
    }

    private void handle(HttpExchange ex) {
        Resp resp;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null && r.method.equals("POST")) r.method = override.toUpperCase(Locale.ROOT);
            r.path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String kv : rawQuery.split("&")) {
                    if (kv.isEmpty()) continue;
                    int eq = kv.indexOf('=');
                    r.params.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
                }
            }
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean fail;
            synchronized (log) {
                fail = failNext != null && failNext.test(r.method + " " + r.path + " " + r.body);
                if (fail) failNext = null;
                log.add(r.method + " " + r.path);
                if (!r.body.isBlank()) {
                    bodies.put(r.path, r.body);
                    allBodies.add(new String[] {r.path, r.body});
                }
            }
            if (fail) resp = error(503, "The service is not available");
            else synchronized (store) {
                resp = route(r);
            }
        } catch (RuntimeException | IOException e) {
            resp = error(e instanceof IllegalArgumentException ? 400 : 500, "Stand-in server error: " + e);
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (resp.body == null) {
                ex.sendResponseHeaders(resp.status, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", resp.type);
                ex.sendResponseHeaders(resp.status, resp.body.length);
                out.write(resp.body);
            }
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private Render.Ctx auth(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        Matcher m = API_KEY.matcher(h);
        Store.Token t = store.token(m.find() ? m.group(1) : null);
        if (t == null || !store.users.containsKey(t.user)) return null;
        Render.Ctx c = new Render.Ctx();
        c.token = t;
        c.user = store.users.get(t.user);
        c.elevated = t.elevated;
        c.now = System.currentTimeMillis() + clockOffset;
        String al = r.ex.getRequestHeaders().getFirst("Accept-Language");
        String lang = al == null || al.length() < 2 ? c.user.lang : al.substring(0, 2).toLowerCase(Locale.ROOT);
        c.lang = store.translations.containsKey(lang) ? lang : c.user.lang;
        return c;
    }

    // ---------------------------------------------------------------- routing

    private Resp route(Req r) {
        String p = r.path;
        if (p.equals(Rels.TRANSLATIONS_PATH)) return translations(r);
        if (p.startsWith("/img/")) return image(p);
        if (p.startsWith("/streams/")) return stream(p.split("/"));
        if (p.equals(Rels.API_PATH) || p.equals(Rels.API_PATH + "/")) {
            return r.method.equals("GET") ? hal(200, root()) : error(405, "Method not allowed");
        }
        if (!p.startsWith(Rels.API_PATH + "/")) return error(404, "Not found: " + p);
        r.seg = p.substring(Rels.API_PATH.length() + 1).split("/");
        if (r.seg[0].equals("auth")) return r.method.equals("POST") ? login(r) : error(405, "Method not allowed");
        r.ctx = auth(r);
        if (r.ctx == null) return error(401, "Authentication required: send a valid HBX-TOKEN");
        if (!r.ctx.user.service && !r.seg[0].equals("me")) return error(403, "The HBX service is not included in your subscription");
        String s1 = r.seg.length > 1 ? r.seg[1] : null;
        if (r.seg[0].startsWith("media-") && r.seg.length == 5 && r.seg[2].equals("devices") && r.seg[4].equals("push-intent")) {
            return pushIntent(r);
        }
        switch (r.seg[0]) {
            case "me": return get(r, () -> me(r.ctx));
            case "menu": return get(r, () -> menu(r, Rels.MENU_NODE, s1));
            case "menus": return get(r, () -> menu(r, Rels.MENU, s1));
            case "media": return media(r, s1);
            case "media-channels": return channel(r);
            case "media-programs": return programme(r);
            case "media-recordings": return recording(r);
            case "media-vods": return vod(r);
            case "media-categories": {
                Store.Category c = store.categories.get(id(s1, "ct"));
                return c == null ? error(404, "No such category") : get(r, () -> render.category(c));
            }
            case "media-providers": return provider(r);
            case "products": {
                Store.Product pd = store.products.get(id(s1, "pd"));
                return pd == null ? error(404, "No such product") : get(r, () -> render.product(pd));
            }
            case "record-locations": return get(r, () -> obj("name", "network", "title", "Network recorder",
                    "_links", obj("self", Hal.linkMap(render.recordLocation(), "network", "network", null))));
            case "sessions": return sessions(r);
            case "subscriptions": return subscriptions(r);
            case "devices": return devices(r);
            case "provisionings": return provisionings(r);
            case "xrtv": return voice(r);
            default: return error(404, "Not found: " + p);
        }
    }

    private interface Body { Object get(); }

    private static Resp get(Req r, Body b) {
        if (!r.method.equals("GET")) return error(405, "Method not allowed");
        Object o = b.get();
        return o == null ? error(404, "Not found: " + r.path) : hal(200, o);
    }

    private static int id(String seg, String prefix) {
        if (seg == null) return -1;
        Matcher m = Pattern.compile("^" + prefix + "-(\\d+)").matcher(seg);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private String last(Req r) { return r.seg[r.seg.length - 1]; }

    // ---------------------------------------------------------------- root, login, me, translations

    private Hal root() {
        return Hal.of().prop("name", "HBX media service (stand-in)").prop("realm", store.realm)
                .self(api, Rels.P_ROOT, "root", "API root")
                .link(Rels.AUTH_CLIENT, api + "/auth/client")
                .link(Rels.ME, api + "/me").link(Rels.MEDIA, api + "/media")
                .link(Rels.DEVICE, api + "/devices/current").link(Rels.DEVICES, api + "/devices")
                .link(Rels.MENU, api + "/menu").link(Rels.MENUS, api + "/menus")
                .link(Rels.SESSIONS, api + "/sessions").link(Rels.SUBSCRIPTIONS, api + "/subscriptions")
                .link(Rels.PROVISIONINGS, api + "/provisionings")
                .link(Rels.QUERY, api + Rels.QUERY_PATH).link(Rels.QUERY_FORM, api + Rels.QUERY_PATH)
                .embed(Rels.AUTH_CLIENT_FORM, Render.form("POST", api + "/auth/client", Rels.T_JSON, obj("action", "update"),
                        obj("username", obj("type", "string"), "password", obj("type", "string"),
                                "device_type", obj("type", "string"), "device_serial", obj("type", "string"),
                                "device_model", obj("type", "string"), "mac", obj("type", "string"))));
    }

    private Resp login(Req r) {
        Map<String, Object> b = r.json();
        Store.User u = store.users.get(Json.str(b, "username", ""));
        if (u == null || !u.password.equals(Json.str(b, "password", null))) {
            return error(401, "Invalid username or password");
        }
        String serial = Json.str(b, "device_serial", "").isBlank() ? "serial-" + u.username : Json.str(b, "device_serial", "");
        String type = Json.str(b, "device_type", "android"), model = Json.str(b, "device_model", "");
        Store.Device d = store.deviceBySerial(u.username, serial);
        if (d == null) {
            d = store.newDevice(u.username, serial);
            d.firmware = store.initialFirmware;
            boolean tv = type.toLowerCase(Locale.ROOT).matches(".*(tv|stb|box).*");
            d.profile = tv ? Rels.P_DEVICE_TV : Rels.P_DEVICE_MOBILE;
            String[] parts = model.split(";");
            String shortModel = parts.length > 1 ? parts[1].trim() : model.trim();
            d.name = (tv ? "tv-" : "android-") + serial.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
            d.title = (tv ? "TV " : "Phone ") + (shortModel.isEmpty() ? serial : shortModel);
        }
        d.model = model;
        d.type = type;
        d.mac = Json.str(b, "mac", "");
        Store.Token t = store.issue(u.username, d.id, false);
        List<String> authorities = new ArrayList<>();
        if (u.service) authorities.add(store.grant);
        authorities.add("(UserAccess for " + u.username + ")");
        return hal(200, obj("access_token", t.token, "token_type", "HBX-TOKEN", "realm", store.realm,
                "username", u.username, "authorities", authorities, "expires_in", String.valueOf(30 * 24 * 3600),
                "_links", obj("self", Hal.linkMap(api + "/auth/client", null, null, null),
                        Rels.DEVICE, Hal.linkMap(render.dv(d), d.name, d.title, d.profile))));
    }

    private Hal me(Render.Ctx c) {
        Store.User u = c.user;
        return Hal.of().self(api + "/me", Rels.P_USER, u.username, u.name)
                .prop("username", u.username).prop("name", u.name).prop("email", u.email)
                .prop("profileLanguage", u.lang).prop("languages", u.languages)
                .prop("service", u.service ? "active" : "none")
                .link(Rels.DEVICE, api + "/devices/current").link(Rels.DEVICES, api + "/devices");
    }

    private Resp translations(Req r) {
        if (!r.method.equals("GET")) return error(405, "Method not allowed");
        String lang = r.params.getOrDefault("lang", "en");
        Object t = store.translations.containsKey(lang) ? store.translations.get(lang) : store.translations.get("en");
        Resp resp = hal(200, t == null ? obj() : t);
        resp.type = "application/json; charset=UTF-8";
        return resp;
    }

    private Resp image(String p) {
        String[] s = p.split("/");
        if (s.length != 4 || !s[3].endsWith(".png")) return error(404, "No such image");
        String kind = s[2];
        int w = 96, h = 96;
        switch (kind) {
            case "logo": w = h = 64; break;
            case "logo-large": w = h = 256; break;
            case "poster": w = 120; h = 180; break;
            case "backdrop": w = 320; h = 180; break;
            default: break;
        }
        Resp r = new Resp();
        r.status = 200;
        r.type = "image/png";
        r.body = Png.placeholder(s[3], w, h);
        return r;
    }

    /** /streams/<media>/<playlist>.m3u8: the playlists {@link Render#playlist} builds from the media's data. */
    private Resp stream(String[] s) {
        String playlist = s.length == 4 && s[3].endsWith(".m3u8") ? render.playlist(s[2], s[3]) : null;
        if (playlist == null) return error(404, "No such stream");
        Resp r = new Resp();
        r.status = 200;
        r.type = "application/vnd.apple.mpegurl";
        r.body = playlist.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    // ---------------------------------------------------------------- menu

    private Object menu(Req r, String rel, String only) {
        Hal list = Hal.of().self(api + "/" + r.seg[0], Rels.P_ROOT, r.seg[0], "Menu");
        for (Object o : store.menu) {
            Map<String, Object> m = Json.map(o);
            Hal node = menuNode(m, r.ctx.lang);
            if (only != null && Json.str(m, "name", "").equals(only)) return node;
            list.embed(rel, node);
        }
        return only == null ? list : null;
    }

    private static Map<String, Object> strings(Object settings) {
        Map<String, Object> out = new LinkedHashMap<>();
        Json.map(settings).forEach((k, v) -> out.put(k, String.valueOf(v)));
        return out;
    }

    private Hal menuNode(Map<String, Object> m, String lang) {
        String name = Json.str(m, "name", ""), type = Json.str(m, "type", name);
        Object t = m.get("title");
        String title = t instanceof Map ? Json.str(Json.map(t), lang, Json.str(Json.map(t), "en", name)) : String.valueOf(t);
        String href = api + "/menu/" + name;
        Hal h = Hal.of().self(href, Rels.P_MENU_NODE, name, title).prop("menu", title).prop("name", name)
                .embed(Rels.IMAGE, obj("src", render.img("menu", name)))
                .embed(Rels.COMPONENT, Hal.of().self(href + "/type", Rels.P_MENU_TYPE, type, title)
                        .prop("name", type).prop("identifier", Json.str(m, "identifier", name))
                        .prop("settings", strings(m.get("settings"))));
        for (Object o : Json.list(m, "components")) {
            Map<String, Object> c = Json.map(o);
            String id = Json.str(c, "identifier", Json.str(c, "name", ""));
            h.embed(Rels.COMPONENT, Hal.of().self(href + "/components/" + id, Rels.P_WIDGET, id, Json.str(c, "name", ""))
                    .prop("name", Json.str(c, "name", "")).prop("identifier", id)
                    .prop("settings", strings(c.get("settings")))
                    .embed(Rels.IMAGE, obj("src", render.img("component", id))));
        }
        return h;
    }

    // ---------------------------------------------------------------- media root, choices, query

    private Resp media(Req r, String s1) {
        Render.Ctx c = r.ctx;
        if (s1 == null) {
            return get(r, () -> {
                Hal h = Hal.of().self(api + "/media", Rels.P_ROOT, "media", "Media")
                        .prop("query", obj("terms", List.of())).prop("options", render.options(c))
                        .link(Rels.QUERY, api + Rels.QUERY_PATH).link(Rels.QUERY_FORM, api + Rels.QUERY_PATH)
                        .addLink(Rels.CHOICES, api + "/media/choices/vd", "profile:vd", "Movies and series", null)
                        .addLink(Rels.CHOICES, api + "/media/choices/ct", "profile:ct", "Categories", null);
                render.providerOptions(c, h);
                return h;
            });
        }
        if (s1.equals("choices") && r.seg.length == 3 && List.of("vd", "ct").contains(r.seg[2])) {
            String kind = r.seg[2];
            return get(r, () -> {
                Hal h = Hal.of().self(api + "/media/choices/" + kind, Rels.P_ROOT, "profile:" + kind, null)
                        .prop("query", obj("terms", List.of(obj("type", "profile", "term", kind))))
                        .prop("options", render.options(c))
                        .link(Rels.QUERY, api + Rels.QUERY_PATH).link(Rels.QUERY_FORM, api + Rels.QUERY_PATH);
                render.providerOptions(c, h);
                return h;
            });
        }
        if (s1.equals("query") && r.seg.length == 2) {
            Query q;
            if (r.method.equals("POST")) q = Query.fromBody(r.json());
            else if (r.method.equals("GET")) q = Query.fromParams(r.params);
            else return error(405, "Method not allowed");
            return hal(200, q.run(render, c));
        }
        return error(404, "Not found: " + r.path);
    }

    private Hal extended(Req r, Hal h) {
        if (!"extended".equals(r.params.get("view"))) return h;
        for (Store.Device d : store.devicesOf(r.ctx.user.username)) {
            if (!d.profile.equals(Rels.P_DEVICE_MOBILE)) h.embed(Rels.DEVICE, render.device(d, base + r.path));
        }
        return h;
    }

    // ---------------------------------------------------------------- channels, programmes, recordings

    private Resp channel(Req r) {
        Store.Channel ch = store.channels.get(id(r.seg.length > 1 ? r.seg[1] : null, "ch"));
        if (ch == null || !r.seg[1].equals(ch.term())) return error(404, "No such channel");
        String href = render.ch(ch);
        if (r.seg.length == 2) return get(r, () -> extended(r, render.channel(r.ctx, ch)));
        if (!ch.purchased && !r.seg[2].equals("access")) {
            return error(403, ch.name + " is not included in your subscription");
        }
        switch (r.seg[2]) {
            case "session": return playback(r, ch.term(), href);
            case "access": {
                String name = r.seg.length > 3 ? r.seg[3] : "";
                if (name.equals(Rels.ACCESS_CATCHUP) && ch.catchupDays > 0) {
                    return get(r, () -> render.access(href + "/access/catchup", Rels.P_ACCESS_CATCHUP, name,
                            "Catch-up " + ch.catchupDays + " days", r.ctx.now - ch.catchupDays * Store.DAY, null));
                }
                if (name.equals(Rels.ACCESS_AUTOREC) && ch.catchupDays > 0) {
                    return get(r, () -> render.access(href + "/access/autorec", Rels.P_ACCESS_AUTO, "auto", "Auto-recorded", null, null));
                }
                if (name.equals(Rels.ACCESS_PACKAGE) && ch.purchased) {
                    return get(r, () -> render.access(href + "/access/package", Rels.P_ACCESS_SERVICE, name, "Package", null, null));
                }
                return error(404, "No such access");
            }
            default: return cast(r, href, ch.name);
        }
    }

    private Store.Programme programmeOf(String seg, String prefix) {
        return store.programmes.get(id(seg, prefix));
    }

    private Resp programme(Req r) {
        Store.Programme p = programmeOf(r.seg.length > 1 ? r.seg[1] : null, "pr");
        if (p == null || !r.seg[1].equals("pr-" + p.id + "@" + p.ch.term()) && !r.seg[1].equals("pr-" + p.id)) {
            return error(404, "No such programme");
        }
        Render.Ctx c = r.ctx;
        if (r.seg.length == 2) return get(r, () -> extended(r, render.programme(c, p)));
        String action = r.seg[2];
        if (!action.equals("record") && !action.equals("subscribe")) return error(404, "Not found: " + r.path);
        if (!r.method.equals("POST")) return error(405, "Method not allowed");
        if (!"tv".equals(p.ch.type) || !p.ch.purchased) return error(403, "Recording is not available on " + p.ch.name);
        Map<String, Object> b = r.json();
        if (!"network".equals(Json.str(b, "target", ""))) return error(400, "Choose a recording location (target)");
        String user = c.user.username;
        Store.Sub found = null;
        if (action.equals("record")) {
            if (p.end <= c.now) return error(400, "The programme has already ended");
            for (Store.Sub s : store.subsFor(user, p)) if (s.kind.equals(Rels.SUB_RECORD)) found = s;
            if (found == null) found = store.addSub(user, Rels.SUB_RECORD, p.id, p.ch.id, p.title(), render.recordLocation());
        } else {
            for (Store.Sub s : store.subs.values()) {
                if (s.user.equals(user) && s.kind.equals(Rels.SUB_SCHEDULE) && s.channel == p.ch.id && s.title.equals(p.title())) found = s;
            }
            if (found == null) {
                found = store.addSub(user, Rels.SUB_SCHEDULE, null, p.ch.id, p.title(), render.recordLocation());
                found.created = Math.min(c.now, p.start);
            }
        }
        store.deletedRecordings.getOrDefault(user, new HashSet<>()).remove(p.id);
        return hal(201, render.subscription(c, found)).header("Location", render.sb(found));
    }

    private Resp recording(Req r) {
        Store.Programme p = programmeOf(r.seg.length > 1 ? r.seg[1] : null, "rc");
        Render.Ctx c = r.ctx;
        String user = c.user.username;
        if (p == null || !r.seg[1].equals("rc-" + p.id) || !store.hasRecording(user, p, c.now)) {
            return error(404, "No such recording");
        }
        if (r.seg.length == 2 && r.method.equals("DELETE")) {
            List<Store.Sub> subs = store.subsFor(user, p);
            if (subs.isEmpty()) return error(403, "Catch-up recordings cannot be removed");
            for (Store.Sub s : subs) if (s.kind.equals(Rels.SUB_RECORD)) store.subs.remove(s.id);
            store.deletedRecordings.computeIfAbsent(user, k -> new HashSet<>()).add(p.id);
            return noContent();
        }
        if (r.seg.length == 2) return get(r, () -> extended(r, render.recording(c, p, true)));
        if (r.seg[2].equals("session")) return playback(r, "rc-" + p.id, render.rc(p));
        return cast(r, render.rc(p), p.title());
    }

    // ---------------------------------------------------------------- VOD, purchase, providers, PIN

    private boolean restricted(Store.Provider p) { return p != null && (p.pin || p.explicit); }

    private Resp vod(Req r) {
        Store.Vod v = store.vods.get(id(r.seg.length > 1 ? r.seg[1] : null, "vd"));
        if (v == null || !r.seg[1].equals(v.term())) return error(404, "No such title");
        Render.Ctx c = r.ctx;
        if (restricted(store.providers.get(v.provider)) && !c.elevated) {
            return error(403, "Enter the parental control PIN to open this title");
        }
        String href = render.vd(v);
        if (r.seg.length == 2) return get(r, () -> extended(r, render.vod(c, v, true)));
        switch (r.seg[2]) {
            case "session":
                if (!render.playable(c, v)) return error(403, "Rent " + v.title + " to watch it");
                return playback(r, v.term(), href);
            case "trailer-session":
                return v.trailer ? playback(r, "tr-" + v.id, href) : error(404, "No trailer");
            case "purchase-form":
                return v.products.isEmpty() ? error(404, "Not for sale") : get(r, () -> purchaseForm(c, v));
            case "purchase":
                return r.method.equals("POST") ? purchase(r, v) : error(405, "Method not allowed");
            case "rating":
                return get(r, () -> obj("max", "5", "min", "0", "step", "0.5", "value", String.valueOf(v.stars), "system", "stars",
                        "_links", obj("self", Hal.linkMap(href + "/rating", "stars", v.title, Rels.P_RATING))));
            case "access": {
                Store.Rental rt = store.rental(c.user.username, v.id, c.now);
                if (rt != null && r.seg.length > 3 && r.seg[3].equals(Rels.ACCESS_VOD)) {
                    return get(r, () -> render.access(href + "/access/vod", Rels.P_ACCESS_SERVICE, Rels.ACCESS_VOD, "Rental", rt.start, rt.end));
                }
                if (r.seg.length > 3 && r.seg[3].equals(v.access) && !"rent".equals(v.access)) {
                    return get(r, () -> render.access(href + "/access/" + v.access, Rels.P_ACCESS_SERVICE, Rels.ACCESS_PACKAGE,
                            "open".equals(v.access) ? "Free" : "Included", null, null));
                }
                return error(404, "No such access");
            }
            default:
                if (!render.playable(c, v)) return error(403, "Rent " + v.title + " to watch it");
                return cast(r, href, v.title);
        }
    }

    private Map<String, Object> purchaseForm(Render.Ctx c, Store.Vod v) {
        List<Object> options = new ArrayList<>();
        for (Integer id : v.products) {
            Store.Product p = store.products.get(id);
            if (p != null) options.add(obj("label", p.name + " " + p.price, "value", p.term(), "href", render.pd(p)));
        }
        Map<String, Object> f = Render.form("POST", render.vd(v) + "/purchase", Rels.T_JSON,
                obj("media", render.vd(v), "credentials", obj()),
                obj("product", obj("type", "string", "options", options),
                        "voucher", obj("type", "string", "maxlength", 32),
                        "assertion", obj("template", obj(
                                "payload", obj("sub", c.user.username, "media", v.term(), "action", "purchase"),
                                "header", obj("alg", "HS256", "typ", "JWT", "kid", "purchase-pin")))));
        f.put("jwtKeyId", "purchase-pin");
        f.put("_links", obj("self", Hal.linkMap(render.vd(v) + "/purchase-form", "express-purchase", v.title, Rels.P_FORM)));
        return f;
    }

    private Resp purchase(Req r, Store.Vod v) {
        Render.Ctx c = r.ctx;
        Map<String, Object> b = r.json();
        Map<String, Object> cred = Json.map(b.get("credentials"));
        boolean voucher = !Json.str(cred, "voucher", "").isBlank();
        if (!voucher && !jwtValid(Json.str(cred, "assertion", ""), c.user.pin)) return error(400, "Wrong PIN");
        String productTerm = Json.str(b, "product", v.products.isEmpty() ? "" : "pd-" + v.products.get(0));
        Store.Product prod = store.products.get(id(productTerm, "pd"));
        if (prod == null || !v.products.contains(prod.id)) return error(400, "Unknown product " + productTerm);
        if (!store.paid.contains(v.term()) && !store.paid.contains(prod.term())) {
            return error(403, "Payment required: " + prod.name + " (" + prod.price + ") for " + v.title + " has not been paid");
        }
        Store.Rental rental = new Store.Rental();
        rental.vod = v.id;
        rental.product = prod.id;
        rental.start = c.now;
        rental.end = c.now + prod.periodMs;
        store.rentals.computeIfAbsent(c.user.username, k -> new HashMap<>()).put(v.id, rental);
        String href = render.vd(v) + "/access/vod";
        return hal(201, render.access(href, Rels.P_ACCESS_SERVICE, Rels.ACCESS_VOD, "Rental", rental.start, rental.end)
                .prop("product", prod.term()).link(Rels.MEDIA_VOD, render.vd(v), v.term(), v.title, Rels.P_VOD))
                .header("Location", render.vd(v));
    }

    private Resp provider(Req r) {
        Store.Provider p = store.providers.get(id(r.seg.length > 1 ? r.seg[1] : null, "pv"));
        if (p == null || !r.seg[1].equals(p.term())) return error(404, "No such provider");
        Render.Ctx c = r.ctx;
        String href = render.pv(p);
        if (r.seg.length == 2) return get(r, () -> render.provider(c, p));
        switch (r.seg[2]) {
            case "access":
                return get(r, () -> p.pin
                        ? render.access(href + "/access", Rels.P_ACCESS_CONDITIONAL, Rels.ACCESS_CONDITIONAL, "Parental control", null, null)
                            .link(Rels.CONDITIONAL_AUTH_FORM, href + "/auth-form")
                        : render.access(href + "/access", Rels.P_ACCESS_GENERIC, Rels.ACCESS_GENERIC, "Open", null, null));
            case "auth-form":
                if (!p.pin) return error(404, "No PIN on this provider");
                return get(r, () -> {
                    Map<String, Object> f = Render.form("POST", href + "/auth", Rels.T_URLENCODED, obj("provider", p.term()),
                            obj("assertion", obj("template", obj(
                                    "payload", obj("sub", c.user.username, "provider", p.term(), "scope", "explicit"),
                                    "header", obj("alg", "HS256", "typ", "JWT", "kid", "parental-pin")))));
                    f.put("jwtKeyId", "parental-pin");
                    f.put("_links", obj("self", Hal.linkMap(href + "/auth-form", "conditional-auth", p.name, Rels.P_FORM)));
                    return f;
                });
            case "auth": {
                if (!p.pin) return error(404, "No PIN on this provider");
                if (!r.method.equals("POST")) return error(405, "Method not allowed");
                Map<String, String> form = new HashMap<>();
                for (String kv : r.body.trim().split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) form.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
                }
                if (!jwtValid(form.getOrDefault("assertion", ""), c.user.pin)) return error(403, "Wrong PIN");
                Store.Token t = store.issue(c.user.username, c.token.deviceId, true);
                return hal(200, obj("access_token", t.token, "token_type", "HBX-TOKEN", "scope", "explicit",
                        "expires_in", String.valueOf(3600), "provider", p.term()));
            }
            default: return error(404, "Not found: " + r.path);
        }
    }

    /** HS256/384/512 JWT check; the HMAC key is the raw bytes of the PIN (as the client's jjwt call produces). */
    static boolean jwtValid(String jwt, String pin) {
        try {
            String[] p = jwt.split("\\.");
            if (p.length != 3 || p[2].isEmpty()) return false;
            Map<String, Object> header = Json.parseObject(new String(Base64.getUrlDecoder().decode(p[0]), StandardCharsets.UTF_8));
            String alg = Json.str(header, "alg", "");
            String mac = alg.equals("HS256") ? "HmacSHA256" : alg.equals("HS384") ? "HmacSHA384" : alg.equals("HS512") ? "HmacSHA512" : null;
            if (mac == null) return false;
            Mac m = Mac.getInstance(mac);
            m.init(new SecretKeySpec(pin.getBytes(StandardCharsets.UTF_8), mac));
            byte[] sig = m.doFinal((p[0] + "." + p[1]).getBytes(StandardCharsets.US_ASCII));
            return MessageDigest.isEqual(sig, Base64.getUrlDecoder().decode(p[2]));
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- cast forms (any playable media)

    private Resp cast(Req r, String mediaHref, String title) {
        Render.Ctx c = r.ctx;
        List<Store.Device> devs = store.devicesOf(c.user.username);
        switch (last(r)) {
            case "cast-intent-form":
                return get(r, () -> {
                    List<Object> opts = new ArrayList<>();
                    for (Store.Device d : devs) {
                        if (d.profile.equals(Rels.P_DEVICE_TV)) opts.add(obj("label", d.title, "value", d.id, "href", render.dv(d)));
                    }
                    return Render.form("POST", mediaHref + "/cast-intent", Rels.T_JSON, obj("media", mediaHref, "action", "play"),
                            obj("target", obj("type", "string", "options", opts)));
                });
            case "cast-intent": {
                if (!r.method.equals("POST")) return error(405, "Method not allowed");
                String target = Json.str(r.json(), "target", "");
                for (Store.Device d : devs) {
                    if (d.id.equals(target)) return hal(202, obj("message", "Playing " + title + " on " + d.title, "device", d.id, "media", mediaHref));
                }
                return error(400, "Unknown target device " + target);
            }
            case "cast-credentials-form":
                return get(r, () -> {
                    List<Object> opts = new ArrayList<>();
                    opts.add(obj("label", "Chromecast", "value", "chromecast"));
                    for (Store.Device d : devs) {
                        if (d.profile.equals(Rels.P_DEVICE_CHROMECAST)) opts.add(obj("label", d.title, "value", d.id));
                    }
                    return Render.form("POST", mediaHref + "/cast-credentials", Rels.T_JSON, obj("media", mediaHref),
                            obj("device", obj("type", "string", "options", opts)));
                });
            case "cast-credentials": {
                if (!r.method.equals("POST")) return error(405, "Method not allowed");
                Store.Token t = store.issue(c.user.username, c.token.deviceId, false);
                t.expires = System.currentTimeMillis() + Store.HOUR;
                return hal(200, obj("access_token", t.token, "token_type", "HBX-TOKEN", "scope", "playback",
                        "token_media_type", "application/x-mpegURL", "expires_in", "3600", "media", mediaHref));
            }
            default: return error(404, "Not found: " + r.path);
        }
    }

    // ---------------------------------------------------------------- playback sessions, continue watching

    private Resp playback(Req r, String media, String mediaHref) {
        Render.Ctx c = r.ctx;
        if (!List.of("GET", "POST", "PUT").contains(r.method)) return error(405, "Method not allowed");
        Store.PSession s = store.session(c.user.username, media);
        if (s.end < c.now) s.start = c.now;
        s.end = c.now + SESSION_LENGTH;
        s.updated = c.now;
        Hal body = render.playback(c, s, mediaHref);
        switch (r.method) {
            case "GET": return hal(303, body).header("Location", render.stream(media));
            case "POST": return hal(201, body).header("Location", render.ss(s));
            default: return hal(200, body);
        }
    }

    private Resp sessions(Req r) {
        Render.Ctx c = r.ctx;
        if (r.seg.length == 1) {
            return get(r, () -> Hal.of().self(api + "/sessions", Rels.P_ROOT, "sessions", "Sessions")
                    .link(Rels.ONGOING_SESSIONS, api + "/sessions/ongoing?kind=continue-watching", "ongoing", "Continue watching", null));
        }
        if (r.seg[1].equals("ongoing")) {
            return get(r, () -> {
                List<Store.PSession> l = new ArrayList<>();
                for (Store.PSession s : store.sessions.values()) {
                    if (!s.user.equals(c.user.username) || s.position <= 0) continue;
                    int id = Integer.parseInt(s.media.substring(3));
                    if (s.media.startsWith("vd-") && store.vods.containsKey(id)
                            && !restricted(store.providers.get(store.vods.get(id).provider))) l.add(s);
                    if (s.media.startsWith("rc-") && store.programmes.containsKey(id)
                            && store.hasRecording(c.user.username, store.programmes.get(id), c.now)) l.add(s);
                }
                l.sort(Comparator.comparingLong((Store.PSession s) -> s.updated).reversed());
                Hal h = Hal.of().self(api + "/sessions/ongoing?kind=continue-watching", Rels.P_ROOT, "ongoing", "Continue watching");
                List<Object> items = new ArrayList<>();
                for (Store.PSession s : l) items.add(render.session(c, s, true));
                return h.embedAll(Rels.SESSION, items).prop("count", items.size());
            });
        }
        Store.PSession s = store.sessions.get(id(r.seg[1], "ss"));
        if (s == null || !s.user.equals(c.user.username)) return error(404, "No such session");
        String mediaHref = mediaHref(s.media);
        if (r.seg.length == 2) return get(r, () -> render.playback(c, s, mediaHref));
        if (!r.method.equals("POST")) return error(405, "Method not allowed");
        Map<String, Object> b = r.json();
        switch (r.seg[2]) {
            case "extend":
                if (s.end < c.now) return error(403, "The playback session has ended");
                s.end = Math.max(s.end, c.now) + Math.max(Store.MIN, Store.periodMs(Json.str(b, "length", "PT30M")));
                break;
            case "expire":
                s.position = Store.periodMs(Json.str(b, "position", "PT0S"));
                s.end = c.now;
                break;
            case "bookmark":
                s.position = Store.periodMs(Json.str(b, "position", "PT0S"));
                break;
            default:
                return error(404, "Not found: " + r.path);
        }
        s.updated = c.now;
        return hal(200, render.playback(c, s, mediaHref));
    }

    private String mediaHref(String media) {
        int id = Integer.parseInt(media.substring(3));
        if (media.startsWith("ch-")) return render.ch(store.channels.get(id));
        if (media.startsWith("rc-")) return render.rc(store.programmes.get(id));
        return render.vd(store.vods.get(id));
    }

    // ---------------------------------------------------------------- subscriptions

    private Resp subscriptions(Req r) {
        Render.Ctx c = r.ctx;
        String user = c.user.username;
        if (r.seg.length == 1 || r.seg[1].equals("schedule") || r.seg[1].equals("record")) {
            String kind = r.seg.length == 1 ? null : r.seg[1].equals("schedule") ? Rels.SUB_SCHEDULE : Rels.SUB_RECORD;
            return get(r, () -> {
                Hal h = Hal.of().self(api + "/subscriptions" + (kind == null ? "" : "/" + r.seg[1]), Rels.P_ROOT, "subscriptions", "Subscriptions")
                        .link(Rels.FAVORITE_SCHEDULE_SUBSCRIPTIONS, api + "/subscriptions/schedule")
                        .link(Rels.FAVORITE_RECORD_SUBSCRIPTIONS, api + "/subscriptions/record");
                List<Object> l = new ArrayList<>();
                for (Store.Sub s : store.subs.values()) {
                    if (s.user.equals(user) && (kind == null || kind.equals(s.kind))) l.add(render.subscription(c, s));
                }
                return h.embedAll(Rels.SUBSCRIPTION, l).prop("count", l.size());
            });
        }
        Store.Sub s = store.subs.get(id(r.seg[1], "sb"));
        if (s == null || !s.user.equals(user)) return error(404, "No such subscription");
        if (r.method.equals("DELETE")) {
            store.subs.remove(s.id);
            return noContent();
        }
        return get(r, () -> render.subscription(c, s));
    }

    // ---------------------------------------------------------------- devices, provisioning, voice

    private Store.Device device(Req r, String seg) {
        Store.Device d = seg.equals("current") ? store.devices.get(r.ctx.token.deviceId) : store.devices.get(seg);
        return d != null && d.user.equals(r.ctx.user.username) ? d : null;
    }

    private Resp devices(Req r) {
        Render.Ctx c = r.ctx;
        List<Store.Device> mine = store.devicesOf(c.user.username);
        if (r.seg.length == 1 && r.method.equals("POST")) {
            Map<String, Object> b = r.json();
            String name = Json.str(b, "name", "").trim(), platform = Json.str(b, "platform", "");
            if (name.isEmpty() || !platform.equals("chromecast")) return error(400, "name and platform=chromecast are required");
            Store.Device d = store.newDevice(c.user.username, "cc-" + store.newToken().substring(0, 8));
            d.name = name;
            d.title = name + " (Chromecast)";
            d.model = Json.str(b, "model", "ChromeCast");
            d.profile = Rels.P_DEVICE_CHROMECAST;
            d.type = "chromecast";
            return hal(201, render.device(d)).header("Location", render.dv(d));
        }
        if (r.seg.length == 1) {
            int page = (int) Math.max(1, Json.num(Json.map(new HashMap<>(r.params)), "page", 1));
            int size = store.devicePageSize;
            Hal h = Hal.of().self(api + "/devices?page=" + page, Rels.P_ROOT, "devices", "Devices").prop("page", obj("number", page, "size", size, "totalElements", mine.size()));
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
                Store.Device d = mine.get(i);
                h.addLink(Rels.DEVICE, render.dv(d), d.name, d.title, d.profile);
            }
            if (page * size < mine.size()) h.link(Rels.NEXT, api + "/devices?page=" + (page + 1));
            h.embed(Rels.REGISTER_CASTDEVICE_FORM, Render.form("POST", api + "/devices", Rels.T_JSON, obj("action", "register-castdevice"),
                    obj("platform", obj("type", "string", "options", List.of(obj("label", "Chromecast", "value", "chromecast"))),
                            "name", obj("type", "string", "maxlength", 50), "model", obj("type", "string", "maxlength", 80))));
            return get(r, () -> h);
        }
        Store.Device d = device(r, r.seg[1]);
        if (d == null) return error(404, "No such device");
        if (r.seg.length == 2) {
            switch (r.method) {
                case "GET": return hal(200, render.device(d));
                case "DELETE":
                    store.devices.remove(d.id);
                    store.tokens.values().removeIf(t -> d.id.equals(t.deviceId));
                    return hal(200, render.device(d));
                case "PATCH": case "POST": case "PUT": {
                    Object ops = Json.parse(r.body.isBlank() ? "[]" : r.body.trim());
                    for (Object o : ops instanceof List ? (List<?>) ops : List.of(ops)) {
                        Map<String, Object> op = Json.map(o);
                        String path = Json.str(op, "path", ""), val = Json.str(op, "value", "");
                        if (!List.of("add", "replace").contains(Json.str(op, "op", ""))) return error(400, "Unsupported op");
                        if (path.equals("/firmware")) d.firmware = val;
                        else if (path.equals("/name")) d.name = val;
                        else return error(400, "Cannot change " + path);
                    }
                    return hal(200, render.device(d));
                }
                default: return error(405, "Method not allowed");
            }
        }
        switch (r.seg[2]) {
            case "notification-token":
                if (!r.method.equals("PUT") && !r.method.equals("POST")) return error(405, "Method not allowed");
                d.notificationToken = Json.str(r.json(), "token", "");
                return noContent();
            case "push-intent":
                if (!r.method.equals("POST")) return error(405, "Method not allowed");
                return hal(202, obj("message", "Sent to " + d.title, "device", d.id, "intent", r.json()));
            default: return error(404, "Not found: " + r.path);
        }
    }

    /** POST <media self>/devices/<dv-id>/push-intent: records the push (media, device) and answers 202. */
    private Resp pushIntent(Req r) {
        if (!r.method.equals("POST")) return error(405, "Method not allowed");
        Store.Device d = device(r, r.seg[3]);
        if (d == null) return error(404, "No such device");
        store.pushes.add(r.seg[1] + " " + d.id);
        return hal(202, obj("message", "Sent to " + d.title, "device", d.id, "media", api + "/" + r.seg[0] + "/" + r.seg[1]));
    }

    private Resp provisionings(Req r) {
        Render.Ctx c = r.ctx;
        String sys = "verimatrix-4-web", href = api + "/provisionings/" + sys;
        if (r.seg.length == 1) {
            return get(r, () -> Hal.of().self(api + "/provisionings", Rels.P_ROOT, "provisionings", null)
                    .addLink(Rels.PROVISIONING, href, sys, "Verimatrix 4 (web)", null));
        }
        if (!r.seg[1].equals(sys)) return error(404, "No such provisioning");
        if (r.method.equals("POST")) {
            Map<String, Object> b = r.json();
            Store.Device d = device(r, Json.str(b, "device", ""));
            if (d == null) return error(400, "Unknown device");
            d.entitled = c.now;
            d.entitledId = Json.str(b, "identifier", d.serial);
            return hal(201, entitlement(d));
        }
        return get(r, () -> {
            Hal h = Hal.of().self(href, Rels.P_ROOT, sys, null);
            List<Object> opts = new ArrayList<>(), ents = new ArrayList<>();
            for (Store.Device d : store.devicesOf(c.user.username)) {
                opts.add(obj("label", d.title, "value", d.id));
                if (d.entitled > 0) ents.add(entitlement(d));
            }
            Store.Device cur = store.devices.get(c.token.deviceId);
            if (cur != null) opts.add(0, obj("label", cur.title, "value", cur.id));
            return h.embedAll(Rels.ENTITLEMENT, ents).embed(Rels.PROVISION_DEVICE_FORM,
                    Render.form("POST", href, Rels.T_JSON, obj("system", sys), obj("device", obj("type", "string", "options", opts))));
        });
    }

    private Map<String, Object> entitlement(Store.Device d) {
        return obj("deviceUniqueIdentifier", d.entitledId, "lastEnabled", String.valueOf(d.entitled),
                "lastRegistered", String.valueOf(d.entitled), "device", d.id);
    }

    private Resp voice(Req r) {
        String prefix = Rels.VOICE_PATH.substring(1);
        String rest = r.path.substring(Rels.API_PATH.length() + 1);
        if (!rest.startsWith(prefix) || rest.length() == prefix.length()) return error(404, "Not found: " + r.path);
        if (!r.method.equals("POST")) return error(405, "Method not allowed");
        String name = rest.substring(prefix.length());
        for (Store.Device d : store.devicesOf(r.ctx.user.username)) {
            if (d.name.equals(name)) {
                Map<String, Object> b = r.json();
                return hal(202, obj("message", "Command sent to " + d.title, "device", d.id,
                        "type", Json.str(b, "type", ""), "data", Json.str(b, "data", "")));
            }
        }
        return error(404, "Unknown device " + name);
    }
}
