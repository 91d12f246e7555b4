/*
 * Part of the replacement of the app's backend, for tests and local runs only. It was written from
 * the client code (kz.albevo.sdk, kz.dalteto), not from the real service.
 *
 * Conversations between users (messages, offers, reviews) and the smaller services: comments,
 * metrics events, push subscriptions, feedback letters, the start message, phone rules and the
 * nearest region. A request without a user header writes as the anonymous user 0, whose threads
 * mergeThreads hands to the signed-in user.
 */
package stubserver;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static stubserver.Store.data;
import static stubserver.Store.num;
import static stubserver.Util.map;

/**
 * Serves the conversation, comment and small-service routes of the stub backend, reading and
 * changing the shared lists of Store. register binds each path to a handler that reads its
 * parameters through Req and reports failures as ApiError codes. A thread is a map holding its two
 * member ids, an advert id (0 for a thread between users), an optional offer and a per-user hidden
 * map. Its messages sit in the store's single messages list, tied to it by thread_id. send finds
 * or creates the thread and adds messages. Accepting an offer posts the ask_review messages that
 * review later requires.
 */
final class Messages {
    /**
     * The only types send accepts; ask_review is not among them, so a client cannot post it and
     * only an accepted offer adds it.
     */
    private static final Set<String> TYPES = Set.of("message", "review", "offer_create", "offer_remind",
            "offer_accept", "offer_decline", "offer_done");
    private final Store mStore;

    Messages(Store store) {
        mStore = store;
    }

    void register(Map<String, Route> routes, Map<String, Route> prefixes) {
        routes.put("/v1/messages/getAllThreads.json", this::allThreads);
        routes.put("/v1/messages/getThread.json", this::thread);
        routes.put("/v1/messages/send.json", this::send);
        routes.put("/v1/messages/markAsRead.json", this::markAsRead);
        routes.put("/v1/messages/deleteThread.json", r -> {
            // Deleting only hides the thread for the caller, by adding their id as a key of the
            // hidden map; allThreads skips it, and the next send to the thread clears hidden
            // again. A missing thread gives 1219 here, not the 1206 of the other routes.
            Map<String, Object> t = ownThread(r, 1219);
            Util.child(t, "hidden").put(String.valueOf(me(r)), true);
            return map("status", "ok");
        });
        routes.put("/v1/messages/mergeThreads.json", this::merge);
        routes.put("/v1/comments/getAll.json", r -> {
            Map<String, Object> out = map();
            // Keyed by comment id as a string, so a duplicate id would keep only the last comment.
            comments(r.str("type"), r.lng("objectId", -1)).forEach(c -> out.put(c.get("id").toString(), c));
            return out;
        });
        routes.put("/v1/comments/countByType.json", r -> {
            Map<String, Object> out = map();
            // One count per identifier of comments of the given type on that object; an identifier
            // that does not parse is looked up as -1.
            Util.items(r.get("identifiers")).forEach(id -> out.put(id.toString(),
                    comments(r.str("type"), Util.lng(id, -1)).size()));
            return out;
        });
        routes.put("/v1/comments/create.json", this::createComment);
        routes.put("/v1/comments/complaint.json", r -> {
            mStore.comments.stream().filter(c -> num(c.get("id")) == r.lng("id", -1))
                    .forEach(c -> c.put("complaints", num(c.get("complaints")) + 1));
            return map("status", "ok");
        });
        routes.put("/v1/user/deleteComment.json", r -> {
            Map<String, Object> user = r.user(true);
            Map<String, Object> a = mStore.advert(r.lng("id", -1));
            // Only the comment's author or the owner of the advert named by id can remove it; any
            // other caller removes nothing and still gets status ok.
            mStore.comments.removeIf(c -> num(c.get("id")) == r.lng("commentId", -1) && (num(c.get("userId"))
                    == num(user.get("id")) || (a != null && num(data(a).get("user_id")) == num(user.get("id")))));
            return map("status", "ok");
        });
        routes.put("/metrics/save.json", this::metrics);
        routes.put("/v1/subscriptions/createPush.json", r -> {
            Map<String, Object> user = r.user(false);
            // Each token appears once: registering it again drops the old row, so the token moves
            // to the current user, or to no user.
            mStore.pushes.removeIf(p -> p.get("token").equals(r.str("token")));
            mStore.pushes.add(map("token", Util.str(r.get("token")), "os", r.str("os"),
                    "user_id", user == null ? null : user.get("id"), "created_at", Store.now()));
            return map("status", "ok");
        });
        routes.put("/v1/zendesk.json", r -> {
            Map<String, Object> letter = Util.copy(r.body.isEmpty() ? r.query : r.body);
            letter.put("created_at", Store.now());
            mStore.letters.add(letter);
            return map("status", "ok");
        });
        // The seed maps an app version to its start message; a version it does not list gets
        // {"result": "ok"}.
        routes.put("/isValidVersion.json", r -> Store.map(mStore.seed.get("startMessages"))
                .getOrDefault(Util.str(r.get("appVersion")), map("result", "ok")));
        // Each seeded phone rule is wrapped as {"format": rule}, in seed order.
        routes.put("/v1/phones/rules.json", r -> Util.items(mStore.seed.get("phoneRules")).stream()
                .map(f -> map("format", f)).collect(Collectors.toList()));
        routes.put("/v1/phones/isFreeLimitExceeded.json", this::freeLimit);
        routes.put("/v1/regions/geoSearch.json", this::geoSearch);
    }

    // ---- conversations

    private long me(Req r) {
        Map<String, Object> user = r.user(false);
        return user == null ? 0 : num(user.get("id"));
    }

    /**
     * Member ids that do not parse become -1.
     */
    private static List<Long> members(Map<String, Object> t) {
        return Util.items(t.get("users")).stream().map(x -> Util.lng(x, -1)).collect(Collectors.toList());
    }

    /** The messages of the thread that the user sees (an ask_review is addressed to one party). */
    private List<Map<String, Object>> messagesOf(Map<String, Object> t, long me) {
        // Keeps the store's list order, which conversation and thread treat as oldest first. A
        // message with an only field is shown to that one user.
        return mStore.messages.stream().filter(m -> m.get("thread_id").equals(t.get("id"))
                && (m.get("only") == null || num(m.get("only")) == me)).collect(Collectors.toList());
    }

    /** The thread named by thread_id that the caller takes part in. */
    private Map<String, Object> ownThread(Req r, int notFoundCode) {
        // 1218 when thread_id is absent; the not-found code is the caller's, and a thread the
        // caller is not a member of gives 1205.
        if (r.get("thread_id") == null) {
            throw ApiError.code(1218, "Thread id is not set");
        }
        Map<String, Object> t = mStore.threads.stream().filter(x -> num(x.get("id")) == r.lng("thread_id", -1))
                .findFirst().orElseThrow(() -> ApiError.code(notFoundCode, "Thread not found"));
        if (!members(t).contains(me(r))) {
            throw ApiError.code(1205, "You are not a participant of this thread");
        }
        return t;
    }

    private Map<String, Object> conversation(Map<String, Object> t, long me) {
        // The other party is the first member that is not the caller; if no such member exists,
        // the caller is used.
        long otherId = members(t).stream().filter(id -> id != me).findFirst().orElse(me);
        Map<String, Object> other = mStore.user(otherId);
        // No user is found for id 0, the anonymous user, so that side shows as Guest.
        Map<String, Object> info = other == null ? map("name", "Guest") : mStore.renderUser(other);
        List<Map<String, Object>> msgs = messagesOf(t, me);
        Map<String, Object> last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
        Map<String, Object> offer = Store.map(t.get("offer"));
        // A thread with a user, not about an advert, has no advert id (the client reads absent as -1).
        return map("id", t.get("id"), "advert_id", num(t.get("advert_id")) == 0 ? null : t.get("advert_id"),
                "subject", t.get("subject"),
                "created_at", t.get("created_at"), "updated_at", t.get("updated_at"),
                "other", map("user_id", otherId == 0 ? null : String.valueOf(otherId), "name", info.get("name"),
                        "profileLogo", Store.map(info.get("additionalInfo")).getOrDefault("profileLogo", "")),
                "last_message", last == null ? null : map("id", last.get("id"), "text", last.get("text"),
                        "is_other", num(last.get("from")) != me, "type", last.get("type")),
                "first_unread_message_id", firstUnread(msgs, me, false),
                "first_unread_message_id_other", firstUnread(msgs, me, true),
                "offer", offer.isEmpty() ? null : map("price", offer.get("price"), "status", offer.get("status"),
                        "is_other", num(offer.get("by")) != me));
    }

    private static Object firstUnread(List<Map<String, Object>> msgs, long me, boolean mine) {
        // With mine false, this gives the first unread message of the other side, including
        // ask_review, whose sender is -1; with mine true, the first of the caller's own messages
        // not yet read.
        return msgs.stream().filter(m -> (num(m.get("from")) == me) == mine && m.get("read_at") == null)
                .map(m -> m.get("id")).findFirst().orElse(null);
    }

    private Map<String, Object> message(Map<String, Object> m, long me) {
        Map<String, Object> offer = Store.map(m.get("offer"));
        return map("id", m.get("id"), "type", m.get("type"), "text", m.get("text"), "created_at", m.get("created_at"),
                "read_at", m.get("read_at"), "is_other", num(m.get("from")) != me,
                "offer", offer.isEmpty() ? null : map("price", offer.get("price"), "status", offer.get("status"),
                        "is_other", num(offer.get("by")) != me),
                "review", m.get("rate") == null ? null : map("rate", m.get("rate")));
    }

    private Object allThreads(Req r) {
        long me = me(r);
        long advert = r.lng("advert_id", -1);
        // An advert_id below 0, or none at all, lists the threads of every advert. updated_at is
        // compared as a string, newest first.
        List<Map<String, Object>> mine = mStore.threads.stream()
                .filter(t -> members(t).contains(me) && !Store.map(t.get("hidden")).containsKey(String.valueOf(me))
                        && (advert < 0 || num(t.get("advert_id")) == advert))
                .sorted(Comparator.comparing(t -> Util.str(t.get("updated_at")), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // nbUnread counts the other side's unread messages across every matching thread, not only
        // the returned page.
        long unread = mine.stream().flatMap(t -> messagesOf(t, me).stream())
                .filter(m -> num(m.get("from")) != me && m.get("read_at") == null).count();
        // The offset is capped at the thread count and a negative limit gives an empty page; with
        // 25 threads, offset 20 and limit 20 return threads 20 to 24.
        int offset = (int) Math.min(mine.size(), r.lng("offset", 0));
        int limit = (int) r.lng("limit", 20);
        return map("status", "ok", "limit", limit, "offset", offset, "nbTotal", mine.size(), "nbUnread", unread,
                "threads", mine.subList(offset, Math.min(mine.size(), offset + Math.max(0, limit))).stream()
                        .map(t -> conversation(t, me)).collect(Collectors.toList()));
    }

    private Object thread(Req r) {
        Map<String, Object> t = ownThread(r, 1206);
        long me = me(r);
        List<Map<String, Object>> msgs = messagesOf(t, me);
        int limit = (int) r.lng("limit", 100);
        // Takes the last limit messages and reverses them. With 150 messages and limit 100,
        // messages 50 to 149 are returned, 149 first; nbMessages stays 150.
        List<Object> newestFirst = msgs.subList(Math.max(0, msgs.size() - limit), msgs.size()).stream()
                .map(m -> message(m, me)).collect(Collectors.toList());
        Collections.reverse(newestFirst);
        return map("thread", conversation(t, me), "nbMessages", msgs.size(), "messages", newestFirst);
    }

    /** Sends a message, an offer action or a review to a thread, an advert's owner or a user. */
    private Object send(Req r) {
        long me = me(r);
        String type = Util.str(r.get("type"));
        String text = Util.str(r.get("message"));
        if (!TYPES.contains(type)) {
            throw ApiError.code(1200, "Unknown message type");
        }
        // Type is checked first, then the text (only for plain messages), then the price (only for
        // offer_create).
        if ("message".equals(type) && text.isBlank()) {
            throw ApiError.code(1202, "Empty message");
        }
        if ("offer_create".equals(type) && Util.str(r.get("price")).isBlank()) {
            throw ApiError.code(1227, "Price is required");
        }
        // thread_id wins over advert_id, which wins over user_id. Without any of them user_id
        // reads as -1 and threadWith fails with 1209.
        Map<String, Object> t = r.get("thread_id") != null ? ownThread(r, 1206)
                : r.get("advert_id") != null ? threadFor(me, r.lng("advert_id", -1)) : threadWith(me, r.lng("user_id", -1));
        // Any send makes the thread visible again for both members.
        Util.child(t, "hidden").clear();
        Map<String, Object> offer = Store.map(t.get("offer"));
        Map<String, Object> m = map("id", mStore.nextId(), "thread_id", t.get("id"), "from", me, "type", type,
                "text", text, "created_at", Store.now(), "read_at", null);
        switch (type) {
            case "message" -> { }
            case "offer_create" -> {
                // A new offer is refused only while one is open (status 1); an accepted, declined
                // or done offer is replaced.
                if (num(offer.get("status")) == 1) {
                    throw ApiError.code(1221, "An offer already exists");
                }
                offer = map("price", r.str("price"), "status", 1, "by", me);
                t.put("offer", offer);
            }
            case "review" -> {
                long rate = r.lng("rate", 0);
                if (rate < 1 || rate > 5) {
                    throw ApiError.code(1227, "Rate must be 1 to 5");
                }
                // A review needs an ask_review visible to the caller and no earlier review from
                // the caller in this thread.
                if (messagesOf(t, me).stream().noneMatch(x -> "ask_review".equals(x.get("type")))
                        || messagesOf(t, me).stream().anyMatch(x -> "review".equals(x.get("type")) && num(x.get("from")) == me)) {
                    throw ApiError.code(1226, "Review is not allowed");
                }
                m.put("rate", rate);
            }
            default -> {
                if (offer.isEmpty()) {
                    throw ApiError.code(1224, "No offer in this thread");
                }
                boolean byMe = num(offer.get("by")) == me;
                // accept sets 2, decline 3, done 4; remind keeps the current status.
                int status = switch (type) { case "offer_accept" -> 2; case "offer_decline" -> 3;
                    case "offer_done" -> 4; default -> (int) num(offer.get("status")); };
                if (type.matches("offer_(accept|decline)") && num(offer.get("status")) != 1) {
                    throw ApiError.code(1224, "The offer is not open");
                }
                // Parsed as (byMe == !remind) && !done. Accept or decline by the offer's maker
                // fails, so only the other side answers. Remind by the other side fails, so only
                // the maker reminds. Done is allowed for both.
                if (byMe == !"offer_remind".equals(type) && !"offer_done".equals(type)) {
                    throw ApiError.code(1223, "Wrong direction for this offer action");
                }
                offer.put("status", status);
            }
        }
        // Offer actions carry the offer's state after this action; a review or plain message
        // carries none.
        if (!offer.isEmpty() && type.startsWith("offer")) {
            m.put("offer", Util.copy(offer));
        }
        mStore.messages.add(m);
        // After an accept, each member gets an ask_review with sender -1, visible only to them,
        // which opens review for that member.
        if ("offer_accept".equals(type)) {
            for (long member : members(t)) {
                mStore.messages.add(map("id", mStore.nextId(), "thread_id", t.get("id"), "from", -1L, "only", member,
                        "type", "ask_review", "text", "", "created_at", Store.now(), "read_at", null));
            }
        }
        // Bumping updated_at moves the thread to the top of allThreads.
        t.put("updated_at", Store.now());
        return map("thread_id", t.get("id"), "message_id", m.get("id"));
    }

    /** The thread of this advert between the caller and its owner (created on first message). */
    private Map<String, Object> threadFor(long me, long advertId) {
        Map<String, Object> a = mStore.advert(advertId);
        if (a == null) {
            throw ApiError.code(1203, "Advert not found");
        }
        // 1203 for an unknown advert and 1208 when the caller owns it. A new thread takes the
        // advert's title as its subject.
        long owner = num(data(a).get("user_id"));
        if (owner == me) {
            throw ApiError.code(1208, "You cannot write to yourself");
        }
        return find(me, owner, advertId, Util.str(data(a).get("title")));
    }

    private Map<String, Object> threadWith(long me, long userId) {
        Map<String, Object> u = mStore.user(userId);
        if (u == null) {
            // 1209 for a negative id, as from an absent user_id, and 1204 for an unknown one. The
            // thread uses advert id 0 and the user's name as subject.
            throw ApiError.code(userId < 0 ? 1209 : 1204, "User not found");
        }
        if (userId == me) {
            throw ApiError.code(1208, "You cannot write to yourself");
        }
        return find(me, userId, 0, Util.str(u.get("name")));
    }

    private Map<String, Object> find(long me, long other, long advertId, String subject) {
        // The match ignores member order, so A writing to B and B writing to A share one thread
        // per advert; a new one is added to the store before the caller checks the rest of the
        // request.
        return mStore.threads.stream().filter(t -> num(t.get("advert_id")) == advertId
                && members(t).containsAll(List.of(me, other))).findFirst().orElseGet(() -> {
                    Map<String, Object> t = map("id", mStore.nextId(), "advert_id", advertId, "users",
                            new ArrayList<>(List.of(me, other)), "subject", subject, "created_at", Store.now(),
                            "updated_at", Store.now());
                    mStore.threads.add(t);
                    return t;
                });
    }

    /** Marks the other party's messages of the thread read, up to message_id (all when absent). */
    private Object markAsRead(Req r) {
        Map<String, Object> t = ownThread(r, 1206);
        long me = me(r);
        // Without message_id every unread message of the other side is marked. With message_id 40,
        // unread messages 12 and 40 are marked, but 41 is not.
        long upTo = r.lng("message_id", Long.MAX_VALUE);
        messagesOf(t, me).stream().filter(m -> num(m.get("from")) != me && m.get("read_at") == null
                && num(m.get("id")) <= upTo).forEach(m -> m.put("read_at", Store.now()));
        return map("status", "ok");
    }

    private Object merge(Req r) {
        long me = num(r.user(true).get("id"));
        for (Map<String, Object> t : mStore.threads) {
            List<Long> users = members(t);
            // A thread that already has the caller is skipped, so no thread lists the same user
            // twice.
            if (users.contains(0L) && !users.contains(me)) {
                users.replaceAll(id -> id == 0L ? me : id);
                // members builds a new list, so the replaced ids must be stored back.
                t.put("users", users);
                Store.map(t.get("offer")).replaceAll((k, v) -> "by".equals(k) && num(v) == 0 ? me : v);
                mStore.messages.stream().filter(m -> m.get("thread_id").equals(t.get("id"))).forEach(m -> {
                    // The anonymous user's messages, and the ask_review addressed to it, become
                    // the caller's.
                    m.replaceAll((k, v) -> ("from".equals(k) || "only".equals(k)) && num(v) == 0 ? me : v);
                    Store.map(m.get("offer")).replaceAll((k, v) -> "by".equals(k) && num(v) == 0 ? me : v);
                });
            }
        }
        return map("status", "ok");
    }

    // ---- comments

    private List<Map<String, Object>> comments(String type, long objectId) {
        // Both type and objectId must match; comments of other objects or types are left out.
        return mStore.comments.stream().filter(c -> Util.str(c.get("type")).equals(Util.str(type))
                && num(c.get("objectId")) == objectId).collect(Collectors.toList());
    }

    private Object createComment(Req r) {
        // The comment fields come from the data map; a blank content gives 106, and an absent
        // userId or replyTo is stored as 0.
        Map<String, Object> d = Store.map(r.get("data"));
        if (Util.str(d.get("content")).isBlank()) {
            throw ApiError.code(106, "Empty comment");
        }
        long id = mStore.nextId();
        mStore.comments.add(map("id", id, "type", r.str("type"), "objectId", r.lng("objectId", -1),
                "userId", Util.lng(d.get("userId"), 0), "replyTo", Util.lng(d.get("replyTo"), 0), "name", d.get("name"),
                "email", d.get("email"), "content", d.get("content"), "createdAt", Store.now(), "status", "ok",
                "isOwner", false, "isVisible", true));
        return map("status", "ok", "id", id);
    }

    // ---- small services

    /** Keeps the events; an event is valid when it names its event and advert. */
    private Object metrics(Req r) {
        List<Map<String, Object>> events = Store.list(r.body.get("events"));
        // An event needs both eventName and advert_id. With 5 events, two of them without
        // advert_id, total is 5 and valid and written are 3.
        long valid = events.stream().filter(e -> e.get("eventName") != null && e.get("advert_id") != null).count();
        events.stream().filter(e -> e.get("eventName") != null && e.get("advert_id") != null)
                .forEach(e -> mStore.metrics.add(Util.copy(e)));
        return map("events", map("total", events.size(), "valid", valid, "written", valid));
    }

    /** True when the phones already appear on at least freePhoneLimit live adverts of the category. */
    private Object freeLimit(Req r) {
        // Phones are compared by digits only, so "+7 (701) 123-45-67" and "87011234567" differ but
        // "8 701 123 45 67" matches the latter.
        List<String> phones = Util.items(r.get("phoneNumbers")).stream().map(p -> p.toString().replaceAll("\\D", ""))
                .collect(Collectors.toList());
        long cat = r.lng("catId", 0);
        // Counts live adverts that share at least one phone, in the category or its descendants,
        // or in any category when catId is 0 or absent. status is true once the count reaches the
        // seeded freePhoneLimit, 3 when unset.
        long used = mStore.adverts.stream().filter(a -> "live".equals(a.get("storage_id"))
                && (cat <= 0 || mStore.withDescendants(cat).contains(num(Store.svc(a).get("cat_id"))))
                && Util.items(data(a).get("phones")).stream()
                        .anyMatch(p -> phones.contains(p.toString().replaceAll("\\D", "")))).count();
        return map("status", used >= Util.lng(mStore.seed.get("freePhoneLimit"), 3));
    }

    /** The value of the region parameter nearest to the point, within the distance ("10km"). */
    private Object geoSearch(Req r) {
        Map<String, Object> geo = Store.map(Store.map(r.get("query")).get("geo"));
        if (!Util.isNumber(geo.get("la")) || !Util.isNumber(geo.get("lo"))) {
            throw ApiError.status(106, "query[geo][la] and query[geo][lo] are required");
        }
        double la = Double.parseDouble(geo.get("la").toString());
        double lo = Double.parseDouble(geo.get("lo").toString());
        // Only the digits of distance are kept: "10km" gives 10, but "2.5km" gives 25.
        double maxKm = Util.lng(Util.str(geo.get("distance")).replaceAll("\\D", ""), 10);
        Map<String, Object> region = mStore.parameter("region");
        Map<String, Object> best = null;
        // Starting at maxKm keeps out values farther than that. With <=, a later value at the same
        // distance replaces an earlier one.
        double bestKm = maxKm;
        for (Map<String, Object> v : Store.list(Store.map(region == null ? null : region.get("html")).get("values"))) {
            if (Util.isNumber(v.get("la")) && Util.isNumber(v.get("lo"))) {
                double km = distanceKm(la, lo, Double.parseDouble(v.get("la").toString()),
                        Double.parseDouble(v.get("lo").toString()));
                if (km <= bestKm) {
                    bestKm = km;
                    best = v;
                }
            }
        }
        // cities is keyed by the region value's key and is empty when nothing lies in range.
        return map("cities", best == null ? map() : map(String.valueOf(best.get("key")), map("key", best.get("key"),
                "value", best.get("value"), "location", best.get("la") + "," + best.get("lo"))));
    }

    private static double distanceKm(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1);
        double dLo = Math.toRadians(lo2 - lo1);
        double h = Math.pow(Math.sin(dLa / 2), 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dLo / 2), 2);
        // Haversine distance; 12742 is twice the Earth's mean radius of 6371 km. One degree of
        // latitude apart gives about 111 km.
        return 12742 * Math.asin(Math.sqrt(h));
    }
}
