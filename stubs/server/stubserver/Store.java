/*
 * Part of the replacement of the app's backend, for tests and local runs only. It was written from
 * the client code (kz.albevo.sdk, kz.dalteto), not from the real service.
 *
 * The in-memory data, loaded from the seed file, and its JSON forms as the client's parsers read
 * them. Tests may change it directly (e.g. a user's "balance"); synchronize on the store while the
 * server runs.
 */
package stubserver;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@SuppressWarnings("unchecked")
public final class Store {
    /** A 1x1 PNG used for every photo the seed names. */
    static final byte[] PLACEHOLDER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final DateTimeFormatter WATERMARK =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    public final Map<String, Object> seed;
    public final List<Map<String, Object>> users;
    public final List<Map<String, Object>> categories;
    public final List<Map<String, Object>> parameters;
    public final List<Map<String, Object>> adverts = new ArrayList<>();
    public final List<Map<String, Object>> threads = new ArrayList<>();
    public final List<Map<String, Object>> messages = new ArrayList<>();
    public final List<Map<String, Object>> comments = new ArrayList<>();
    public final List<Map<String, Object>> paymentLog = new ArrayList<>();
    public final List<Map<String, Object>> paymentAttempts = new ArrayList<>();
    public final List<Map<String, Object>> metrics = new ArrayList<>();
    public final List<Map<String, Object>> pushes = new ArrayList<>();
    public final List<Map<String, Object>> letters = new ArrayList<>();
    /** Mails the server "sent": activation links and password codes. */
    public final List<Map<String, Object>> mails = new ArrayList<>();
    /** token -> user id */
    public final Map<String, Long> tokens = new HashMap<>();
    /** file id -> {"mime-type", "bytes"} */
    public final Map<Long, Map<String, Object>> files = new HashMap<>();
    /** user id -> advert id -> {"note", "updated_at", "modified"}; deletions keep "deleted": true */
    public final Map<Long, Map<Long, Map<String, Object>>> favorites = new HashMap<>();
    /** Origin of the server, e.g. http://127.0.0.1:18080; set on start. */
    public String base = "http://127.0.0.1:18080";
    private long mSequence = 100000;

    public Store(String seedPath) throws Exception {
        seed = Params.JSON.readValue(new File(seedPath), Map.class);
        users = list(seed.get("users"));
        categories = list(seed.get("categories"));
        parameters = list(seed.get("parameters"));
        for (Map<String, Object> u : users) {
            u.putIfAbsent("localProjectId", u.get("id"));
            u.putIfAbsent("createdAt", now());
            u.putIfAbsent("balance", 0);
            u.putIfAbsent("region", "");
            u.putIfAbsent("regionId", "");
            if (u.get("logo") != null) {
                files.put(num(u.get("logo")), file("image/png", PLACEHOLDER));
            }
        }
        for (Map<String, Object> a : list(seed.get("adverts"))) {
            adverts.add(expand(a));
        }
        for (Map.Entry<String, Object> e : map(seed.get("favorites")).entrySet()) {
            for (Map<String, Object> f : list(e.getValue())) {
                favorites(Long.parseLong(e.getKey())).put(num(f.get("advert")), Util.map("note", f.get("note"),
                        "updated_at", now(), "modified", watermark()));
            }
        }
    }

    // ---- access for handlers and tests

    public synchronized long nextId() {
        return ++mSequence;
    }

    public Map<String, Object> user(long id) {
        return users.stream().filter(u -> num(u.get("id")) == id).findFirst().orElse(null);
    }

    public Map<String, Object> user(String email) {
        return email == null ? null : users.stream()
                .filter(u -> email.equalsIgnoreCase(String.valueOf(u.get("email")))).findFirst().orElse(null);
    }

    public Map<String, Object> advert(long id) {
        return adverts.stream().filter(a -> num(a.get("id")) == id).findFirst().orElse(null);
    }

    public Map<String, Object> category(long id) {
        return categories.stream().filter(c -> num(c.get("id")) == id).findFirst().orElse(null);
    }

    public Map<String, Object> parameter(String name) {
        return parameters.stream().filter(p -> Objects.equals(name, p.get("name"))).findFirst().orElse(null);
    }

    /** Issues a new API token for the user. */
    public String issueToken(long userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    /** The moderator's part: publishes an advert (temp or edit) into live; an edit copy replaces its advert's data. */
    public void publish(long advertId) {
        Map<String, Object> a = advert(advertId);
        Map<String, Object> edited = advert(num(svc(a).get("live_id")));
        if ("edit".equals(a.get("storage_id")) && edited != null) {
            data(edited).clear();
            data(edited).putAll(data(a));
            adverts.remove(a);
            a = edited;
        }
        a.put("storage_id", "live");
        Util.child(svc(a), "status").put("moder", Util.map("value", 3));
        sys(a).put("last_payment_date", now());
        touch(a);
    }

    public Map<Long, Map<String, Object>> favorites(long userId) {
        return favorites.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    /** The category and every category or section below it. */
    public List<Long> withDescendants(long id) {
        List<Long> out = new ArrayList<>(List.of(id));
        for (Map<String, Object> c : categories) {
            if (num(c.get("parent")) == id) {
                out.addAll(withDescendants(num(c.get("id"))));
            }
        }
        return out;
    }

    // ---- advert bookkeeping

    /** Turns a compact seed advert into the stored (client-shaped) form. */
    private Map<String, Object> expand(Map<String, Object> s) {
        String date = Instant.now().minus(num(s.get("days")), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        Map<String, Object> data = new LinkedHashMap<>(map(s.get("data")));
        data.put("title", s.get("title"));
        data.put("region", s.get("region"));
        if (s.get("price") != null) {
            data.putAll(Util.map("price", s.get("price"), "currency", 1, "deal-type", "1"));
        }
        Map<String, Object> owner = user(num(s.get("owner")));
        if (owner != null) {
            own(data, owner);
            data.putIfAbsent("phones", map(owner.get("additionalInfo")).getOrDefault("phones", "+7 (700) 000-00-00"));
        }
        List<Object> photos = new ArrayList<>(list(s.get("photos")));
        List<Object> filesList = new ArrayList<>();
        for (Object id : photos) {
            files.put(num(id), file("image/png", PLACEHOLDER));
            filesList.add(Util.map("id", id, "mime-type", "image/png", "size", PLACEHOLDER.length, "width", 640, "height", 480));
        }
        Map<String, Object> svc = new LinkedHashMap<>(map(s.get("service_data")));
        svc.putAll(Util.map("cat_id", s.get("cat"), "add_date", date, "photo_ids", photos));
        if (!"temp".equals(s.getOrDefault("storage", "live"))) {
            // The moderator has checked the photos of published adverts.
            svc.putIfAbsent("photo_last_checked", photos.stream().mapToLong(Store::num).max().orElse(0));
        }
        svc.putIfAbsent("nb_views", 0);
        svc.putIfAbsent("nb_phone_views", 0);
        Object status = s.get("status");
        if (status != null) {
            int value = switch (status.toString()) { case "draft" -> 0; case "rejected" -> 5; default -> 1; };
            svc.put("status", "limit_pay".equals(status) ? Util.map("limit_pay", Util.map("value", 1))
                    : Util.map("moder", Util.map("value", value, "reason", value == 5 ? 1 : 0,
                    "reason_description", value == 5 ? "Photos do not match the title" : "")));
        }
        Map<String, Object> sys = new LinkedHashMap<>(map(s.get("system_data")));
        sys.putIfAbsent("last_payment_date", date);
        sys.put("uuid", UUID.randomUUID().toString());
        Map<String, Object> a = Util.map("id", num(s.get("id")), "storage_id", s.getOrDefault("storage", "live"),
                "version", 1, "updated_at", date, "data", data, "system_data", sys, "service_data", svc,
                "Files", filesList);
        touch(a);
        a.put("updated_at", date);
        return a;
    }

    /** Makes the user the owner of the advert data, as the client identifies owners. */
    static void own(Map<String, Object> data, Map<String, Object> user) {
        data.put("user_id", user.get("id"));
        data.put("user_id_local", user.get("localProjectId"));
        data.putIfAbsent("email", user.get("email"));
        data.putIfAbsent("name", user.get("name"));
    }

    /** Recomputes the derived system data after a change and bumps the version. */
    void touch(Map<String, Object> a) {
        Map<String, Object> data = data(a);
        Map<String, Object> sys = sys(a);
        sys.keySet().removeIf(k -> k.startsWith("price-"));
        if (Util.isNumber(data.get("price"))) {
            sys.put("price-" + seed.getOrDefault("currency", "KZT"), Math.round(Double.parseDouble(data.get("price").toString())));
        }
        sys.put("hasphoto", list(svc(a).get("photo_ids")).isEmpty() ? 0 : 1);
        String paid = String.valueOf(sys.getOrDefault("last_payment_date", now()));
        sys.put("last_payment_date_short", paid.length() >= 10 ? paid.substring(0, 10) : paid);
        a.put("version", num(a.get("version")) + 1);
        a.put("updated_at", now());
    }

    // ---- JSON forms read by the client

    public Map<String, Object> render(Map<String, Object> advert) {
        Map<String, Object> out = Util.copy(advert);
        for (Map<String, Object> f : list(out.get("Files"))) {
            String path = base + "/photos/" + f.get("id");
            f.put("path", path + ".jpg");
            f.put("thumbnails", List.of(Util.map("path", path + "-336x252.jpg", "width", 336, "height", 252)));
        }
        return out;
    }

    public Map<String, Object> renderUser(Map<String, Object> u) {
        Map<String, Object> info = Util.copy(map(u.get("additionalInfo")));
        if (u.get("logo") != null) {
            info.put("profileLogo", base + "/photos/" + u.get("logo") + ".png");
        }
        info.putIfAbsent("name", u.get("name"));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : List.of("id", "localProjectId", "name", "email", "regionId", "region", "isActivated",
                "createdAt", "balance")) {
            out.put(k, u.get(k));
        }
        out.put("additionalInfo", info);
        return out;
    }

    public Map<String, Object> renderCategory(Map<String, Object> c, boolean withChildren) {
        Map<String, Object> out = Util.map("id", c.get("id"), "version", c.getOrDefault("version", 1),
                "name", c.get("name"), "label", c.get("label"), "labelEng", c.getOrDefault("labelEng", c.get("label")),
                "labelKaz", c.getOrDefault("labelKaz", c.get("label")), "updatedAt", "2024-01-01T00:00:00Z");
        if (withChildren && Boolean.TRUE.equals(c.get("section"))) {
            List<Object> children = new ArrayList<>();
            for (Map<String, Object> child : categories) {
                if (num(child.get("parent")) == num(c.get("id"))) {
                    Map<String, Object> r = renderCategory(child, true);
                    r.put("type", Boolean.TRUE.equals(child.get("section")) ? "section" : "category");
                    children.add(r);
                }
            }
            out.put("children", children);
        }
        return out;
    }

    public Map<String, Object> renderParameter(Map<String, Object> p) {
        Map<String, Object> out = Util.copy(p);
        for (String k : List.of("labelEng", "labelKaz", "formLabel")) {
            out.putIfAbsent(k, p.get("label"));
        }
        out.putIfAbsent("version", 1);
        out.putIfAbsent("updatedAt", "2024-01-01T00:00:00Z");
        out.putIfAbsent("validators", List.of());
        return out;
    }

    /** The parameters of a category (or section) for a sort type: 1 search, 2 create, 3 show. */
    public List<Object> parametersOf(Map<String, Object> c, long sortType) {
        List<Object> names = new ArrayList<>(list(seed.get(sortType == 1 ? "searchParams" : "createParams")));
        names.addAll(sortType == 1 ? 0 : Math.min(1, names.size()), list(c.get("params")));
        List<Object> out = new ArrayList<>();
        for (Object n : names) {
            Map<String, Object> p = parameter(n.toString());
            if (p != null) {
                out.add(renderParameter(p));
            }
        }
        return out;
    }

    // ---- small helpers shared by the handlers

    static Map<String, Object> data(Map<String, Object> a) {
        return Util.child(a, "data");
    }

    static Map<String, Object> sys(Map<String, Object> a) {
        return Util.child(a, "system_data");
    }

    static Map<String, Object> svc(Map<String, Object> a) {
        return Util.child(a, "service_data");
    }

    static Map<String, Object> file(String mime, byte[] bytes) {
        return Util.map("mime-type", mime, "bytes", bytes);
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String watermark() {
        return WATERMARK.format(Instant.now());
    }

    static long num(Object o) {
        return Util.lng(o, 0);
    }

    static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }
}
