// Stands in for the media service ("HAL over HTTP" API) — a test/dev stand-in, not the real service.
package halstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small HAL resource builder: properties, then _links, then _embedded (embedded rels are always arrays). */
final class Hal {
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final Map<String, Object> links = new LinkedHashMap<>();
    private final Map<String, List<Object>> embedded = new LinkedHashMap<>();

    static Hal of() { return new Hal(); }

    Hal prop(String key, Object value) {
        props.put(key, value);
        return this;
    }

    Object prop(String key) { return props.get(key); }

    static Map<String, Object> linkMap(String href, String name, String title, String profile) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("href", href);
        if (name != null) l.put("name", name);
        if (title != null) l.put("title", title);
        if (profile != null) l.put("profile", profile);
        return l;
    }

    /** Sets a single link object for the rel (replaces an earlier one). */
    Hal link(String rel, String href, String name, String title, String profile) {
        links.put(rel, linkMap(href, name, title, profile));
        return this;
    }

    Hal link(String rel, String href) { return link(rel, href, null, null, null); }

    Hal self(String href, String profile, String name, String title) {
        return link(Rels.SELF, href, name, title, profile);
    }

    /** Adds a link to an array-valued rel. */
    @SuppressWarnings("unchecked")
    Hal addLink(String rel, String href, String name, String title, String profile) {
        Object cur = links.get(rel);
        List<Object> arr;
        if (cur instanceof List) arr = (List<Object>) cur;
        else {
            arr = new ArrayList<>();
            if (cur != null) arr.add(cur);
            links.put(rel, arr);
        }
        arr.add(linkMap(href, name, title, profile));
        return this;
    }

    Hal embed(String rel, Object resource) {
        embedded.computeIfAbsent(rel, k -> new ArrayList<>()).add(resource);
        return this;
    }

    /** Embeds all resources under the rel; the rel is present (as []) even when the collection is empty. */
    Hal embedAll(String rel, Collection<?> resources) {
        embedded.computeIfAbsent(rel, k -> new ArrayList<>()).addAll(resources);
        return this;
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>(props);
        if (!links.isEmpty()) m.put("_links", links);
        if (!embedded.isEmpty()) m.put("_embedded", embedded);
        return m;
    }
}
