// Stands in for the media service ("HAL over HTTP" API) — a test/dev stand-in, not the real service.
package halstub;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static halstub.Json.obj;

/**
 * A media query (MediaQueryFilter JSON): term filtering with must/should/must-not logic, ordering,
 * grouping into buckets and paging. Should-terms are OR-ed; a term that does not apply to an item's
 * kind (e.g. channel-type on a movie) is ignored for that item.
 */
final class Query {
    static final List<String> KINDS = List.of("ch", "pr", "rc", "vd", "ct", "pv");

    static final class Term {
        String type, logic, term;
        List<String> words;
    }

    record Item(String kind, Object e) { }

    final List<Object> rawTerms = new ArrayList<>();
    final List<Term> terms = new ArrayList<>();
    int page = 1, limit = 20;
    String view = "partial";

    /** Reads {"query":{"terms":[…]},"limit":"300","page":"1","view":"partial"}. */
    static Query fromBody(Map<String, Object> body) {
        Query q = new Query();
        Map<String, Object> query = Json.map(body.get("query"));
        List<Object> list = query.containsKey("terms") ? Json.list(query, "terms") : Json.list(body, "terms");
        for (Object o : list) {
            Map<String, Object> m = Json.map(o);
            Term t = new Term();
            t.type = Json.str(m, "type", "").toLowerCase(Locale.ROOT);
            t.logic = Json.str(m, "logic", "must").toLowerCase(Locale.ROOT);
            t.term = Json.str(m, "term", "").trim();
            t.words = t.term.isEmpty() ? List.of() : Arrays.asList(t.term.split("\\s+"));
            q.terms.add(t);
            q.rawTerms.add(m);
        }
        q.page = (int) Math.max(1, Json.num(body, "page", 1));
        q.limit = (int) Math.min(1000, Math.max(1, Json.num(body, "limit", 20)));
        q.view = Json.str(body, "view", "partial");
        return q;
    }

    /** Reads a GET-able query href: q = base64url JSON, plus page/limit/view parameters. */
    static Query fromParams(Map<String, String> params) {
        Map<String, Object> body = new LinkedHashMap<>();
        String q = params.get("q");
        if (q != null) body = Json.parseObject(new String(Base64.getUrlDecoder().decode(q), StandardCharsets.UTF_8));
        for (String k : List.of("page", "limit", "view")) if (params.containsKey(k)) body.put(k, params.get(k));
        return fromBody(body);
    }

    private Term first(String type) {
        for (Term t : terms) if (t.type.equals(type)) return t;
        return null;
    }

    // ---------------------------------------------------------------- item properties

    private static Store.Channel channelOf(Item it) {
        if (it.e instanceof Store.Channel) return (Store.Channel) it.e;
        if (it.e instanceof Store.Programme) return ((Store.Programme) it.e).ch;
        return null;
    }

    private static String title(Item it) {
        Object e = it.e;
        if (e instanceof Store.Channel) return ((Store.Channel) e).name;
        if (e instanceof Store.Programme) return ((Store.Programme) e).title();
        if (e instanceof Store.Vod) return ((Store.Vod) e).title;
        if (e instanceof Store.Category) return ((Store.Category) e).name;
        return ((Store.Provider) e).name;
    }

    private static String term(Item it) {
        Object e = it.e;
        if (e instanceof Store.Channel) return ((Store.Channel) e).term();
        if (e instanceof Store.Programme) return it.kind + "-" + ((Store.Programme) e).id;
        if (e instanceof Store.Vod) return ((Store.Vod) e).term();
        if (e instanceof Store.Category) return ((Store.Category) e).term();
        return ((Store.Provider) e).term();
    }

    private Set<String> cats(Store st, Item it) {
        Set<String> s = new HashSet<>();
        Object e = it.e;
        if (e instanceof Store.Channel) for (int c : ((Store.Channel) e).cats) s.add("ct-" + c);
        if (e instanceof Store.Programme) {
            Store.Programme p = (Store.Programme) e;
            s.add("ct-" + p.show.category);
            for (int c : p.ch.cats) s.add("ct-" + c);
        }
        if (e instanceof Store.Vod) for (int c : ((Store.Vod) e).cats) s.add("ct-" + c);
        if (e instanceof Store.Category) s.add(((Store.Category) e).term());
        return s;
    }

    private static int popularity(Item it) {
        Object e = it.e;
        if (e instanceof Store.Channel) return ((Store.Channel) e).popularity;
        if (e instanceof Store.Programme) return ((Store.Programme) e).show.popularity;
        if (e instanceof Store.Vod) return ((Store.Vod) e).popularity;
        return 0;
    }

    private static long time(Item it) {
        if (it.e instanceof Store.Programme) return ((Store.Programme) it.e).start;
        if (it.e instanceof Store.Vod) return ((Store.Vod) it.e).availableFrom;
        return 0;
    }

    private static long natural(Item it) {
        Object e = it.e;
        if (e instanceof Store.Channel) return ((Store.Channel) e).number;
        if (e instanceof Store.Programme) return ((Store.Programme) e).start;
        if (e instanceof Store.Vod) return ((Store.Vod) e).order;
        if (e instanceof Store.Category) return ((Store.Category) e).order;
        return ((Store.Provider) e).id;
    }

    private static int family(Item it) {
        switch (it.kind) {
            case "ch": return 0;
            case "pr": case "rc": return 1;
            case "vd": return 2;
            case "ct": return 3;
            default: return 4;
        }
    }

    static long instant(String s, long now) {
        if (s == null || s.isBlank() || s.equalsIgnoreCase("now")) return now;
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return Instant.parse(s).toEpochMilli();
        }
    }

    // ---------------------------------------------------------------- term tests (null = does not apply)

    private Boolean test(Store st, Render.Ctx c, Term t, Item it) {
        String k = it.kind;
        Store.Channel ch = channelOf(it);
        List<String> w = t.words;
        switch (t.type) {
            case "channel":
                return ch == null || k.equals("ct") ? null : w.contains(ch.term());
            case "channel-type":
                return ch == null ? null : w.contains(ch.type);
            case "channel-list":
                if (!k.equals("ch")) return null;
                return (w.contains("listed")) || (w.contains("personal") && st.personalChannels(c.user).contains(ch.id))
                        || (w.contains("autorecorded") && ch.catchupDays > 0)
                        || (w.contains("autorecordable") && ch.purchased && "tv".equals(ch.type));
            case "player":
                return k.equals("ch") ? st.personalChannels(c.user).contains(ch.id) : null;
            case "category": {
                if (k.equals("pv")) return null;
                Set<String> s = cats(st, it);
                for (String x : w) if (s.contains(x)) return true;
                return false;
            }
            case "category-level":
                return k.equals("ct") ? w.contains(String.valueOf(((Store.Category) it.e).level)) : null;
            case "usage":
                if (!k.equals("ct")) return null;
                for (String x : w) if (((Store.Category) it.e).usage.contains(x)) return true;
                return false;
            case "provider":
                if (k.equals("vd")) return w.contains("pv-" + ((Store.Vod) it.e).provider);
                return k.equals("pv") ? w.contains(((Store.Provider) it.e).term()) : null;
            case "rating": {
                Store.Provider p = k.equals("pv") ? (Store.Provider) it.e
                        : k.equals("vd") ? st.providers.get(((Store.Vod) it.e).provider) : null;
                if (!k.equals("pv") && !k.equals("vd")) return null;
                boolean explicit = p != null && p.explicit;
                return w.contains("explicit") == explicit;
            }
            case "search": {
                List<String> tw = Arrays.asList(title(it).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
                for (String x : w) {
                    String pre = x.toLowerCase(Locale.ROOT).replace("*", "");
                    if (pre.isEmpty()) continue;
                    if (tw.stream().noneMatch(y -> y.startsWith(pre))) return false;
                }
                return true;
            }
            case "title":
                return title(it).toLowerCase(Locale.ROOT).contains(t.term.toLowerCase(Locale.ROOT));
            case "similar": {
                if (w.contains(term(it))) return false;
                Set<String> mine = cats(st, it);
                for (String ref : w) {
                    Item other = lookup(st, ref);
                    if (other == null) continue;
                    if (other.kind.equals("vd") != k.equals("vd")) continue;
                    for (String x : cats(st, other)) if (mine.contains(x)) return true;
                }
                return false;
            }
            case "access": {
                if (!k.equals("vd")) return null;
                Store.Vod v = (Store.Vod) it.e;
                return (w.contains("vod") && st.rental(c.user.username, v.id, c.now) != null)
                        || (w.contains("open") && "open".equals(v.access))
                        || (w.contains("service") && "service".equals(v.access));
            }
            case "start-interval": {
                if (!(it.e instanceof Store.Programme)) return null;
                String[] parts = t.term.split("[\\s,/]+");
                if (parts.length < 2) return null;
                long from = instant(parts[0], c.now), to = instant(parts[1], c.now);
                Store.Programme p = (Store.Programme) it.e;
                return p.start < to && p.end > from;
            }
            case "ongoing": {
                if (!(it.e instanceof Store.Programme)) return null;
                long at = instant(t.term, c.now);
                Store.Programme p = (Store.Programme) it.e;
                return first("ongoing-limit") != null ? p.end > at : p.start <= at && p.end > at;
            }
            case "record-subscription":
                return it.e instanceof Store.Programme ? !st.subsFor(c.user.username, (Store.Programme) it.e).isEmpty() : null;
            case "group-key":
                return groupKeyMatches(t.term, it);
            default:
                return null; // profile, order, group, ongoing-limit and unknown terms are not filters
        }
    }

    private static boolean groupKeyMatches(String key, Item it) {
        if (key.startsWith("series:")) {
            return it.e instanceof Store.Vod && ((Store.Vod) it.e).series != null
                    && key.equals("series:se-" + ((Store.Vod) it.e).series.id);
        }
        return key.equals(groupKey("title", it));
    }

    static String groupKey(String group, Item it) {
        if (it.e instanceof Store.Vod) {
            Store.Vod v = (Store.Vod) it.e;
            if (v.series != null) return "series:se-" + v.series.id;
            return group.equals("title") ? "title:" + v.title : "vd:" + v.id;
        }
        if (it.e instanceof Store.Programme) return "title:" + ((Store.Programme) it.e).title();
        return term(it);
    }

    private static Item lookup(Store st, String term) {
        String[] p = term.split("-", 2);
        if (p.length < 2 || !p[1].matches("\\d+")) return null;
        int id = Integer.parseInt(p[1]);
        Object e = switch (p[0]) {
            case "ch" -> st.channels.get(id);
            case "pr", "rc" -> st.programmes.get(id);
            case "vd" -> st.vods.get(id);
            case "ct" -> st.categories.get(id);
            case "pv" -> st.providers.get(id);
            default -> null;
        };
        return e == null ? null : new Item(p[0], e);
    }

    // ---------------------------------------------------------------- evaluation

    private Set<String> kinds() {
        Set<String> ks = new java.util.LinkedHashSet<>();
        for (Term t : terms) if (t.type.equals("profile")) for (String w : t.words) if (KINDS.contains(w)) ks.add(w);
        if (!ks.isEmpty()) return ks;
        for (Term t : terms) {
            if (Set.of("channel", "start-interval", "ongoing", "record-subscription").contains(t.type)) return Set.of("pr");
        }
        for (Term t : terms) if (Set.of("channel-type", "channel-list", "player").contains(t.type)) return Set.of("ch");
        return Set.of("vd");
    }

    private List<Item> candidates(Store st, Render.Ctx c, Set<String> kinds) {
        List<Item> l = new ArrayList<>();
        if (kinds.contains("ch")) for (Store.Channel x : st.channels.values()) l.add(new Item("ch", x));
        if (kinds.contains("pr")) for (Store.Programme x : st.programmes.values()) l.add(new Item("pr", x));
        if (kinds.contains("rc")) {
            boolean byChannel = first("channel") != null; // recordings of named channels include their catch-up
            for (Store.Programme x : st.programmes.values()) {
                if (st.userRecording(c.user.username, x, c.now)
                        || (byChannel && st.catchupRecording(x, c.now) && !st.deleted(c.user.username, x))) l.add(new Item("rc", x));
            }
        }
        if (kinds.contains("vd")) {
            for (Store.Vod v : st.vods.values()) {
                Store.Provider p = st.providers.get(v.provider);
                if (p != null && (p.explicit || p.pin) && !c.elevated) continue; // restricted without the PIN token
                l.add(new Item("vd", v));
            }
        }
        if (kinds.contains("ct")) for (Store.Category x : st.categories.values()) l.add(new Item("ct", x));
        if (kinds.contains("pv")) for (Store.Provider x : st.providers.values()) l.add(new Item("pv", x));
        return l;
    }

    private boolean accept(Store st, Render.Ctx c, Item it) {
        boolean anyShould = false, shouldHit = false;
        for (Term t : terms) {
            Boolean r = test(st, c, t, it);
            if (r == null) continue;
            switch (t.logic) {
                case "must-not": if (r) return false; break;
                case "should": anyShould = true; shouldHit |= r; break;
                default: if (!r) return false;
            }
        }
        return !anyShould || shouldHit;
    }

    private Comparator<Item> comparator(Store st) {
        Comparator<Item> nat = Comparator.comparingInt(Query::family).thenComparingLong(Query::natural)
                .thenComparing(Item::kind).thenComparing(Query::term);
        Term o = first("order");
        String order = o == null ? "" : o.term.toUpperCase(Locale.ROOT);
        switch (order) {
            case "LATEST": return Comparator.comparingInt(Query::family).thenComparing(Comparator.comparingLong(Query::time).reversed()).thenComparing(nat);
            case "OLDEST": return Comparator.comparingInt(Query::family).thenComparingLong(Query::time).thenComparing(nat);
            case "POPULARITY": return Comparator.comparing((Item it) -> -popularity(it)).thenComparing(nat);
            case "MOST_RECORDED": return Comparator.comparing((Item it) -> -(st.recordCount(title(it)) * 1000 + popularity(it))).thenComparing(nat);
            default: return nat;
        }
    }

    /** Runs the query and builds the result page (items under xrtv:media-item, or buckets under xrtv:media-bucket). */
    Hal run(Render r, Render.Ctx c) {
        Store st = r.st;
        Set<String> kinds = kinds();
        List<Item> items = new ArrayList<>();
        for (Item it : candidates(st, c, kinds)) if (accept(st, c, it)) items.add(it);
        items.sort(comparator(st));

        Term ol = first("ongoing-limit");
        if (ol != null) {
            int lim = ol.words.isEmpty() ? 2 : Integer.parseInt(ol.words.get(0));
            int off = ol.words.size() > 1 ? Integer.parseInt(ol.words.get(1)) : 0;
            Map<Object, Integer> seen = new HashMap<>();
            List<Item> kept = new ArrayList<>();
            List<Item> byStart = new ArrayList<>(items);
            byStart.sort(Comparator.comparingLong(Query::natural));
            Set<Item> keep = new HashSet<>();
            for (Item it : byStart) {
                Object key = channelOf(it) == null ? it : channelOf(it);
                int n = seen.merge(key, 1, Integer::sum) - 1;
                if (n >= off && n < off + lim) keep.add(it);
            }
            for (Item it : items) if (keep.contains(it)) kept.add(it);
            items = kept;
        }

        Term group = first("group");
        List<Object> entries = new ArrayList<>();
        int total;
        int from = (page - 1) * limit;
        if (group != null) {
            String g = group.term.toLowerCase(Locale.ROOT).contains("title") ? "title" : "series";
            Map<String, List<Item>> groups = new LinkedHashMap<>();
            for (Item it : items) groups.computeIfAbsent(groupKey(g, it), k -> new ArrayList<>()).add(it);
            List<Map.Entry<String, List<Item>>> all = new ArrayList<>(groups.entrySet());
            total = all.size();
            for (int i = from; i < Math.min(total, from + limit); i++) entries.add(bucket(r, c, all.get(i).getKey(), all.get(i).getValue()));
        } else {
            total = items.size();
            for (int i = from; i < Math.min(total, from + limit); i++) entries.add(item(r, c, items.get(i), true));
        }

        int pages = Math.max(1, (total + limit - 1) / limit);
        Hal h = Hal.of().prop("query", obj("terms", rawTerms))
                .prop("page", obj("number", page, "size", limit, "totalElements", total, "totalPages", pages))
                .prop("count", total)
                .prop("options", kinds.contains("vd") ? r.options(c) : List.of())
                .self(href(r, page), Rels.P_PAGE, "page-" + page, null);
        if (page < pages) h.link(Rels.NEXT, href(r, page + 1));
        if (page > 1) h.link(Rels.PREVIOUS, href(r, page - 1));
        h.link(Rels.FIRST, href(r, 1)).link(Rels.LAST, href(r, pages));
        h.link(Rels.QUERY, r.api + Rels.QUERY_PATH).link(Rels.QUERY_FORM, r.api + Rels.QUERY_PATH);
        h.link(Rels.VIEWS, href(r, page) + "&view=extended", "extended", "Extended view", null);
        h.embedAll(group != null ? Rels.MEDIA_BUCKET : Rels.MEDIA_ITEM, entries);
        if (kinds.contains("vd") && page == 1) r.providerOptions(c, h);
        return h;
    }

    private String href(Render r, int n) {
        return r.queryHref(rawTerms, view) + "&page=" + n + "&limit=" + limit;
    }

    static Object item(Render r, Render.Ctx c, Item it, boolean full) {
        switch (it.kind) {
            case "ch": return r.channel(c, (Store.Channel) it.e);
            case "pr": return r.programme(c, (Store.Programme) it.e);
            case "rc": return r.recording(c, (Store.Programme) it.e, full);
            case "vd": return r.vod(c, (Store.Vod) it.e, full);
            case "ct": return r.category((Store.Category) it.e);
            default: return r.provider(c, (Store.Provider) it.e);
        }
    }

    private Hal bucket(Render r, Render.Ctx c, String key, List<Item> members) {
        String name = key.startsWith("series:")
                ? r.st.series.get(Integer.parseInt(key.substring(10))).title
                : key.startsWith("title:") ? key.substring(6) : title(members.get(0));
        List<Object> bt = new ArrayList<>();
        for (int i = 0; i < terms.size(); i++) {
            String type = terms.get(i).type;
            if (type.equals("group") || type.equals("group-key") || (key.startsWith("series:") && type.equals("order"))) continue;
            bt.add(rawTerms.get(i));
        }
        bt.add(obj("type", "group-key", "term", key));
        String href = r.queryHref(bt, view);
        Hal b = Hal.of().self(href, Rels.P_BUCKET, key, name).prop("key", name).prop("count", members.size())
                .prop("query", obj("terms", bt)).link(Rels.MEDIA, href, key, name, null)
                .embed(Rels.META, obj("data", obj("key", name, "group", key, "count", members.size())));
        for (int i = 0; i < Math.min(3, members.size()); i++) b.embed(Rels.TOP_HIT, item(r, c, members.get(i), false));
        return b;
    }
}
