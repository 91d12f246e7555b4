/*
 * Part of the replacement of the app's backend, for tests and local runs only. It was written from
 * the client code (kz.albevo.sdk, kz.dalteto), not from the real service.
 *
 * Users and sign-in, activation, favorites, paid services, balance and the payment pages. The
 * payment form is a billing stand-in: it always answers "unpaid", and nothing here credits a balance.
 */
package stubserver;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import static stubserver.Store.num;
import static stubserver.Util.map;

/**
 * Each handler reads its request, changes the user, favorite or advert maps held by mStore in
 * place, and then returns a map to send back or throws an ApiError; register is what makes them
 * reachable.
 */
final class Accounts {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /**
     * Maps each colour service name to the number that setService writes as system_data.color.
     * COLORS.get gives null for any other name that reaches the default branch there.
     */
    private static final Map<String, Integer> COLORS = Map.of("color-red", 1, "color-yellow", 2, "color-blue", 3,
            "color-green", 4);
    private final Store mStore;

    Accounts(Store store) {
        mStore = store;
    }

    /**
     * Routes are keyed by the whole path. Prefixes are keyed by a leading part, and the handler
     * reads the ids or names after it from r.path itself.
     */
    void register(Map<String, Route> routes, Map<String, Route> prefixes) {
        routes.put("/login.json", this::login);
        routes.put("/socialLogin.json", this::socialLogin);
        routes.put("/resendActivation.json", this::resendActivation);
        // An email with no user raises code 100 in known, before anything is rendered.
        routes.put("/v1/user/getOne.json", r -> mStore.renderUser(known(r.str("email"))));
        routes.put("/v1/user/create.json", this::create);
        routes.put("/v1/user/isPasswordValid.json", r -> {
            // Checks only the password: a match gives a bare ok status and a mismatch raises code
            // 100.
            checkPassword(known(r.str("email")), r.str("password"));
            return map("status", "ok");
        });
        routes.put("/v1/user/requestPasswordChangeCode.json", r -> {
            // With no link path the new code is stored as passwordCode and the mail carries a null
            // link, so the code reaches the outbox only as text.
            mail(known(r.str("email")), "passwordCode", null);
            return map("status", "ok");
        });
        routes.put("/v1/user/requestActivationCode.json", r -> {
            mail(known(r.str("email")), "activationCode", "/activate/");
            return map("status", "ok");
        });
        routes.put("/v1/user/getOneById.json", this::getOneById);
        // Ids that match no user are skipped without an error, so the list can be shorter than the
        // one requested.
        routes.put("/v1/user/getManyByIds.json", r -> {
            List<Object> out = new ArrayList<>();
            for (Object id : Util.items(r.get("identifiers"))) {
                Map<String, Object> u = mStore.user(Util.lng(id, -1));
                if (u != null) {
                    out.add(mStore.renderUser(u));
                }
            }
            return out;
        });
        prefixes.put("/activate/", this::activate);
        // Landing page of the redirect that activate returns; it ignores the id and token in the
        // path.
        prefixes.put("/cabinet/", r -> Raw.html("<html><body>Your account is active.</body></html>"));
        routes.put("/v1/favorites/getAll.json", r -> favorites(r.user(true), null, null));
        routes.put("/v1/favorites/getAllModifiedSince.json",
                r -> favorites(r.user(true), null, Util.str(r.get("last_updated_at"))));
        routes.put("/v1/favorites/save.json", this::saveFavorite);
        routes.put("/v1/favorites/delete.json", r -> {
            long user = num(r.user(true).get("id"));
            long advert = r.lng("advert_id", -1);
            // A deletion leaves a tombstone rather than removing the entry, so getAllModifiedSince
            // can report it later by its watermark. Deleting an advert that was never saved also
            // adds a tombstone.
            mStore.favorites(user).put(advert, map("deleted", true, "modified", Store.watermark()));
            // With an advert id, favorites reports that advert's tombstone whatever the watermark,
            // so the reply shows the deletion just written.
            return favorites(r.user(true), advert, null);
        });
        routes.put("/v1/favorites/deleteAll.json", r -> {
            Map<Long, Map<String, Object>> favs = mStore.favorites(num(r.user(true).get("id")));
            // Every entry, whether saved or already deleted, gets a fresh tombstone with the
            // current watermark.
            favs.replaceAll((k, v) -> map("deleted", true, "modified", Store.watermark()));
            // An empty watermark is passed instead of null, because favorites drops every
            // tombstone when since is null.
            return favorites(r.user(true), null, "");
        });
        // Both lists come from the same seed list; the request's advert and user are not read.
        routes.put("/pay/mobile/getListForAdvert.json", r -> paymentMethods());
        routes.put("/pay/mobile/getListForUser.json", r -> paymentMethods());
        prefixes.put("/aps/", this::prices);
        routes.put("/v1/user/setService.json", this::setService);
        routes.put("/v1/adverts/setService.json", this::setService);
        routes.put("/v1/user/getPaymentLog.json", this::paymentLog);
        prefixes.put("/pay/form/", this::paymentForm);
        // Only the path's ending decides the page: "success" says paid, and any other ending says
        // not completed.
        prefixes.put("/pay/result/", r -> Raw.html("<html><body>"
                + (r.path.endsWith("success") ? "Paid." : "The payment was not completed.") + "</body></html>"));
    }

    // ---- users and sign-in

    private Object login(Req r) {
        // The password is checked before the block flag, so a blocked user with a wrong password
        // gets 100, not 104.
        Map<String, Object> u = mStore.user(r.str("email"));
        // String.valueOf turns a missing password into the text "null". A user created by
        // socialLogin has no password, so this check always fails for that user.
        if (u == null || !String.valueOf(r.str("password")).equals(u.get("password"))) {
            throw ApiError.status(100, "Invalid email or password");
        }
        if (Boolean.TRUE.equals(u.get("blocked"))) {
            throw ApiError.status(104, "User is blacklisted");
        }
        // Every successful sign-in gets a new token from issueToken.
        return map("userId", u.get("id"), "token", mStore.issueToken(num(u.get("id"))));
    }

    /**
     * The social token cannot be checked here: a known (service, token) pair or the email names the user.
     * An unknown user with an email is signed up with it (not activated, an activation mail sent): code 100.
     */
    private Object socialLogin(Req r) {
        // The pair key joins service and code with a colon: service "x" and code "42" give "x:42".
        // That key is stored in the user's social list and matched on later sign-ins.
        String key = r.str("service") + ":" + r.str("code");
        // A matching social pair wins over the email. orElse still runs the email lookup even when
        // a pair matches.
        Map<String, Object> u = mStore.users.stream().filter(x -> Util.items(x.get("social")).contains(key))
                .findFirst().orElse(mStore.user(r.str("email")));
        if (u == null) {
            String email = r.str("email");
            // Nothing is created without an email of valid shape; both branches end in the same
            // code 100.
            if (email != null && EMAIL.matcher(email).matches()) {
                long id = mStore.nextId();
                Map<String, Object> created = map("id", id, "localProjectId", id, "email", email,
                        "name", email.substring(0, email.indexOf('@')), "isActivated", false, "balance", 0,
                        "createdAt", Store.now(), "region", "", "regionId", "", "social", new ArrayList<>(List.of(key)));
                mStore.users.add(created);
                mail(created, "activationCode", "/activate/");
            }
            // The answer is code 100 even when the account was just created. That user can only
            // get past the activation check after following the mailed link.
            throw ApiError.status(100, "No user for this account");
        }
        List<Object> social = Util.items(u.get("social"));
        // Links the pair to a user found by email, so later sign-ins match by the pair alone.
        if (!social.contains(key)) {
            social.add(key);
            u.put("social", social);
        }
        // The token is issued before the activation and block checks, so an unactivated user still
        // gets one on the 102 error, and resendActivation can use it. A blocked user gets a token
        // that this reply does not return.
        String token = mStore.issueToken(num(u.get("id")));
        if (!Boolean.TRUE.equals(u.get("isActivated"))) {
            throw ApiError.status(102, "User is not activated yet").with("token", token);
        }
        if (Boolean.TRUE.equals(u.get("blocked"))) {
            throw ApiError.status(104, "User is blacklisted");
        }
        return map("userId", u.get("id"), "token", token);
    }

    private Object resendActivation(Req r) {
        // Tokens map to user ids in mStore.tokens. An unknown token is an HTTP 404, not an API
        // code.
        Long id = mStore.tokens.get(r.str("token"));
        if (id == null) {
            throw ApiError.http(404, "unknown token");
        }
        // Overwrites the previous activationCode, so only the newest mailed link will pass the
        // check in activate.
        mail(mStore.user(id), "activationCode", "/activate/");
        return map("status", "ok");
    }

    private Object create(Req r) {
        String email = r.str("email");
        String name = r.str("name");
        String password = r.str("password");
        // Email and name fail when blank, but the password fails only when empty, so a password of
        // spaces is accepted.
        if (Util.str(email).isBlank() || Util.str(name).isBlank() || Util.str(password).isEmpty()) {
            throw ApiError.code(106, "Required fields are missing");
        }
        // Checks run in this order: missing fields give 106, a bad shape gives 110, and a taken
        // email gives 111.
        if (!EMAIL.matcher(email).matches()) {
            throw ApiError.code(110, "Invalid email");
        }
        if (mStore.user(email) != null) {
            throw ApiError.code(111, "This email is already taken");
        }
        long id = mStore.nextId();
        // The new id also serves as localProjectId, which getOneById searches when isLocalId is
        // "1".
        Map<String, Object> u = map("id", id, "localProjectId", id, "email", email, "name", name,
                "password", password, "isActivated", false, "balance", 0, "createdAt", Store.now(),
                "region", "", "regionId", "");
        mStore.users.add(u);
        // The account starts unactivated; the reply carries the id but no token.
        mail(u, "activationCode", "/activate/");
        return map("status", "ok", "id", id);
    }

    private Object getOneById(Req r) {
        long id = r.lng("id", -1);
        // For users created here both keys hold the same number, so either lookup finds them.
        String key = "1".equals(r.str("isLocalId")) ? "localProjectId" : "id";
        return mStore.renderUser(mStore.users.stream().filter(u -> num(u.get(key)) == id).findFirst()
                .orElseThrow(() -> ApiError.http(404, "user not found")));
    }

    /** The activation link of the mail: activates the user and hands the app its deep link with a token. */
    private Object activate(Req r) {
        // A path like /activate/7/ab12cd34/ splits into "", "activate", "7" and "ab12cd34", so
        // parts[2] is the user id and parts[3] the code.
        String[] parts = r.path.split("/");
        Map<String, Object> u = parts.length > 3 ? mStore.user(Util.lng(parts[2], -1)) : null;
        // parts[3] is only read when u is non-null, and that requires more than three parts. A
        // wrong or already used code gives the 404 page.
        if (u == null || !parts[3].equals(u.get("activationCode"))) {
            return new Raw(404, "text/html; charset=utf-8", "<html><body>Unknown link.</body></html>".getBytes(), null);
        }
        u.put("isActivated", true);
        // Removing the code makes each link work once; a second visit gets the 404 page.
        u.remove("activationCode");
        // Redirects to /cabinet/{id}/{token}/ with a freshly issued token.
        return Raw.redirect(mStore.base + "/cabinet/" + u.get("id") + "/" + mStore.issueToken(num(u.get("id"))) + "/");
    }

    private Map<String, Object> known(String email) {
        Map<String, Object> u = mStore.user(email);
        if (u == null) {
            throw ApiError.code(100, "User not found");
        }
        return u;
    }

    private void checkPassword(Map<String, Object> u, String password) {
        if (!u.get("password").equals(password)) {
            throw ApiError.code(100, "Invalid email or password");
        }
    }

    /** "Sends" a mail with a new code: the code is kept on the user and the mail in the outbox. */
    private void mail(Map<String, Object> u, String codeKey, String linkPath) {
        // The code is the first 8 characters of a random UUID, which is its first group of hex
        // digits.
        String code = UUID.randomUUID().toString().substring(0, 8);
        u.put(codeKey, code);
        // The link is base + linkPath + id + "/" + code + "/". For example "/activate/" and user 7
        // give base/activate/7/{code}/, the shape that activate parses.
        Map<String, Object> mail = map("to", u.get("email"), "code", code, "link",
                linkPath == null ? null : mStore.base + linkPath + u.get("id") + "/" + code + "/");
        mStore.mails.add(mail);
        // The mail is also printed to standard output, besides being kept in mStore.mails.
        System.out.println("mail: " + mail);
    }

    // ---- favorites

    /**
     * Saved favorites (all, or only the given advert), deletions since the watermark (none when null)
     * and the new watermark.
     */
    private Object favorites(Map<String, Object> user, Long only, String since) {
        List<Object> saved = new ArrayList<>();
        Map<String, Object> deleted = map();
        mStore.favorites(num(user.get("id"))).forEach((id, f) -> {
            // When only is null, every advert counts as wanted.
            boolean wanted = only == null || only.equals(id);
            if (Boolean.TRUE.equals(f.get("deleted"))) {
                // A tombstone is reported when a single advert was asked for, or when since is
                // given and the tombstone's modified value compares at or after it. getAll passes
                // neither, so it never reports deletions.
                if (wanted && (only != null || (since != null && Util.compare(f.get("modified"), since) >= 0))) {
                    deleted.put(String.valueOf(id), f.get("modified"));
                }
            } else if (wanted) {
                // Saved entries ignore the watermark and are all listed each time.
                saved.add(map("advert_id", id, "updated_at", f.get("updated_at"), "note", f.get("note")));
            }
        });
        // A fresh watermark comes back as last_updated_at, the value getAllModifiedSince reads on
        // the next call.
        return map("saved", saved, "deleted", deleted, "last_updated_at", Store.watermark());
    }

    private Object saveFavorite(Req r) {
        Map<String, Object> user = r.user(true);
        long advert = r.lng("advert_id", -1);
        // A missing or non-positive advert_id is an HTTP 400.
        if (advert <= 0) {
            throw ApiError.http(400, "advert_id is required");
        }
        // Replaces any earlier entry or tombstone for the advert, so saving an advert again
        // undeletes it.
        mStore.favorites(num(user.get("id"))).put(advert, map("note", Util.str(r.get("note")),
                "updated_at", Store.now(), "modified", Store.watermark()));
        return favorites(user, advert, null);
    }

    // ---- paid services and balance

    private Object paymentMethods() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : Store.list(mStore.seed.get("paymentMethods"))) {
            Map<String, Object> method = Util.copy(m);
            // The form url ends in the method's name, which paymentForm reads back from its own
            // path.
            method.put("formUrl", mStore.base + "/pay/form/" + m.get("name"));
            method.put("successUrl", mStore.base + "/pay/result/success");
            method.put("errorUrl", mStore.base + "/pay/result/fail");
            out.add(method);
        }
        return out;
    }

    /** /aps/{storage}/{id}/: the service prices of an advert; the free prolong waits 24 h after the last. */
    private Object prices(Req r) {
        // A path like /aps/live/42/ splits so that parts[2] is the storage and parts[3] the advert
        // id. A storage that differs from the advert's, ignoring case, gives 108.
        String[] parts = r.path.split("/");
        Map<String, Object> a = parts.length > 3 ? mStore.advert(Util.lng(parts[3], -1)) : null;
        if (a == null || !parts[2].equalsIgnoreCase(Util.str(a.get("storage_id")))) {
            throw ApiError.status(108, "Advert not found");
        }
        // Only "re" reports a wait. For example, a last re bought 10 hours ago gives after = 50400
        // seconds, which is 14 hours.
        long wait = secondsUntilFree(a, "re");
        return map("data", Util.copy(mStore.seed.get("prices")),
                "extra", wait > 0 ? map("re", map("after", wait)) : map());
    }

    /**
     * The result is the seconds left until 24 hours after the time stored under the service key in
     * system_data. It is 0 when there is no stored time or it does not parse as an Instant, and
     * negative once the day has passed; callers test for > 0.
     */
    private long secondsUntilFree(Map<String, Object> a, String service) {
        Object last = Store.sys(a).get(service);
        if (last == null) {
            return 0;
        }
        try {
            return Duration.between(Instant.now(), Instant.parse(last.toString()).plus(Duration.ofDays(1))).getSeconds();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Applies a paid service to an advert, debiting the balance and writing the payment log. */
    private Object setService(Req r) {
        Map<String, Object> user = r.user(true);
        Map<String, Object> a = mStore.advert(r.lng("id", -1));
        String name = Util.str(r.get("name"));
        // An advert in the delete storage is treated as absent.
        if (a == null || "delete".equals(a.get("storage_id"))) {
            throw ApiError.code(108, "Advert not found");
        }
        if (Boolean.TRUE.equals(Store.svc(a).get("blacklisted"))) {
            throw ApiError.code(246, "The advert is black-listed");
        }
        Map<String, Object> prices = Store.map(mStore.seed.get("prices"));
        // Any name ending in auto-re, such as auto-re or unset-auto-re, skips the price list and
        // costs 0.
        boolean autoRe = name.endsWith("auto-re");
        if (!autoRe && !prices.containsKey(name)) {
            throw ApiError.code(106, "Unknown service " + name);
        }
        // Only up and re are limited to once per 24 hours.
        if (("up".equals(name) || "re".equals(name)) && secondsUntilFree(a, name) > 0) {
            throw ApiError.code(152, "The service was already provided in the last 24 hours");
        }
        // Prices come from the seed. For example, a price of 500 on a balance of 300 gives 101 and
        // changes nothing; on a balance of 800 it leaves 300.
        long price = autoRe ? 0 : num(prices.get(name));
        long balance = num(user.get("balance"));
        if (price > balance) {
            throw ApiError.code(101, "Not enough money on the balance");
        }
        // The debit happens before the effect is applied, and no later step raises an ApiError.
        user.put("balance", balance - price);
        Map<String, Object> sys = Store.sys(a);
        String now = Store.now();
        switch (name) {
            // up and re stamp last_payment_date, which search uses to put adverts first among
            // ties.
            case "up" -> sys.putAll(map("up", now, "last_payment_date", now));
            case "hot" -> sys.put("hot", Instant.now().plus(Duration.ofDays(7)).toString());
            case "s" -> sys.put("torg", true);
            // re makes the advert shown for 30 more days and brings an archived advert back to
            // live.
            case "re" -> {
                sys.putAll(map("re", now, "last_payment_date", now,
                        "show_till", Instant.now().plus(Duration.ofDays(30)).toString()));
                if ("archive".equals(a.get("storage_id"))) {
                    a.put("storage_id", "live");
                }
            }
            case "auto-re" -> sys.put("auto_re", true);
            case "unset-auto-re" -> sys.put("auto_re", false);
            // Any other priced name counts as a colour. A priced name not in COLORS stores null.
            default -> sys.put("color", COLORS.get(name));
        }
        mStore.touch(a);
        // skipLogChange=1 still debits the balance but writes no log line.
        if (!"1".equals(r.str("skipLogChange"))) {
            // Log lines always have sign 0, and the amount is text, for example "500".
            mStore.paymentLog.add(map("id", mStore.nextId(), "user_id", user.get("id"), "sign", 0,
                    "amount", String.valueOf(price), "created_at", now, "comment", Util.str(r.get("comment")),
                    "advert_id", a.get("id"), "type", "debit", "service", name));
        }
        return mStore.render(a);
    }

    private Object paymentLog(Req r) {
        Map<String, Object> user = r.user(true);
        // The type filter comes from query.type; when it is empty, every entry of the user is
        // kept.
        String type = Util.str(Store.map(r.get("query")).get("type"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> e : mStore.paymentLog) {
            if (num(e.get("user_id")) == num(user.get("id")) && (type.isEmpty() || type.equals(e.get("type")))) {
                items.add(e);
            }
        }
        // Sorts by descending id, so the entries taken most recently from nextId come first.
        items.sort(Comparator.comparing(e -> -num(e.get("id"))));
        // An offset past the end gives an empty page, and nbTotal still counts all matches.
        int offset = (int) Math.min(items.size(), r.lng("offset", 0));
        int limit = (int) r.lng("limit", 20);
        return map("items", items.subList(offset, Math.min(items.size(), offset + limit)),
                "limit", limit, "offset", offset, "nbTotal", items.size());
    }

    /** The billing stand-in: records the attempt and always answers "unpaid" (redirects to the error address). */
    private Object paymentForm(Req r) {
        // The method name is the rest of the path, as paymentMethods built it into formUrl.
        String method = r.path.substring("/pay/form/".length());
        mStore.paymentAttempts.add(map("method", method, "service", r.str("service"),
                "identifiers", Util.items(r.get("identifiers")), "status", "unpaid", "created_at", Store.now()));
        // Sends the browser to the fail result page with the service echoed in the query, and
        // nothing is debited or credited.
        return Raw.redirect(mStore.base + "/pay/result/fail?service=" + Util.str(r.get("service")));
    }
}
