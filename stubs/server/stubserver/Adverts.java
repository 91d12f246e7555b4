/*
 * Part of the replacement of the app's backend, for tests and local runs only. It was written from
 * the client code (kz.albevo.sdk, kz.dalteto), not from the real service.
 *
 * The dictionary (categories, sections, parameters), search, adverts and their photos, the user's
 * own adverts, and the views counters.
 */
package stubserver;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static stubserver.Store.data;
import static stubserver.Store.num;
import static stubserver.Store.svc;
import static stubserver.Store.sys;
import static stubserver.Util.map;

/**
 * Handlers look up advert, category and parameter maps in mStore and change them in place. Each
 * change is followed by mStore.touch before the advert is rendered or the status returned.
 */
final class Adverts {
    /**
     * The storages that move accepts; an advert's storage_id takes one of these values.
     */
    private static final Set<String> STORAGES = Set.of("live", "archive", "edit", "temp", "delete");
    /**
     * setStatus accepts these names as well as plain numbers. status() reads the numbers back,
     * where 5 means rejected.
     */
    private static final Map<String, Integer> STATUS_VALUES = Map.of("not_for_check", 0, "for_check", 1,
            "locked", 2, "checked", 3, "deleted", 4);
    private final Store mStore;

    Adverts(Store store) {
        mStore = store;
    }

    void register(Map<String, Route> routes, Map<String, Route> prefixes) {
        // getAll leaves out sections, and getSections returns only top-level sections, those with
        // parent 0.
        routes.put("/v1/categories/getAll.json", r -> mStore.categories.stream()
                .filter(c -> !Boolean.TRUE.equals(c.get("section"))).map(c -> mStore.renderCategory(c, false))
                .collect(Collectors.toList()));
        // Ids that name no category are dropped without an error.
        routes.put("/v1.3/categories/getMany.json", r -> Util.items(r.get("identifiers")).stream()
                .map(id -> mStore.category(Util.lng(id, -1))).filter(c -> c != null)
                .map(c -> mStore.renderCategory(c, false)).collect(Collectors.toList()));
        routes.put("/v1/categories/getOne.json", r -> category(found(mStore.category(r.lng("id", -1))), r));
        routes.put("/v1/categories/getOneByName.json", r -> category(found(mStore.categories.stream()
                .filter(c -> c.get("name").equals(r.str("name"))).findFirst().orElse(null)), r));
        routes.put("/v1/categories/getSections.json", r -> mStore.categories.stream()
                .filter(c -> Boolean.TRUE.equals(c.get("section")) && num(c.get("parent")) == 0)
                .map(c -> mStore.renderCategory(c, true)).collect(Collectors.toList()));
        routes.put("/v1/categories/parameters/getOne.json", r -> mStore.renderParameter(found(mStore.parameters
                .stream().filter(p -> num(p.get("id")) == r.lng("id", -1)).findFirst().orElse(null))));
        routes.put("/v1/categories/parameters/getOneByName.json",
                r -> mStore.renderParameter(found(mStore.parameter(r.str("name")))));
        routes.put("/v1/categories/parameters/getVersions.json", this::parameterVersions);
        routes.put("/v1/categories/parameters/getOneDependent.json", this::dependentParameter);
        // With withAdverts=1 the page also holds the rendered adverts; otherwise it holds only
        // their identifiers.
        routes.put("/v1/adverts/search.json", r -> page(r, find(r), "1".equals(r.str("withAdverts"))));
        routes.put("/v1/adverts/searchAndAggregate.json", this::searchAndAggregate);
        routes.put("/v1/adverts/search/suggest.json", this::suggest);
        // getOne passes false to inStorage, so a missing advert is an HTTP 404 rather than code
        // 108.
        routes.put("/v1/adverts/getOne.json", r -> mStore.render(inStorage(r, false)));
        routes.put("/v1/adverts/getMany.json", r -> Util.items(r.get("identifiers")).stream()
                .map(id -> mStore.advert(Util.lng(id, -1)))
                .filter(a -> a != null && a.get("storage_id").equals(Util.str(r.get("storageId"))))
                .map(mStore::render).collect(Collectors.toList()));
        routes.put("/v1/adverts/new.json", this::newAdvert);
        routes.put("/v1/adverts/save.json", this::save);
        routes.put("/v1/adverts/move.json", this::move);
        routes.put("/v1/adverts/setStatus.json", this::setStatus);
        routes.put("/v1/user/getPaginatedAdverts.json", this::userAdverts);
        routes.put("/v1/user/deleteAdvert.json", this::deleteAdvert);
        routes.put("/v1/user/countAllAdverts.json", this::countAdverts);
        routes.put("/v1/adverts/addPhotos.json", this::addPhotos);
        routes.put("/v1/adverts/deletePhotos.json", this::deletePhotos);
        prefixes.put("/photos/", this::photo);
        prefixes.put("/98fb0972/", this::views);
        routes.put("/cdn/hosts.json", r -> List.of(mStore.base.replaceFirst("^https?:", "")));
    }

    // ---- dictionary

    private static <T> T found(T o) {
        if (o == null) {
            throw ApiError.http(404, "not found");
        }
        return o;
    }

    private Object category(Map<String, Object> c, Req r) {
        Map<String, Object> out = mStore.renderCategory(c, true);
        // sortTypeId defaults to 2, the same value setStatus passes when it checks required
        // parameters.
        out.put("parameters", mStore.parametersOf(c, r.lng("sortTypeId", 2)));
        return out;
    }

    private Object parameterVersions(Req r) {
        List<Object> ids = Util.items(r.get("identifiers"));
        // An empty identifiers list returns every parameter, and a parameter without a version
        // reports 1.
        return mStore.parameters.stream().filter(p -> ids.isEmpty() || ids.stream()
                        .anyMatch(id -> Util.lng(id, -1) == num(p.get("id"))))
                .map(p -> map("id", p.get("id"), "version", p.getOrDefault("version", 1)))
                .collect(Collectors.toList());
    }

    /** The parameter depending on parentId, with only the values belonging to the parent's chosen key. */
    private Object dependentParameter(Req r) {
        // Takes the first parameter whose parent_id equals parentId, and raises HTTP 404 when
        // there is none.
        Map<String, Object> p = found(mStore.parameters.stream()
                .filter(x -> num(x.get("parent_id")) == r.lng("parentId", -1)).findFirst().orElse(null));
        Map<String, Object> out = mStore.renderParameter(p);
        Map<String, Object> html = Util.child(out, "html");
        // Keeps only the values whose parentId equals the key sent. Without a key nothing equals
        // it, so no values remain.
        html.put("values", Store.list(html.get("values")).stream()
                .filter(v -> Util.str(v.get("parentId")).equals(r.str("key"))).collect(Collectors.toList()));
        return out;
    }

    // ---- search

    /** The adverts matching storage, categories (with sub-categories), text and data/system_data filters, sorted. */
    private List<Map<String, Object>> find(Req r) {
        // The storage defaults to live when storageId is missing.
        String storage = r.str("storageId") == null ? "live" : r.str("storageId");
        List<Long> cats = new ArrayList<>();
        // Each positive catId adds itself and its descendants from withDescendants. With no
        // positive id the category filter is off.
        for (Object id : Util.items(r.get("catId"))) {
            if (Util.lng(id, 0) > 0) {
                cats.addAll(mStore.withDescendants(Util.lng(id, 0)));
            }
        }
        Map<String, Object> query = Store.map(r.get("query"));
        // "*" is removed and the text lower-cased, so "Red Car*" becomes "red car".
        String text = Util.str(r.get("text")).replace("*", "").toLowerCase().trim();
        List<Object> fields = Util.items(r.get("textFields"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : mStore.adverts) {
            if (storage.equals(a.get("storage_id"))
                    && (cats.isEmpty() || cats.contains(num(svc(a).get("cat_id"))))
                    && (text.isEmpty() || score(a, text, fields) > 0)
                    && filtersMatch(data(a), Store.map(query.get("data")))
                    && filtersMatch(sys(a), Store.map(query.get("system_data")))) {
                out.add(a);
            }
        }
        // Ordering by the hot key lists the adverts whose paid "hot" service still runs.
        if (Util.items(Store.map(r.get("orderBy")).get("system_data")).stream()
                .anyMatch(o -> "hot".equals(Store.map(o).get("name")))) {
            String now = Store.now();
            // The test compares text, so an advert stays only if its hot value sorts after the
            // current Store.now(). A hot set by setService 7 days ahead stays listed for that
            // week.
            out.removeIf(a -> Util.str(sys(a).get("hot")).compareTo(now) <= 0);
        }
        out.sort(order(Store.map(r.get("orderBy")), text, fields));
        return out;
    }

    private static boolean filtersMatch(Map<String, Object> values, Map<String, Object> filters) {
        // A filter with an empty value is ignored. Only the region key passes true as the third
        // argument of Util.matches.
        return filters.entrySet().stream().allMatch(f -> Util.str(f.getValue()).isEmpty()
                || Util.matches(values.get(f.getKey()), f.getValue(), "region".equals(f.getKey())));
    }

    /** Relevance: every word must occur; title hits count twice. */
    private static int score(Map<String, Object> a, String text, List<Object> fields) {
        String title = Util.str(data(a).get("title")).toLowerCase();
        // The title is always searched, but the text only when textFields is empty or names
        // data.text.
        String body = fields.isEmpty() || fields.contains("data.text") ? Util.str(data(a).get("text")).toLowerCase() : "";
        int score = 0;
        // Example: "red car" against title "Red car" and text "red" scores red 2+1 and car 2,
        // giving 5. A word found in neither gives 0, which excludes the advert.
        for (String word : text.split("\\s+")) {
            int hits = (title.contains(word) ? 2 : 0) + (body.contains(word) ? 1 : 0);
            if (hits == 0) {
                return 0;
            }
            score += hits;
        }
        return score;
    }

    private static Comparator<Map<String, Object>> order(Map<String, Object> orderBy, String text, List<Object> fields) {
        Comparator<Map<String, Object>> cmp = null;
        // Sort keys chain in group order (relevance, system_data, data) and, within a group, in
        // the order they were sent.
        for (String group : List.of("relevance", "system_data", "data")) {
            for (Object o : Util.items(orderBy.get(group))) {
                String name = Util.str(Store.map(o).get("name"));
                boolean desc = "desc".equalsIgnoreCase(Util.str(Store.map(o).get("sort")));
                // "relevance" sorts by score, with null when there is no text. Other names take
                // the system_data value when that key exists, else the data value.
                Function<Map<String, Object>, Object> key = "relevance".equals(name)
                        ? a -> text.isEmpty() ? null : score(a, text, fields)
                        : a -> sys(a).containsKey(name) ? sys(a).get(name) : data(a).get(name);
                Comparator<Map<String, Object>> c = (x, y) -> {
                    Object kx = key.apply(x);
                    Object ky = key.apply(y);
                    // desc swaps the operands only when both keys are non-null, so a null key
                    // sorts the same way in either direction.
                    return kx == null || ky == null || !desc ? Util.compare(kx, ky) : Util.compare(ky, kx);
                };
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        Comparator<Map<String, Object>> byDate = (x, y) -> Util.compare(sys(y).get("last_payment_date"),
                sys(x).get("last_payment_date"));
        // Ties fall back to the newest last_payment_date first, then to the higher id.
        return (cmp == null ? byDate : cmp.thenComparing(byDate)).thenComparing(a -> -num(a.get("id")));
    }

    private Map<String, Object> page(Req r, List<Map<String, Object>> found, boolean withAdverts) {
        // The offset is clamped to the range 0 to size and a negative limit gives an empty page.
        // For example, 45 matches, offset 40 and limit 20 return items 40 to 44.
        int offset = (int) Math.min(found.size(), Math.max(0, r.lng("offset", 0)));
        int limit = (int) r.lng("limit", 20);
        List<Map<String, Object>> page = found.subList(offset, Math.min(found.size(), offset + Math.max(0, limit)));
        return map("limit", limit, "offset", offset, "nbTotal", found.size(),
                "identifiers", page.stream().map(a -> a.get("id")).collect(Collectors.toList()),
                "adverts", withAdverts ? page.stream().map(mStore::render).collect(Collectors.toList()) : List.of());
    }

    /** The search plus counts of matches per value of each aggregated field (most frequent first, limited). */
    private Object searchAndAggregate(Req r) {
        List<Map<String, Object>> found = find(r);
        Map<String, Object> out = page(r, found, "1".equals(r.str("withAdverts")));
        Map<String, Object> groups = map();
        // aggs maps a field path to a limit. "data.brand" splits into "data" and "brand", while a
        // path without a dot looks up the same name twice.
        Store.map(r.get("aggs")).forEach((field, limit) -> {
            String[] path = field.split("\\.", 2);
            // Counts run over all matches, not just the page, and values are compared as text.
            Map<String, Long> counts = found.stream().map(a -> Util.child(a, path[0]).get(path[path.length - 1]))
                    .filter(v -> v != null).collect(Collectors.groupingBy(String::valueOf, Collectors.counting()));
            Map<String, Object> top = new LinkedHashMap<>();
            // Most frequent values come first; values with equal counts have no defined order.
            counts.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .limit(Util.lng(limit, Long.MAX_VALUE)).forEach(e -> top.put(e.getKey(), e.getValue()));
            groups.put(field, top);
        });
        out.put("status", "ok");
        out.put("groups", groups);
        return out;
    }

    /** Suggestions: titles of live adverts containing the typed text, with their categories. */
    private Object suggest(Req r) {
        // An empty pattern matches nothing, so no suggestions are returned.
        String pattern = Util.str(r.get("pattern")).replace("*", "").toLowerCase().trim();
        long cat = r.lng("catId", 0);
        Map<String, List<Map<String, Object>>> byTitle = new LinkedHashMap<>();
        for (Map<String, Object> a : mStore.adverts) {
            String title = Util.str(data(a).get("title")).toLowerCase();
            if ("live".equals(a.get("storage_id")) && !pattern.isEmpty() && title.contains(pattern)
                    && (cat <= 0 || mStore.withDescendants(cat).contains(num(svc(a).get("cat_id"))))) {
                // Groups adverts by lower-cased title, in advert order, so each title is one
                // suggestion.
                byTitle.computeIfAbsent(title, k -> new ArrayList<>()).add(a);
            }
        }
        List<Object> queries = new ArrayList<>();
        byTitle.forEach((title, list) -> {
            List<Object> cats = list.stream().map(a -> svc(a).get("cat_id")).distinct().collect(Collectors.toList());
            // target_category is the first category seen for that title, and nb_queries is the
            // number of adverts sharing it.
            queries.add(map("query", title, "categories", cats, "is_shown", 1, "target_category", cats.subList(0, 1),
                    "is_target_page_shown", 0, "nb_queries", list.size()));
        });
        int offset = (int) Math.min(queries.size(), r.lng("offset", 0));
        int limit = (int) r.lng("limit", 5);
        return map("limit", limit, "offset", offset, "nbTotal", queries.size(), "status", "ok",
                "queries", queries.subList(offset, Math.min(queries.size(), offset + limit)));
    }

    // ---- adverts

    /** The advert named by id and storageId; E1 108 or HTTP 404 when absent. */
    private Map<String, Object> inStorage(Req r, boolean e1) {
        Map<String, Object> a = mStore.advert(r.lng("id", -1));
        String storage = r.str("storageId");
        // With a storageId the advert must be in that storage, ignoring case. Without one, any
        // storage except delete is accepted. e1 chooses between code 108 and HTTP 404.
        if (a == null || (storage != null ? !storage.equalsIgnoreCase(Util.str(a.get("storage_id")))
                : "delete".equals(a.get("storage_id")))) {
            throw e1 ? ApiError.code(108, "Advert not found") : ApiError.http(404, "Advert not found");
        }
        return a;
    }

    private Object newAdvert(Req r) {
        // The category is matched by name and must not be a section; otherwise the answer is 106.
        Map<String, Object> cat = mStore.categories.stream()
                .filter(c -> c.get("name").equals(r.str("category")) && !Boolean.TRUE.equals(c.get("section")))
                .findFirst().orElseThrow(() -> ApiError.code(106, "Unknown category " + r.str("category")));
        // A new advert starts in temp at version 0 with moderation value 0, which status() reports
        // as draft. It also gets a random uuid and zero counters.
        Map<String, Object> a = map("id", mStore.nextId(), "storage_id", "temp", "version", 0, "data", map(),
                "system_data", map("uuid", java.util.UUID.randomUUID().toString()), "Files", new ArrayList<>(),
                "service_data", map("cat_id", cat.get("id"), "status", map("moder", map("value", 0)),
                        "add_date", Store.now(), "nb_views", 0, "nb_phone_views", 0, "photo_ids", new ArrayList<>()));
        // An anonymous request still creates the advert; the owner is set only for a signed-in
        // user, and save may set it later.
        Map<String, Object> user = r.user(false);
        if (user != null) {
            Store.own(data(a), user);
        }
        mStore.touch(a);
        mStore.adverts.add(a);
        return mStore.render(a);
    }

    /** Merges data and service_data after checking the values against the parameters' validators (208). */
    private Object save(Req r) {
        Map<String, Object> found = inStorage(r, true);
        Map<String, Object> service = Store.map(r.body.get("service_data"));
        // An edit of a published advert (live_id, edit_id): the changes wait in the edit copy, which
        // starts as the advert's data, until the moderator publishes it over the advert.
        Map<String, Object> copy = mStore.advert(Util.lng(service.get("edit_id"), -1));
        if (copy != null) {
            // The edit copy's data is first overwritten with the advert's current data. The
            // incoming changes and service_data then go to the copy, and the found advert stays
            // unchanged.
            data(copy).putAll(data(found));
        }
        Map<String, Object> a = copy != null ? copy : found;
        Map<String, Object> incoming = Store.map(r.body.get("data"));
        Map<String, Object> errors = map();
        incoming.forEach((k, v) -> {
            Map<String, Object> p = mStore.parameter(k);
            // Only values for known parameters that are not empty are validated. Empty values skip
            // validation and remove the key below.
            String error = p == null || Util.str(v).isEmpty() ? null : validate(p, v);
            if (error != null) {
                errors.put(k, error);
            }
        });
        if (!errors.isEmpty()) {
            // All failures are returned together in one 208, keyed by parameter name, and nothing
            // has been written yet.
            throw ApiError.code(208, "Validation failed").with("errors_list", errors);
        }
        // The incoming email is lower-cased before the lookup, so only lower-case entries in the
        // seed blacklist can match.
        if (Util.items(mStore.seed.get("blacklist")).contains(Util.str(incoming.get("email")).toLowerCase())) {
            throw ApiError.code(243, "The email is black-listed");
        }
        incoming.forEach((k, v) -> {
            // A null or empty value removes the field, which is how a field is cleared.
            if (v == null || Util.str(v).isEmpty()) {
                data(a).remove(k);
            } else {
                data(a).put(k, v);
            }
        });
        // service_data is merged as sent, without validation.
        svc(a).putAll(service);
        Map<String, Object> owner = r.user(false);
        // The owner is the signed-in user, or else the user whose email equals the advert's. It is
        // set only while user_id is empty, so an owned advert keeps its owner.
        owner = owner != null ? owner : mStore.user(Util.str(data(a).get("email")));
        if (owner != null && data(a).get("user_id") == null) {
            Store.own(data(a), owner);
        }
        mStore.touch(a);
        return mStore.render(a);
    }

    /** The first message of a failing validator, as the client's validators name them. */
    static String validate(Map<String, Object> p, Object value) {
        String s = Util.str(value).trim();
        for (Object v : Util.items(p.get("validators"))) {
            String name = v.toString().toLowerCase();
            // The argument is the text between the first "(" and the last ")", taken from the
            // original so a regex keeps its case. For example "lengthMax(50)" gives the name
            // lengthmax and the argument "50".
            String arg = name.contains("(") ? v.toString().substring(name.indexOf('(') + 1, name.lastIndexOf(')')) : "";
            boolean ok = switch (name.replaceAll("\\(.*", "")) {
                case "notempty" -> !s.isEmpty();
                case "email" -> s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
                case "integer" -> s.matches("-?\\d+");
                case "unsigned" -> s.matches("\\d+(\\.\\d+)?");
                case "float" -> Util.isNumber(s);
                case "regex" -> Pattern.compile(arg).matcher(s).find();
                // Number bounds let non-numbers pass, so those are left to the integer, unsigned
                // or float validators.
                case "numbermin" -> !Util.isNumber(s) || Double.parseDouble(s) >= Double.parseDouble(arg);
                case "numbermax" -> !Util.isNumber(s) || Double.parseDouble(s) <= Double.parseDouble(arg);
                case "lengthmin" -> s.length() >= Double.parseDouble(arg);
                case "lengthmax" -> s.length() <= Double.parseDouble(arg);
                // Validator names not listed here always pass.
                default -> true;
            };
            if (!ok) {
                // The message is the label followed by the validator as written, for example
                // "Title: lengthMax(50)".
                return p.get("label") + ": " + v;
            }
        }
        List<Map<String, Object>> options = Store.list(Store.map(p.get("html")).get("values"));
        // For an enum with options, every item of the value must equal some option's key as text.
        // An enum without options accepts anything.
        if ("enum".equals(p.get("type")) && !options.isEmpty() && !Util.items(value).stream().allMatch(
                x -> options.stream().anyMatch(o -> Util.str(o.get("key")).equals(Util.str(x))))) {
            return p.get("label") + ": unknown value " + s;
        }
        return null;
    }

    private Object move(Req r) {
        Map<String, Object> a = inStorage(r, true);
        // The target is lower-cased, so "Archive" moves to archive. Any storage can be reached
        // from any other.
        String to = Util.str(r.get("to")).toLowerCase();
        if (!STORAGES.contains(to)) {
            throw ApiError.code(106, "Unknown storage " + to);
        }
        a.put("storage_id", to);
        mStore.touch(a);
        return mStore.render(a);
    }

    /** Sets service_data.status.{name}.value; sending to moderation first checks the required parameters. */
    private Object setStatus(Req r) {
        Map<String, Object> a = inStorage(r, true);
        String name = Util.str(r.get("name"));
        Object raw = r.get("value");
        // The value may be a name from STATUS_VALUES or a number: "for_check" gives 1 and "5"
        // gives 5. Anything else gives -1 and so 106.
        int value = STATUS_VALUES.getOrDefault(Util.str(raw), (int) Util.lng(raw, -1));
        if (name.isEmpty() || value < 0) {
            throw ApiError.code(106, "name and value are required");
        }
        // Only sending to moderation, moder = 1, checks that every required parameter of the
        // category has a value. Each missing one is reported as "Label: required".
        if ("moder".equals(name) && value == 1) {
            Map<String, Object> errors = map();
            Map<String, Object> cat = mStore.category(num(svc(a).get("cat_id")));
            for (Object p : cat == null ? List.of() : mStore.parametersOf(cat, 2)) {
                Map<String, Object> param = Store.map(p);
                if (Boolean.TRUE.equals(param.get("required")) && Util.str(data(a).get(param.get("name"))).isEmpty()) {
                    errors.put(param.get("name").toString(), param.get("label") + ": required");
                }
            }
            if (!errors.isEmpty()) {
                throw ApiError.code(208, "Validation failed").with("errors_list", errors);
            }
        }
        Util.child(svc(a), "status").put(name, map("value", value));
        mStore.touch(a);
        return mStore.render(a);
    }

    // ---- the signed-in user's adverts

    /** The status tab an advert belongs to (lower-case Counter.Status names). */
    static String status(Map<String, Object> a) {
        String storage = Util.str(a.get("storage_id"));
        if (!"temp".equals(storage)) {
            // Any storage other than temp names its own tab, except edit, which shows under moder.
            return "edit".equals(storage) ? "moder" : storage;
        }
        Map<String, Object> status = Store.map(svc(a).get("status"));
        if (status.get("moder") != null) {
            long v = num(Store.map(status.get("moder")).get("value"));
            // In temp the moderation value decides the tab: 0 draft, 3 live, 4 delete, 5 rejected,
            // and any other value moder.
            return v == 0 ? "draft" : v == 3 ? "live" : v == 4 ? "delete" : v == 5 ? "rejected" : "moder";
        }
        // A temp advert with no moderation status is limit_pay when that status key exists, and
        // draft otherwise.
        return status.containsKey("limit_pay") ? "limit_pay" : "draft";
    }

    private List<Map<String, Object>> owned(Req r) {
        // The signed-in user's adverts are matched by data.user_id and sorted newest id first.
        long user = num(r.user(true).get("id"));
        return mStore.adverts.stream().filter(a -> num(data(a).get("user_id")) == user)
                .sorted(Comparator.comparing(a -> -num(a.get("id")))).collect(Collectors.toList());
    }

    private Object userAdverts(Req r) {
        String storage = Util.str(r.get("storageId"));
        String status = r.str("status");
        // The storage must match exactly; the status filter, which uses status(), applies only
        // when it is sent.
        return page(r, owned(r).stream().filter(a -> storage.equals(a.get("storage_id"))
                && (status == null || status.equals(status(a)))).collect(Collectors.toList()), true);
    }

    private Object deleteAdvert(Req r) {
        Map<String, Object> a = inStorage(r, true);
        // An advert owned by someone else answers 108 as if it did not exist.
        if (!owned(r).contains(a)) {
            throw ApiError.code(108, "Advert not found");
        }
        // Deletion is a move into the delete storage; the advert stays in mStore.adverts.
        a.put("storage_id", "delete");
        mStore.touch(a);
        return map("status", "ok");
    }

    private Object countAdverts(Req r) {
        // All seven tabs start at 0L, so tabs without adverts still appear, and the Long casts in
        // merge hold.
        Map<String, Object> counts = map("live", 0L, "moder", 0L, "archive", 0L, "limit_pay", 0L, "draft", 0L,
                "rejected", 0L, "delete", 0L);
        for (Map<String, Object> a : owned(r)) {
            counts.merge(status(a), 1L, (x, y) -> (Long) x + (Long) y);
        }
        return counts;
    }

    // ---- photos

    /** Multipart upload ("file", or "file0", "file1", ...): keeps the images and lists them on the advert. */
    private Object addPhotos(Req r) throws Exception {
        Map<String, Object> a = inStorage(r, true);
        List<Object> ids = Util.items(svc(a).get("photo_ids"));
        for (Params.Upload upload : r.files.values()) {
            // An empty upload answers 228.
            if (upload.bytes().length == 0) {
                throw ApiError.code(228, "Wrong photo size");
            }
            // The limit comes from the seed's maxPhotos (default 10) and counts photos added
            // earlier in the same request.
            if (ids.size() >= Util.lng(mStore.seed.get("maxPhotos"), 10)) {
                throw ApiError.code(247, "Photo limit exceeded");
            }
            // ImageIO.read gives null for a format it cannot decode; the bytes are still kept,
            // with width and height 0.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload.bytes()));
            // The part's content type is used when it starts with "image/", and image/jpeg
            // otherwise.
            String mime = upload.contentType() != null && upload.contentType().startsWith("image/")
                    ? upload.contentType() : "image/jpeg";
            long id = mStore.nextId();
            mStore.files.put(id, Store.file(mime, upload.bytes()));
            Store.list(a.computeIfAbsent("Files", k -> new ArrayList<>())).add(map("id", id, "mime-type", mime,
                    "size", upload.bytes().length, "width", image == null ? 0 : image.getWidth(),
                    "height", image == null ? 0 : image.getHeight()));
            ids.add(id);
        }
        svc(a).put("photo_ids", ids);
        mStore.touch(a);
        return mStore.render(a);
    }

    private Object deletePhotos(Req r) {
        Map<String, Object> a = inStorage(r, true);
        List<Long> gone = Util.items(r.get("identifiers")).stream().map(x -> Util.lng(x, -1)).collect(Collectors.toList());
        Store.list(a.get("Files")).removeIf(f -> gone.contains(num(f.get("id"))));
        svc(a).put("photo_ids", Util.items(svc(a).get("photo_ids")).stream()
                .filter(x -> !gone.contains(Util.lng(x, -1))).collect(Collectors.toList()));
        // Removes the stored bytes as well, so /photos/ answers 404 for these ids afterwards.
        gone.forEach(mStore.files::remove);
        mStore.touch(a);
        return mStore.render(a);
    }

    /** /photos/{id}[-WxH].jpg|png: the stored image bytes (placeholders for seed photos). */
    private Object photo(Req r) {
        // Everything from the first non-digit on is dropped, so "12-300x200.jpg" gives 12. The
        // size suffix is ignored and the same bytes come back.
        String name = r.path.substring("/photos/".length()).replaceAll("\\D.*", "");
        Map<String, Object> f = found(mStore.files.get(Util.lng(name, -1)));
        return new Raw(200, f.get("mime-type").toString(), (byte[]) f.get("bytes"), null);
    }

    // ---- views counters: /98fb0972/{project}/live/bulk/ | {id}/ (POST), {id,id}/ (GET)

    private Object views(Req r) {
        // A path like /98fb0972/p/live/42/ splits into "", "98fb0972", "p", "live" and "42", so
        // parts[4] is the last segment.
        String[] parts = r.path.split("/");
        String last = parts.length > 4 ? parts[4] : "";
        List<Object> ids;
        if ("GET".equals(r.method)) {
            // GET only reads the counters for the ids in the last segment and changes nothing.
            ids = Util.items(last);
        } else if ("bulk".equals(last)) {
            Map<String, Object> views = Store.map(r.get("nb_views"));
            Map<String, Object> phones = Store.map(r.get("nb_phone_views"));
            // In bulk, each key of nb_views and nb_phone_views adds one to that counter, whatever
            // value it carries.
            views.keySet().forEach(id -> count(id, "nb_views"));
            phones.keySet().forEach(id -> count(id, "nb_phone_views"));
            if (!"1".equals(r.str("return_counters"))) {
                return map();
            }
            ids = new ArrayList<>(views.keySet());
            ids.addAll(phones.keySet());
        } else {
            // A single-id POST increments only the counters whose flag is "1".
            if ("1".equals(r.str("nb_views"))) {
                count(last, "nb_views");
            }
            if ("1".equals(r.str("nb_phone_views"))) {
                count(last, "nb_phone_views");
            }
            ids = "1".equals(r.str("return_counters")) ? List.of(last) : List.of();
        }
        Map<String, Object> data = map();
        for (Object id : ids) {
            Map<String, Object> a = mStore.advert(Util.lng(id, -1));
            // Ids that name no advert are left out of data.
            if (a != null) {
                data.put(id.toString(), map("nb_views", num(svc(a).get("nb_views")),
                        "nb_phone_views", num(svc(a).get("nb_phone_views"))));
            }
        }
        return map("data", data);
    }

    private void count(String advertId, String key) {
        Map<String, Object> a = mStore.advert(Util.lng(advertId, -1));
        // A view for an unknown advert id is dropped without an error.
        if (a != null) {
            svc(a).put(key, num(svc(a).get(key)) + 1);
        }
    }
}
