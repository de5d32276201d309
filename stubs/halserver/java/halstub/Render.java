// Stands in for the media service ("HAL over HTTP" API) — a test/dev stand-in, not the real service.
package halstub;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static halstub.Json.obj;

/** Builds the HAL representations of everything in the Store, for one caller (Ctx). */
final class Render {
    /** Who is asking and when. */
    static final class Ctx {
        Store.User user;
        Store.Token token;
        boolean elevated;
        long now;
        String lang;
    }

    final Store st;
    final String base, api;

    Render(Store st, String base) {
        this.st = st;
        this.base = base;
        this.api = base + Rels.API_PATH;
    }

    // ---------------------------------------------------------------- hrefs

    String ch(Store.Channel c) { return api + "/media-channels/" + c.term(); }
    String pr(Store.Programme p) { return api + "/media-programs/pr-" + p.id + "@" + p.ch.term(); }
    String rc(Store.Programme p) { return api + "/media-recordings/rc-" + p.id; }
    String vd(Store.Vod v) { return api + "/media-vods/" + v.term(); }
    String ct(Store.Category c) { return api + "/media-categories/" + c.term(); }
    String pv(Store.Provider p) { return api + "/media-providers/" + p.term(); }
    String pd(Store.Product p) { return api + "/products/" + p.term(); }
    String sb(Store.Sub s) { return api + "/subscriptions/sb-" + s.id; }
    String ss(Store.PSession s) { return api + "/sessions/ss-" + s.id; }
    String dv(Store.Device d) { return api + "/devices/" + d.id; }
    String img(String kind, String id) { return base + "/img/" + kind + "/" + id + ".png"; }
    String stream(String key) { return base + "/streams/" + key + "/index.m3u8"; }
    String recordLocation() { return api + "/record-locations/network"; }

    /** A GET-able href that carries the whole query (terms and view) in the q parameter. */
    String queryHref(List<?> terms, String view) {
        String json = Json.write(obj("query", obj("terms", terms), "view", view == null ? "partial" : view));
        return api + Rels.QUERY_PATH + "?q="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    static String iso(long ms) { return Instant.ofEpochMilli(ms).toString(); }

    static Map<String, Object> text(String s) { return obj("value", s); }

    // ---------------------------------------------------------------- shared pieces

    private Hal media(String href, String profile, String term, String title, Map<String, Object> data, String poster) {
        Hal h = Hal.of().self(href, profile, term, title)
                .prop("name", title).prop("title", title).prop("datalistTerm", term).prop("data", data)
                .embed(Rels.META, obj("data", data));
        if (poster != null) h.link(Rels.POSTER, poster, term, title, null);
        h.link(Rels.SIMILAR, queryHref(List.of(obj("type", "similar", "term", term)), "partial"));
        return h;
    }

    Hal access(String href, String profile, String name, String title, Long start, Long end) {
        Hal a = Hal.of().self(href, profile, name, title).prop("name", title);
        if (start != null) a.prop("start", String.valueOf(start));
        if (end != null) a.prop("end", String.valueOf(end));
        return a;
    }

    static Map<String, Object> form(String method, String href, String type, Map<String, Object> template,
                                    Map<String, Object> properties) {
        return obj("method", method, "href", href, "type", type, "template", template, "properties", properties);
    }

    private void castLinks(Hal h, String mediaHref) {
        h.link(Rels.CAST_INTENT_FORM, mediaHref + "/cast-intent-form");
        h.link(Rels.CAST_CREDENTIALS_FORM, mediaHref + "/cast-credentials-form");
    }

    Map<String, Object> recordForm(Store.Programme p, boolean series) {
        String action = series ? "subscribe" : "record";
        Map<String, Object> f = form("POST", pr(p) + "/" + action, Rels.T_JSON,
                obj("media", pr(p), "action", action),
                obj("target", obj("type", "string", "options",
                        List.of(obj("label", "network", "value", "network", "href", recordLocation())))));
        f.put("schema", obj("definitions", obj("mediaTargetAction", obj("required", List.of("target")))));
        return f;
    }

    // ---------------------------------------------------------------- media types

    Hal channel(Ctx c, Store.Channel ch) {
        String href = ch(ch);
        Hal h = media(href, Rels.P_CHANNEL, ch.term(), ch.name,
                obj("epg_channel_id", ch.epgId, "channel_type", ch.type, "channel_number", ch.number),
                img("logo", ch.term()));
        h.link(Rels.LOGO, img("logo", ch.term())).link(Rels.LOGO_LARGE, img("logo-large", ch.term()));
        for (Integer id : ch.cats) {
            Store.Category cat = st.categories.get(id);
            if (cat == null) continue;
            h.addLink(Rels.MEDIA_CATEGORY, ct(cat), cat.term(), cat.name, Rels.P_CATEGORY);
            h.embed(Rels.MEDIA_CATEGORY, category(cat));
        }
        if (ch.purchased) {
            h.addLink(Rels.ACCESS, href + "/access/" + Rels.ACCESS_PACKAGE, Rels.ACCESS_PACKAGE, "Package", null);
            h.embed(Rels.ACCESS, access(href + "/access/" + Rels.ACCESS_PACKAGE, Rels.P_ACCESS_SERVICE,
                    Rels.ACCESS_PACKAGE, "Package", null, null));
            h.link(Rels.PLAYBACK_SESSION, href + "/session", ch.term(), ch.name, null);
            if ("radio".equals(ch.type)) {
                h.link(Rels.PLAYBACK_URL, stream(ch.term())).link(Rels.PLAYBACK_URI, stream(ch.term()));
            }
            castLinks(h, href);
        }
        if (ch.catchupDays > 0) {
            h.addLink(Rels.ACCESS, href + "/access/" + Rels.ACCESS_CATCHUP, Rels.ACCESS_CATCHUP, "Catch-up", null);
            h.embed(Rels.ACCESS, access(href + "/access/" + Rels.ACCESS_CATCHUP, Rels.P_ACCESS_CATCHUP,
                    Rels.ACCESS_CATCHUP, "Catch-up " + ch.catchupDays + " days", c.now - ch.catchupDays * Store.DAY, null));
            // Catch-up works by recording every programme of the channel: it is an auto-recorded (ReTV) channel.
            h.addLink(Rels.ACCESS, href + "/access/" + Rels.ACCESS_AUTOREC, Rels.ACCESS_AUTOREC, "Auto-recorded", null);
        }
        h.embed(Rels.IMAGE, Hal.of().self(img("logo-large", ch.term()), Rels.P_COVER, "large", ch.name)
                .prop("type", "logo").prop("alt", ch.name).link(Rels.DESCRIBES, img("logo-large", ch.term())));
        return h;
    }

    Hal category(Store.Category cat) {
        return media(ct(cat), Rels.P_CATEGORY, cat.term(), cat.name,
                obj("color", cat.color, "order_index", cat.order, "level", cat.level, "usage", new ArrayList<>(cat.usage)),
                img("category", cat.term()));
    }

    Hal provider(Ctx c, Store.Provider p) {
        String href = pv(p);
        Hal h = media(href, Rels.P_PROVIDER, p.term(), p.name,
                obj("explicit", p.explicit, "locked", p.pin), img("provider", p.term()));
        h.link(Rels.LOGO, img("provider", p.term()));
        if (p.pin) {
            h.embed(Rels.ACCESS, access(href + "/access", Rels.P_ACCESS_CONDITIONAL, Rels.ACCESS_CONDITIONAL,
                    "Parental control", null, null).link(Rels.CONDITIONAL_AUTH_FORM, href + "/auth-form"));
        } else {
            h.embed(Rels.ACCESS, access(href + "/access", Rels.P_ACCESS_GENERIC, Rels.ACCESS_GENERIC,
                    "Open", null, null));
        }
        return h;
    }

    private Map<String, Object> programmeData(Store.Programme p) {
        return obj("start", iso(p.start), "end", iso(p.end), "title", p.title(), "episode", p.episode,
                "description", text(p.show.description), "actors", text(p.show.actors),
                "director", text(p.show.director), "length", Store.isoDuration(p.end - p.start),
                "channel", p.ch.term(), "popularity", p.show.popularity);
    }

    private void programmeCommon(Ctx c, Hal h, Store.Programme p, boolean recordingView) {
        h.link(Rels.MEDIA_CHANNEL, ch(p.ch), p.ch.name, p.ch.name, Rels.P_CHANNEL);
        for (Store.Sub s : st.subsFor(c.user.username, p)) h.embed(Rels.SUBSCRIPTION, subscription(c, s));
        boolean recordable = "tv".equals(p.ch.type) && p.ch.purchased;
        if (recordable && !recordingView && p.end > c.now) h.embed(Rels.RECORD_INTENT_FORM, recordForm(p, false));
        if (recordable && !recordingView) h.embed(Rels.SCHEDULE_SUBSCRIPTION_FORM, recordForm(p, true));
        if (recordable && recordingView) h.embed(Rels.RECORD_SUBSCRIPTION_FORM, recordForm(p, true));
    }

    Hal programme(Ctx c, Store.Programme p) {
        String term = "pr-" + p.id;
        Hal h = media(pr(p), Rels.P_PROGRAM, term, p.title(), programmeData(p), img("program", term));
        if (st.hasRecording(c.user.username, p, c.now)) {
            h.link(Rels.MEDIA_RECORDING, rc(p), "rc-" + p.id, p.title(), Rels.P_RECORDING);
        }
        programmeCommon(c, h, p, false);
        return h;
    }

    Hal recording(Ctx c, Store.Programme p, boolean withSession) {
        String term = "rc-" + p.id;
        Hal h = media(rc(p), Rels.P_RECORDING, term, p.title(), programmeData(p), img("program", "pr-" + p.id));
        h.link(Rels.MEDIA_PROGRAM, pr(p), "pr-" + p.id, p.title(), Rels.P_PROGRAM);
        h.link(Rels.PLAYBACK_SESSION, rc(p) + "/session", term, p.title(), null);
        castLinks(h, rc(p));
        programmeCommon(c, h, p, true);
        if (withSession) sessionOf(c, term).ifPresent(s -> h.embed(Rels.SESSION, session(c, s, false)));
        return h;
    }

    boolean playable(Ctx c, Store.Vod v) {
        return "open".equals(v.access) || "service".equals(v.access)
                || st.rental(c.user.username, v.id, c.now) != null;
    }

    Hal vod(Ctx c, Store.Vod v, boolean withSession) {
        String href = vd(v);
        Map<String, Object> data = obj("description", text(v.description), "actors", text(v.actors),
                "director", text(v.director), "plot", text(v.plot), "genre", text(v.genre),
                "country", text(v.country), "language", text(v.language), "tagline", text(v.tagline),
                "subtitle_languages", text(v.subtitles), "age_rating", v.ageRating,
                "available_from", v.availableFrom, "available_until", v.availableUntil,
                "length", Store.isoDuration(v.minutes * Store.MIN), "year", v.year, "kind", v.kind,
                "access", v.access, "popularity", v.popularity);
        if (v.series != null) {
            data.put("series", obj("id", "se-" + v.series.id, "title", v.series.title,
                    "season", v.season, "episode", v.episode));
        }
        Hal h = media(href, Rels.P_VOD, v.term(), v.title, data, img("poster", v.term()));
        for (Integer id : v.cats) {
            Store.Category cat = st.categories.get(id);
            if (cat == null) continue;
            h.addLink(Rels.MEDIA_CATEGORY, ct(cat), cat.term(), cat.name, Rels.P_CATEGORY);
            h.embed(Rels.MEDIA_CATEGORY, category(cat));
        }
        Store.Provider p = st.providers.get(v.provider);
        if (p != null) {
            h.link(Rels.MEDIA_PROVIDER, pv(p), p.term(), p.name, Rels.P_PROVIDER);
            h.embed(Rels.MEDIA_PROVIDER, provider(c, p));
        }
        if (v.series != null) {
            h.link(Rels.MEDIA_SERIES, queryHref(List.of(obj("type", "profile", "term", "vd"),
                    obj("type", "group-key", "term", "series:se-" + v.series.id)), "partial"), null, v.series.title, null);
        }
        if (v.trailer) h.link(Rels.TRAILER_SESSION, href + "/trailer-session", "trailer", v.title, null);
        Store.Rental r = st.rental(c.user.username, v.id, c.now);
        if (playable(c, v)) {
            h.link(Rels.PLAYBACK_SESSION, href + "/session", v.term(), v.title, null);
            castLinks(h, href);
        } else if (!v.products.isEmpty()) {
            h.link(Rels.PURCHASE_FORM, href + "/purchase-form", "express-purchase", v.title, null);
        }
        for (Integer id : v.products) {
            Store.Product prod = st.products.get(id);
            if (prod == null) continue;
            h.addLink(Rels.PRODUCT, pd(prod), "one-time:" + prod.period, prod.name, Rels.P_PRODUCT);
            h.embed(Rels.PRODUCT, product(prod));
        }
        if (r != null) {
            h.embed(Rels.ACCESS, access(href + "/access/vod", Rels.P_ACCESS_SERVICE, Rels.ACCESS_VOD, "Rental",
                    r.start, r.end));
        } else if (!"rent".equals(v.access)) {
            h.embed(Rels.ACCESS, access(href + "/access/" + v.access, Rels.P_ACCESS_SERVICE, Rels.ACCESS_PACKAGE,
                    "open".equals(v.access) ? "Free" : "Included", null, null));
        }
        h.embed(Rels.IMAGE, Hal.of().self(img("poster", v.term()), Rels.P_POSTER, "poster", v.title)
                .prop("type", "poster").prop("alt", v.title).link(Rels.DESCRIBES, img("poster", v.term())));
        h.embed(Rels.IMAGE, Hal.of().self(img("backdrop", v.term()), Rels.P_BACKDROP, "backdrop", v.title)
                .prop("type", "backdrop").prop("alt", v.title).link(Rels.DESCRIBES, img("backdrop", v.term())));
        h.embed(Rels.RATING, Hal.of().self(href + "/rating", Rels.P_RATING, "stars", v.title)
                .prop("max", "5").prop("min", "0").prop("step", "0.5").prop("value", String.valueOf(v.stars))
                .prop("system", "stars"));
        if (withSession) sessionOf(c, v.term()).ifPresent(s -> h.embed(Rels.SESSION, session(c, s, false)));
        return h;
    }

    Hal product(Store.Product p) {
        return Hal.of().self(pd(p), Rels.P_PRODUCT, "one-time:" + p.period, p.name)
                .prop("name", p.name).prop("period", p.period)
                .prop("pricing", obj("formattedPrice", p.price));
    }

    Hal subscription(Ctx c, Store.Sub s) {
        Hal h = Hal.of().self(sb(s), Rels.P_SUBSCRIPTION, s.kind, s.title).prop("name", s.title)
                .prop("kind", s.kind).prop("created", String.valueOf(s.created));
        Store.Channel ch = st.channels.get(s.channel);
        if (ch != null) h.link(Rels.MEDIA_CHANNEL, ch(ch), ch.name, ch.name, Rels.P_CHANNEL);
        h.link(Rels.RECORD_LOCATION, s.location == null ? recordLocation() : s.location, "network", "network", null);
        Store.Programme p = s.programme == null ? null : st.programmes.get(s.programme);
        if (p != null) {
            h.link(Rels.MEDIA_PROGRAM, pr(p), "pr-" + p.id, p.title(), Rels.P_PROGRAM);
            if (st.userRecording(s.user, p, c.now)) {
                h.link(Rels.MEDIA_RECORDING, rc(p), "rc-" + p.id, p.title(), Rels.P_RECORDING);
            }
        }
        return h;
    }

    // ---------------------------------------------------------------- sessions

    java.util.Optional<Store.PSession> sessionOf(Ctx c, String media) {
        for (Store.PSession s : st.sessions.values()) {
            if (s.user.equals(c.user.username) && s.media.equals(media) && s.position > 0) return java.util.Optional.of(s);
        }
        return java.util.Optional.empty();
    }

    String mediaTitle(String media) {
        int id = Integer.parseInt(media.substring(3));
        if (media.startsWith("ch-")) return st.channels.get(id).name;
        if (media.startsWith("rc-")) return st.programmes.get(id).title();
        Store.Vod v = st.vods.get(id);
        return media.startsWith("tr-") ? v.title + " (trailer)" : v.title;
    }

    /** A continue-watching Session (name, position, embedded media). */
    Hal session(Ctx c, Store.PSession s, boolean withMedia) {
        String title = mediaTitle(s.media);
        Hal h = Hal.of().self(ss(s), Rels.P_SESSION, "ss-" + s.id, title).prop("name", title)
                .prop("position", Store.isoDuration(s.position)).prop("media", s.media)
                .prop("updated", String.valueOf(s.updated));
        if (withMedia) {
            int id = Integer.parseInt(s.media.substring(3));
            if (s.media.startsWith("vd-")) h.embed(Rels.MEDIA_VOD, vod(c, st.vods.get(id), false));
            if (s.media.startsWith("rc-")) h.embed(Rels.MEDIA_RECORDING, recording(c, st.programmes.get(id), false));
        }
        return h;
    }

    /** The playback-session body: timing, position, stream links and ONLY the three session forms embedded. */
    Hal playback(Ctx c, Store.PSession s, String mediaHref) {
        String title = mediaTitle(s.media), href = ss(s);
        boolean live = s.media.startsWith("ch-");
        Map<String, Object> tmpl = obj("session", "ss-" + s.id);
        return Hal.of().self(href, Rels.P_SESSION, "ss-" + s.id, title).prop("name", title)
                .prop("start", String.valueOf(s.start)).prop("end", String.valueOf(s.end))
                .prop("position", Store.isoDuration(s.position))
                .prop("constraints", obj("skipForwardAllowed", !live, "isTimeshifting", !live))
                .link(Rels.PLAYBACK_URL, stream(s.media)).link(Rels.PLAYBACK_URI, stream(s.media))
                .link(Rels.MEDIA, mediaHref)
                .embed(Rels.EXTEND_FORM, form("POST", href + "/extend", Rels.T_EXTEND, tmpl, obj("length", obj("type", "string"))))
                .embed(Rels.EXPIRE_FORM, form("POST", href + "/expire", Rels.T_EXPIRE, tmpl, obj("position", obj("type", "string"))))
                .embed(Rels.BOOKMARK_FORM, form("POST", href + "/bookmark", Rels.T_BOOKMARK, tmpl, obj("position", obj("type", "string"))));
    }

    /**
     * The HLS playlists of a stream; null for an unknown media. index.m3u8 is the master playlist: a
     * rendition per audio language (one without a language when the data names none) and per subtitle
     * language, and a video variant for TV channels and videos (radio is audio only). Any other name
     * is a media playlist of 10 s segments: a VOD, trailer ("tr-", the VOD's length) or recording has
     * them all and #EXT-X-ENDLIST; a live channel's window has no end.
     */
    String playlist(String key, String file) {
        String[] k = key.split("-", 2);
        int id = k.length == 2 && k[1].matches("\\d{1,9}") ? Integer.parseInt(k[1]) : -1;
        Store.Channel ch = k[0].equals("ch") ? st.channels.get(id) : null;
        Store.Programme p = k[0].equals("rc") ? st.programmes.get(id) : null;
        Store.Vod v = k[0].equals("vd") || k[0].equals("tr") ? st.vods.get(id) : null;
        if (ch == null && p == null && (v == null || k[0].equals("tr") && !v.trailer)) return null;
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        if (!file.equals("index.m3u8")) {
            long ms = v != null ? v.minutes * Store.MIN : p != null ? p.end - p.start : 30_000;
            m.append("#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (long t = 0; t < ms; t += 10_000) {
                m.append("#EXTINF:").append(Math.min(10_000, ms - t) / 1000.0).append(",\n")
                        .append(file.replace(".m3u8", "-" + t / 10_000 + (file.startsWith("subs") ? ".vtt\n" : ".ts\n")));
            }
            return ch != null ? m.toString() : m.append("#EXT-X-ENDLIST\n").toString();
        }
        boolean video = v != null || "tv".equals((ch != null ? ch : p.ch).type);
        for (String a : (v == null ? "" : v.language).split(",\\s*")) {
            String name = a.isEmpty() ? "main" : a;
            m.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"").append(name).append(a.isEmpty() ? "\"" : "\",LANGUAGE=\"" + a + "\"")
                    // Without a video variant the one audio rendition is the variant's own media.
                    .append(video ? ",URI=\"audio-" + name + ".m3u8\"\n" : "\n");
        }
        String subs = v == null ? "" : v.subtitles;
        for (String s : subs.isBlank() ? new String[0] : subs.split(",\\s*")) {
            m.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"").append(s).append("\",LANGUAGE=\"").append(s)
                    .append("\",URI=\"subs-").append(s).append(".m3u8\"\n");
        }
        return m.append("#EXT-X-STREAM-INF:").append(video ? "BANDWIDTH=2528000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\""
                : "BANDWIDTH=128000,CODECS=\"mp4a.40.2\"").append(",AUDIO=\"audio\"").append(subs.isBlank() ? "" : ",SUBTITLES=\"subs\"")
                .append(video ? "\nvideo.m3u8\n" : "\naudio.m3u8\n").toString();
    }

    // ---------------------------------------------------------------- devices

    Hal device(Store.Device d) { return device(d, null); }

    /** With a media href, the push-intent link names both: {@code <media self>/devices/<dv-id>/push-intent}. */
    Hal device(Store.Device d, String mediaHref) {
        String href = dv(d);
        return Hal.of().self(href, Rels.P_DEVICE_RESOURCE, d.name, d.title)
                .prop("id", d.id).prop("deviceId", d.serial).prop("name", d.name).prop("title", d.title)
                .prop("serial", d.serial).prop("firmware", d.firmware == null ? "" : d.firmware)
                .prop("model", d.model == null ? "" : d.model).prop("mac", d.mac == null ? "" : d.mac)
                .prop("deviceType", d.type == null ? "" : d.type).prop("deviceProfile", d.profile)
                .link(Rels.NOTIFICATION_TOKEN, href + "/notification-token")
                .link(Rels.PUSH_INTENT, (mediaHref == null ? href : mediaHref + "/devices/" + d.id) + "/push-intent", d.name, d.title, null)
                .embed(Rels.EDIT_FORM, form("PATCH", href, Rels.T_JSON_PATCH, obj(), obj(
                        "firmware", obj("path", "/firmware", "maxlength", 64),
                        "name", obj("path", "/name", "maxlength", 50, "pattern", "[\\p{L}0-9 _\\-.,:;]{1,50}"))));
    }

    // ---------------------------------------------------------------- options shared by the media root and results

    List<Object> options(Ctx c) {
        List<Object> cats = new ArrayList<>(), provs = new ArrayList<>();
        for (Store.Category cat : st.categories.values()) {
            if (cat.usage.contains("vd")) cats.add(obj("label", cat.name, "datalistTerm", cat.term(), "value", cat.term()));
        }
        for (Store.Provider p : st.providers.values()) provs.add(obj("label", p.name, "value", p.term()));
        return List.of(
                obj("name", "profile", "multiple", false, "options", List.of(
                        obj("label", "Programmes", "value", "pr"), obj("label", "Recordings", "value", "rc"),
                        obj("label", "Movies and series", "value", "vd"), obj("label", "Channels", "value", "ch"),
                        obj("label", "Categories", "value", "ct"), obj("label", "Providers", "value", "pv"))),
                obj("name", "order", "multiple", false, "options", List.of(
                        obj("label", "Latest", "value", "LATEST"), obj("label", "Oldest", "value", "OLDEST"),
                        obj("label", "Most popular", "value", "POPULARITY"),
                        obj("label", "Most recorded", "value", "MOST_RECORDED"))),
                obj("name", "category", "multiple", true, "options", cats),
                obj("name", "provider", "multiple", true, "list", Rels.PROVIDER_OPTION, "options", provs),
                obj("name", "title", "multiple", false));
    }

    /** Adds the provider-option link and the embedded providers that the provider option refers to. */
    void providerOptions(Ctx c, Hal h) {
        h.link(Rels.PROVIDER_OPTION, queryHref(List.of(obj("type", "profile", "term", "pv")), "full"));
        for (Store.Provider p : st.providers.values()) h.embed(Rels.PROVIDER_OPTION, provider(c, p));
    }
}
