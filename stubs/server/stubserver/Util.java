/*
 * Part of the replacement of the app's backend, for tests and local runs only. It was written from
 * the client code (kz.albevo.sdk, kz.dalteto), not from the real service.
 *
 * Small value helpers shared by the handlers: maps, loose numbers, value matching for searches.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class Util {
    private Util() { }

    /** A mutable ordered map from key/value pairs. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i].toString(), kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> copy(Object o) {
        return Params.JSON.convertValue(o, LinkedHashMap.class);
    }

    /** The child map under the key, created when missing or not a map. */
    static Map<String, Object> child(Map<String, Object> m, String key) {
        Object c = m.get(key);
        if (!(c instanceof Map)) {
            c = new LinkedHashMap<String, Object>();
            m.put(key, c);
        }
        return (Map<String, Object>) c;
    }

    /** A list from a list, the values of a map, a comma-separated text or a single value. */
    static List<Object> items(Object o) {
        if (o instanceof Collection) {
            return new ArrayList<>((Collection<Object>) o);
        }
        if (o instanceof Map) {
            return new ArrayList<>(((Map<String, Object>) o).values());
        }
        List<Object> out = new ArrayList<>();
        if (o != null && !o.toString().isEmpty()) {
            out.addAll(List.of(o.toString().split("\\s*,\\s*")));
        }
        return out;
    }

    static boolean isNumber(Object o) {
        if (o == null) {
            return false;
        }
        try {
            Double.parseDouble(o.toString().trim());
            return !o.toString().isBlank();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static long lng(Object o, long def) {
        return isNumber(o) ? (long) Double.parseDouble(o.toString().trim()) : def;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Numbers compare as numbers, anything else as case-insensitive text; null sorts last. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (isNumber(a) && isNumber(b)) {
            return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    /**
     * Whether a stored value satisfies a search filter value: scalar (equal), {"or": [...]} (any),
     * a bare list (all), {"from": x, "to": y} (range). A region key also matches its sub-regions.
     */
    static boolean matches(Object have, Object want, boolean region) {
        if (want instanceof Map) {
            Map<String, Object> w = (Map<String, Object>) want;
            if (w.containsKey("or")) {
                return items(w.get("or")).stream().anyMatch(x -> matches(have, x, region));
            }
            Object from = w.get("from");
            Object to = w.get("to");
            return have != null && (str(from).isEmpty() || compare(have, from) >= 0)
                    && (str(to).isEmpty() || compare(have, to) <= 0);
        }
        if (want instanceof List) {
            return ((List<Object>) want).stream().allMatch(x -> matches(have, x, region));
        }
        if (have instanceof Collection) {
            return ((Collection<Object>) have).stream().anyMatch(x -> matches(x, want, region));
        }
        if (have == null) {
            return false;
        }
        String h = have.toString();
        String w = str(want);
        return compare(h, w) == 0 || (region && h.startsWith(w + "/"));
    }
}
