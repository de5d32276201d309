// Stands in for the media service ("HAL over HTTP" API) — a test/dev stand-in, not the real service.
package halstub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The data file plus all state the server keeps (tokens, devices, subscriptions, sessions, rentals). */
final class Store {
    static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    static final class User {
        String username, password, name, email, lang, pin;
        boolean service;
        List<Object> languages;
        Set<Integer> personal = new HashSet<>();
    }

    static final class Category {
        int id, level, order;
        String name, color;
        Set<String> usage = new HashSet<>();
        String term() { return "ct-" + id; }
    }

    static final class Provider {
        int id;
        String name;
        boolean pin, explicit;
        String term() { return "pv-" + id; }
    }

    static final class Show {
        String title, description, actors, director;
        int minutes, category, popularity;
    }

    static final class Channel {
        int id, number, catchupDays, popularity;
        String name, type, epgId;
        boolean purchased;
        List<Integer> cats = new ArrayList<>();
        List<Show> shows = new ArrayList<>();
        String term() { return "ch-" + id; }
    }

    static final class Programme {
        int id, episode;
        Channel ch;
        Show show;
        long start, end;
        String title() { return show.title; }
    }

    static final class Series {
        int id;
        String title;
    }

    static final class Vod {
        int id, year, minutes, popularity, provider, season, episode, order;
        String title, kind, description, plot, genre, country, language, tagline, subtitles, ageRating,
                actors, director, access;
        double stars;
        boolean trailer;
        long availableFrom, availableUntil;
        List<Integer> cats = new ArrayList<>(), products = new ArrayList<>();
        Series series;
        String term() { return "vd-" + id; }
    }

    static final class Product {
        int id;
        String name, period, price;
        long periodMs;
        String term() { return "pd-" + id; }
    }

    static final class Device {
        String id, user, serial, name, title, profile, firmware, model, mac, type, notificationToken, entitledId;
        long entitled;
    }

    static final class Token {
        String token, user, deviceId;
        boolean elevated;
        long expires;
    }

    static final class Sub {
        int id, channel;
        String user, kind, title, location;
        Integer programme;
        long created;
    }

    static final class PSession {
        int id;
        String user, media;
        long start, end, position, updated;
    }

    static final class Rental {
        int vod, product;
        long start, end;
    }

    final long startedAt = System.currentTimeMillis();
    final String grant, targetFirmware, initialFirmware, realm;
    final int devicePageSize;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Provider> providers = new LinkedHashMap<>();
    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final Map<Integer, Programme> programmes = new LinkedHashMap<>();
    final Map<Integer, Series> series = new LinkedHashMap<>();
    final Map<Integer, Vod> vods = new LinkedHashMap<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    final List<Object> menu;
    final Map<String, Object> translations;

    // mutable state
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<Integer, Sub> subs = new LinkedHashMap<>();
    final Map<Integer, PSession> sessions = new LinkedHashMap<>();
    final Map<String, Map<Integer, Rental>> rentals = new HashMap<>();
    final Map<String, Set<Integer>> deletedRecordings = new HashMap<>();
    final Set<String> paid = new HashSet<>();
    final List<String> pushes = new ArrayList<>();
    private int nextDevice = 1, nextSub = 1, nextSession = 1;
    private final SecureRandom random = new SecureRandom();

    Store(Path dataFile) throws IOException {
        Map<String, Object> d = Json.parseObject(Files.readString(dataFile));
        Map<String, Object> svc = Json.map(d.get("service"));
        grant = Json.str(svc, "grant", "(GrantedApplicationAccess for HBX valid until 2030-01-01)");
        targetFirmware = Json.str(svc, "targetFirmware", "20.09-release-build2020102210");
        initialFirmware = Json.str(svc, "initialFirmware", "20.01-release-build2020010110");
        realm = Json.str(svc, "realm", "hbx");
        devicePageSize = (int) Json.num(svc, "devicePageSize", 2);
        for (Object o : Json.list(d, "users")) {
            Map<String, Object> m = Json.map(o);
            User u = new User();
            u.username = Json.str(m, "username", "");
            u.password = Json.str(m, "password", "");
            u.name = Json.str(m, "name", u.username);
            u.email = Json.str(m, "email", "");
            u.lang = Json.str(m, "profileLanguage", "en");
            u.pin = Json.str(m, "pin", "0000");
            u.service = Json.bool(m, "service");
            u.languages = Json.list(m, "languages");
            for (Object c : Json.list(m, "personalChannels")) u.personal.add(((Number) c).intValue());
            users.put(u.username, u);
        }
        for (Object o : Json.list(d, "categories")) {
            Map<String, Object> m = Json.map(o);
            Category c = new Category();
            c.id = (int) Json.num(m, "id", 0);
            c.name = Json.str(m, "name", "");
            c.color = Json.str(m, "color", "888888");
            c.level = (int) Json.num(m, "level", 1);
            c.order = (int) Json.num(m, "order", c.id);
            for (Object u : Json.list(m, "usage")) c.usage.add(u.toString());
            categories.put(c.id, c);
        }
        for (Object o : Json.list(d, "providers")) {
            Map<String, Object> m = Json.map(o);
            Provider p = new Provider();
            p.id = (int) Json.num(m, "id", 0);
            p.name = Json.str(m, "name", "");
            p.pin = Json.bool(m, "pin");
            p.explicit = Json.bool(m, "explicit");
            providers.put(p.id, p);
        }
        for (Object o : Json.list(d, "products")) {
            Map<String, Object> m = Json.map(o);
            Product p = new Product();
            p.id = (int) Json.num(m, "id", 0);
            p.name = Json.str(m, "name", "");
            p.period = Json.str(m, "period", "P2D");
            p.price = Json.str(m, "price", "");
            p.periodMs = periodMs(p.period);
            products.put(p.id, p);
        }
        for (Object o : Json.list(d, "channels")) {
            Map<String, Object> m = Json.map(o);
            Channel c = new Channel();
            c.id = (int) Json.num(m, "id", 0);
            c.number = (int) Json.num(m, "number", c.id);
            c.name = Json.str(m, "name", "");
            c.type = Json.str(m, "type", "tv");
            c.epgId = Json.str(m, "epgId", "epg-" + c.id);
            c.purchased = Json.bool(m, "purchased");
            c.catchupDays = (int) Json.num(m, "catchupDays", 0);
            c.popularity = (int) Json.num(m, "popularity", 50);
            for (Object x : Json.list(m, "categories")) c.cats.add(((Number) x).intValue());
            for (Object x : Json.list(m, "shows")) {
                Map<String, Object> sm = Json.map(x);
                Show s = new Show();
                s.title = Json.str(sm, "title", "");
                s.minutes = (int) Json.num(sm, "minutes", 30);
                s.description = Json.str(sm, "description", "");
                s.actors = Json.str(sm, "actors", "");
                s.director = Json.str(sm, "director", "");
                s.category = (int) Json.num(sm, "category", c.cats.isEmpty() ? 0 : c.cats.get(0));
                s.popularity = (int) Json.num(sm, "popularity", 50);
                c.shows.add(s);
            }
            channels.put(c.id, c);
        }
        Map<String, Object> sched = Json.map(d.get("schedule"));
        generateSchedule((int) Json.num(sched, "pastDays", 7), (int) Json.num(sched, "futureDays", 7));
        int order = 0;
        for (Object o : Json.list(d, "movies")) {
            Vod v = vod(Json.map(o), null);
            v.kind = "movie";
            v.order = order++;
            vods.put(v.id, v);
        }
        for (Object o : Json.list(d, "series")) {
            Map<String, Object> m = Json.map(o);
            Series s = new Series();
            s.id = (int) Json.num(m, "id", 0);
            s.title = Json.str(m, "title", "");
            series.put(s.id, s);
            for (Object so : Json.list(m, "seasons")) {
                Map<String, Object> sm = Json.map(so);
                int season = (int) Json.num(sm, "season", 1), ep = 0;
                for (Object eo : Json.list(sm, "episodes")) {
                    ep++;
                    Vod v = vod(m, s);
                    v.id = 1000 * s.id + 100 * season + ep;
                    v.kind = "episode";
                    v.season = season;
                    v.episode = ep;
                    v.title = String.format("%s S%02dE%02d %s", s.title, season, ep, eo);
                    v.trailer = false;
                    v.availableFrom += (season * 10 + ep) * HOUR;
                    v.order = order++;
                    vods.put(v.id, v);
                }
            }
        }
        menu = Json.list(d, "menu");
        translations = Json.map(d.get("translations"));
        for (Object o : Json.list(d, "devices")) {
            Map<String, Object> m = Json.map(o);
            Device dv = newDevice(Json.str(m, "user", ""), Json.str(m, "serial", ""));
            dv.name = Json.str(m, "name", dv.id);
            dv.title = Json.str(m, "title", dv.name);
            dv.profile = "tv".equals(Json.str(m, "kind", "tv")) ? Rels.P_DEVICE_TV : Rels.P_DEVICE_MOBILE;
            dv.model = Json.str(m, "model", "");
            dv.type = Json.str(m, "kind", "tv");
            dv.firmware = Json.str(m, "firmware", targetFirmware);
        }
        Map<String, Object> seed = Json.map(d.get("seed"));
        for (Object o : Json.list(seed, "subscriptions")) seedSub(Json.map(o));
        for (Object o : Json.list(seed, "sessions")) {
            Map<String, Object> m = Json.map(o);
            PSession s = session(Json.str(m, "user", ""), Json.str(m, "media", ""));
            s.position = Json.num(m, "positionSeconds", 0) * 1000;
            s.end = s.updated = startedAt - HOUR;
        }
    }

    private Vod vod(Map<String, Object> m, Series s) {
        Vod v = new Vod();
        v.id = (int) Json.num(m, "id", 0);
        v.series = s;
        v.title = Json.str(m, "title", "");
        v.year = (int) Json.num(m, "year", 2020);
        v.minutes = (int) Json.num(m, "minutes", 90);
        v.popularity = (int) Json.num(m, "popularity", 50);
        v.provider = (int) Json.num(m, "provider", 0);
        v.description = Json.str(m, "description", "");
        v.plot = Json.str(m, "plot", v.description);
        v.genre = Json.str(m, "genre", "");
        v.country = Json.str(m, "country", "");
        v.language = Json.str(m, "language", "");
        v.tagline = Json.str(m, "tagline", "");
        v.subtitles = Json.str(m, "subtitles", "");
        v.ageRating = Json.str(m, "ageRating", "7");
        v.actors = Json.str(m, "actors", "");
        v.director = Json.str(m, "director", "");
        v.access = Json.str(m, "access", "service");
        v.stars = Json.dbl(m, "stars", 3.5);
        v.trailer = Json.bool(m, "trailer");
        v.availableFrom = startedAt - Json.num(m, "addedDaysAgo", 30) * DAY;
        v.availableUntil = startedAt + Json.num(m, "availableDays", 90) * DAY;
        for (Object x : Json.list(m, "categories")) v.cats.add(((Number) x).intValue());
        for (Object x : Json.list(m, "products")) v.products.add(((Number) x).intValue());
        return v;
    }

    private void generateSchedule(int pastDays, int futureDays) {
        long today = startedAt - Math.floorMod(startedAt, DAY);
        long from = today - pastDays * DAY, to = today + (futureDays + 1) * DAY;
        int id = 1;
        for (Channel c : channels.values()) {
            if (c.shows.isEmpty()) continue;
            Map<String, Integer> episodes = new HashMap<>();
            long t = from - (c.id * 13 % 50) * MIN;
            int k = c.id % c.shows.size();
            while (t < to) {
                Programme p = new Programme();
                p.id = id++;
                p.ch = c;
                p.show = c.shows.get(k++ % c.shows.size());
                p.start = t;
                p.end = t + p.show.minutes * MIN;
                p.episode = episodes.merge(p.show.title, 1, Integer::sum);
                programmes.put(p.id, p);
                t = p.end;
            }
        }
    }

    private void seedSub(Map<String, Object> m) {
        String user = Json.str(m, "user", "");
        int ch = (int) Json.num(m, "channel", 0);
        String title = Json.str(m, "title", "");
        String kind = Json.str(m, "kind", Rels.SUB_RECORD);
        long now = startedAt;
        if (Rels.SUB_SCHEDULE.equals(kind)) {
            Sub s = addSub(user, kind, null, ch, title, null);
            s.created = now - Json.num(m, "createdDaysAgo", 1) * DAY;
            return;
        }
        int airing = (int) Json.num(m, "airing", -1);
        List<Programme> past = new ArrayList<>(), future = new ArrayList<>();
        for (Programme p : programmes.values()) {
            if (p.ch.id != ch || !p.title().equals(title)) continue;
            if (p.end <= now) past.add(0, p); else if (p.start > now) future.add(p);
        }
        List<Programme> pick = airing < 0 ? past : future;
        int idx = Math.abs(airing) - 1;
        if (idx < pick.size()) {
            Sub s = addSub(user, kind, pick.get(idx).id, ch, title, null);
            s.created = Math.min(now, pick.get(idx).start) - HOUR;
        }
    }

    static long periodMs(String iso) {
        if (iso == null || iso.isBlank()) return 0;
        try {
            return Duration.parse(iso).toMillis();
        } catch (RuntimeException e) {
            java.time.Period p = java.time.Period.parse(iso);
            return (p.toTotalMonths() * 30 + p.getDays()) * DAY;
        }
    }

    static String isoDuration(long ms) { return Duration.ofMillis(Math.max(0, ms)).toString(); }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---------------------------------------------------------------- devices, tokens

    Device newDevice(String user, String serial) {
        Device d = new Device();
        d.id = "dv-" + nextDevice++;
        d.user = user;
        d.serial = serial;
        devices.put(d.id, d);
        return d;
    }

    Device deviceBySerial(String user, String serial) {
        for (Device d : devices.values()) if (d.user.equals(user) && d.serial.equals(serial)) return d;
        return null;
    }

    List<Device> devicesOf(String user) {
        List<Device> l = new ArrayList<>();
        for (Device d : devices.values()) if (d.user.equals(user)) l.add(d);
        return l;
    }

    Token token(String value) {
        Token t = value == null ? null : tokens.get(value);
        if (t != null && t.expires < System.currentTimeMillis()) {
            tokens.remove(value);
            return null;
        }
        return t;
    }

    Token issue(String user, String deviceId, boolean elevated) {
        Token t = new Token();
        t.token = newToken();
        t.user = user;
        t.deviceId = deviceId;
        t.elevated = elevated;
        t.expires = System.currentTimeMillis() + (elevated ? HOUR : 30 * DAY);
        tokens.put(t.token, t);
        return t;
    }

    // ---------------------------------------------------------------- recordings and subscriptions

    Sub addSub(String user, String kind, Integer programme, int channel, String title, String location) {
        Sub s = new Sub();
        s.id = nextSub++;
        s.user = user;
        s.kind = kind;
        s.programme = programme;
        s.channel = channel;
        s.title = title;
        s.location = location;
        s.created = System.currentTimeMillis();
        subs.put(s.id, s);
        return s;
    }

    /** Subscriptions of the user that cover this programme (its one-time record, its series schedule). */
    List<Sub> subsFor(String user, Programme p) {
        List<Sub> l = new ArrayList<>();
        for (Sub s : subs.values()) {
            if (!s.user.equals(user)) continue;
            if (Rels.SUB_RECORD.equals(s.kind) && s.programme != null && s.programme == p.id) l.add(s);
            if (Rels.SUB_SCHEDULE.equals(s.kind) && s.channel == p.ch.id && s.title.equals(p.title())
                    && p.end > s.created) l.add(s);
        }
        return l;
    }

    boolean deleted(String user, Programme p) {
        return deletedRecordings.getOrDefault(user, Set.of()).contains(p.id);
    }

    /** A recording the user made through a subscription (the programme has started). */
    boolean userRecording(String user, Programme p, long now) {
        return p.start <= now && !deleted(user, p) && !subsFor(user, p).isEmpty();
    }

    /** A catch-up recording: started programme of a catch-up channel inside its window. */
    boolean catchupRecording(Programme p, long now) {
        return p.ch.catchupDays > 0 && p.start <= now && p.start >= now - p.ch.catchupDays * DAY;
    }

    boolean hasRecording(String user, Programme p, long now) {
        return userRecording(user, p, now) || (catchupRecording(p, now) && !deleted(user, p));
    }

    /** How many subscriptions (all users) cover programmes with this title; used by MOST_RECORDED. */
    int recordCount(String title) {
        int n = 0;
        for (Sub s : subs.values()) if (s.title.equals(title)) n++;
        return n;
    }

    // ---------------------------------------------------------------- playback sessions, rentals

    PSession session(String user, String media) {
        for (PSession s : sessions.values()) if (s.user.equals(user) && s.media.equals(media)) return s;
        PSession s = new PSession();
        s.id = nextSession++;
        s.user = user;
        s.media = media;
        s.start = System.currentTimeMillis();
        sessions.put(s.id, s);
        return s;
    }

    Rental rental(String user, int vod, long now) {
        Rental r = rentals.getOrDefault(user, Map.of()).get(vod);
        return r != null && r.end > now ? r : null;
    }

    Set<Integer> personalChannels(User u) {
        if (!u.personal.isEmpty()) return u.personal;
        return new LinkedHashSet<>(channels.keySet());
    }
}
