/* Part of the replacement backend (see ReplacementServer): following, follow requests, muting and reports, user lists and search, favourites, team listens, phone verification and contact matching. */
package com.ixretro.server;

import com.ixretro.server.ReplacementServer.Fail;
import com.ixretro.server.Store.Account;

import org.codehaus.jackson.type.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SocialRoutes {

    static final int PAGE = 30;

    /** A follow request to a private (or approving) account, pending until the target answers. */
    static class Request {
        String id;
        String requesterId;
        String targetId;
        long time;
    }

    private final Store store;
    /** Pending follow requests, oldest first. */
    final List<Request> requests = new ArrayList<>();
    /** account id -> the topic ids it has team notifications on. */
    final Map<String, Set<String>> listens = new HashMap<>();

    SocialRoutes(ReplacementServer server, Store store) {
        this.store = store;

        // Following and follow requests.
        server.on("POST", "/api/v3/user/follow", call -> {
            Account me = call.me();
            Account target = user(call.p("follow_user_id"));
            if (target == me) {
                throw new Fail(400, "you can't follow yourself");
            }
            if (store.follows(me.id, target.id)) {
                return null;
            }
            if (target.isPrivate() || target.settings.get("approve_followers")) {
                if (request(me.id, target.id) != null) {
                    throw new Fail(409, "a follow request is already pending");
                }
                Request request = new Request();
                request.id = store.newId();
                request.requesterId = me.id;
                request.targetId = target.id;
                request.time = System.currentTimeMillis();
                requests.add(request);
                store.notify(target.id, "follow_request", me, null, null);
                call.send(202, "application/json; charset=utf-8", new byte[0]);
                return null;
            }
            store.followingOf(me.id).add(target.id);
            store.notify(target.id, "follow", me, null, null);
            return null;
        });
        server.on("DELETE", "/api/v3/user/follow", call -> {
            Account me = call.me();
            String id = call.p("unfollow_user_id");
            if (id == null) {
                throw new Fail(400, "unfollow_user_id is required");
            }
            store.followingOf(me.id).remove(id);
            requests.removeIf(each -> each.requesterId.equals(me.id) && each.targetId.equals(id));
            return null;
        });
        server.on("GET", "/api/v3/user/follow-requests", call -> {
            Account me = call.me();
            boolean from = "from".equals(call.p("type"));
            List<Object> list = new ArrayList<>();
            for (Request request : requests) {
                Account requester = store.accounts.get(request.requesterId);
                Account target = store.accounts.get(request.targetId);
                if (requester != null && target != null && (from ? requester : target) == me) {
                    list.add(pending(request, from ? target : requester, from));
                }
            }
            return list;
        });
        server.on("POST", "/api/v3/user/follow-request/update", call -> {
            Account me = call.me();
            Request found = null;
            for (Request request : requests) {
                if (request.targetId.equals(me.id) && (request.id.equals(call.p("follow_request_id"))
                        || request.requesterId.equals(call.p("source_user_id")))) {
                    found = request;
                }
            }
            if (found == null) {
                throw new Fail(404, "no such follow request");
            }
            String status = call.p("request_status");
            if ("approved".equals(status)) {
                requests.remove(found);
                Account requester = store.accounts.get(found.requesterId);
                if (requester != null) {
                    store.followingOf(requester.id).add(me.id);
                    store.notify(requester.id, "follow_request_approved", me, null, null);
                }
            } else if ("denied".equals(status)) {
                requests.remove(found);
            } else if (!"pending".equals(status)) {
                throw new Fail(400, "request_status must be approved, denied or pending");
            }
            return null;
        });

        // User lists and search.
        server.on("GET", "/api/v3/user/following", call -> {
            Account me = call.me();
            Account account = user(call.p("user_id") == null ? me.id : call.p("user_id"));
            return page(store.followingOf(account.id), call.p("start_id"), me);
        });
        server.on("GET", "/api/v3/user/followers", call -> {
            Account me = call.me();
            Account account = user(call.p("user_id") == null ? me.id : call.p("user_id"));
            return page(store.followersOf(account.id), call.p("start_id"), me);
        });
        server.on("GET", "/api/v3/user/reciprocal", call -> {
            Account me = call.me();
            Account account = user(call.p("user_id") == null ? me.id : call.p("user_id"));
            List<Object> list = new ArrayList<>();
            for (String id : store.followingOf(account.id)) {
                Account other = store.accounts.get(id);
                if (other != null && store.follows(id, account.id)) {
                    list.add(store.user(other, me));
                }
            }
            return list;
        });
        server.on("GET", "/api/v3/search/user", call -> {
            Account me = call.me();
            String q = call.p("q") == null ? "" : call.p("q").trim().toLowerCase();
            int start = 0;
            try {
                start = call.p("start") == null ? 0 : Math.max(0, Integer.parseInt(call.p("start")));
            } catch (NumberFormatException e) {
                throw new Fail(400, "start must be a number");
            }
            List<Account> found = new ArrayList<>();
            for (Account account : store.accounts.values()) {
                if (contains(account.username, q) || contains(account.name, q)) {
                    found.add(account);
                }
            }
            List<Object> list = new ArrayList<>();
            for (int i = start; i < found.size() && i < start + PAGE; i++) {
                list.add(store.user(found.get(i), me));
            }
            return list;
        });
        server.on("GET", "/api/v3/user/moderations", call -> {
            call.me();
            return new ArrayList<>(store.moderations.getOrDefault(call.p("user_id"), new ArrayList<>()));
        });

        // Muting and reporting.
        server.on("GET", "/api/v3/user/blocking", call -> {
            Account me = call.me();
            return users(store.blockedBy(me.id), me);
        });
        server.on("POST", "/api/v3/user/block", call -> {
            Account me = call.me();
            Account target = user(call.p("block_user_id"));
            if (target == me) {
                throw new Fail(400, "you can't mute yourself");
            }
            store.blockedBy(me.id).add(target.id);
            store.followingOf(me.id).remove(target.id);
            requests.removeIf(each -> each.requesterId.equals(me.id) && each.targetId.equals(target.id));
            return null;
        });
        server.on("DELETE", "/api/v3/user/block", call -> {
            Account me = call.me();
            if (call.p("block_user_id") == null) {
                throw new Fail(400, "block_user_id is required");
            }
            store.blockedBy(me.id).remove(call.p("block_user_id"));
            return null;
        });
        server.on("POST", "/api/v3/user/report", call -> {
            Account me = call.me();
            Account target = user(call.p("reported_user_id"));
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("reporter_id", me.id);
            report.put("reported_user_id", target.id);
            report.put("activity_id", call.p("activity_id"));
            report.put("time", System.currentTimeMillis());
            store.reports.add(report);
            return null;
        });

        // Favourites and recommendations.
        server.on("POST", "/api/v3/user/favorite", call -> {
            Account me = call.me();
            String topicId = topic(call.p("topic_id"));
            if (!me.favorites.contains(topicId)) {
                me.favorites.add(topicId);
            }
            return null;
        });
        server.on("DELETE", "/api/v3/user/favorite", call -> {
            Account me = call.me();
            if (call.p("topic_id") == null) {
                throw new Fail(400, "topic_id is required");
            }
            me.favorites.remove(call.p("topic_id"));
            return null;
        });
        server.on("GET", "/api/v3/team/recommendations", call -> recommendations(call.me()));

        // Team notifications ("listens") and how many people I follow listen.
        server.on("GET", "/api/v3/listen/topics", call -> new ArrayList<>(listensOf(call.me().id)));
        server.on("POST", "/api/v3/listen/topic", call -> {
            Account me = call.me();
            listensOf(me.id).add(topic(call.p("topic_id")));
            return null;
        });
        server.on("DELETE", "/api/v3/listen/topic", call -> {
            Account me = call.me();
            if (call.p("topic_id") == null) {
                throw new Fail(400, "topic_id is required");
            }
            listensOf(me.id).remove(call.p("topic_id"));
            return null;
        });
        server.on("GET", "/api/v3/user/listeners/topic/count", call -> {
            Account me = call.me();
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String id : store.followingOf(me.id)) {
                if (store.accounts.containsKey(id)) {
                    for (String topicId : listensOf(id)) {
                        counts.merge(topicId, 1, Integer::sum);
                    }
                }
            }
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Integer> each : counts.entrySet()) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("topicId", each.getKey());
                json.put("listenerCount", each.getValue());
                list.add(json);
            }
            return list;
        });
        server.on("GET", "/api/v3/user/topic/listeners/count", call -> {
            Account me = call.me();
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("count", listeners(me, required(call.p("topic_id"), "topic_id")).size());
            return json;
        });
        server.on("GET", "/api/v3/user/topic/listeners", call -> {
            Account me = call.me();
            return users(listeners(me, required(call.p("topic_id"), "topic_id")), me);
        });

        // Phone number verification by SMS code.
        server.on("POST", "/api/v3/user/phone", call -> {
            Account me = call.me();
            String digits = digits(call.p("phone_number"));
            if (digits.length() < 4) {
                throw new Fail(400, "phone_number is required");
            }
            me.pendingPhone = digits;
            me.smsCode = store.newCode(6);
            store.send("+" + digits, "Your code is " + me.smsCode);
            return null;
        });
        server.on("POST", "/api/v3/user/phone/verify", call -> {
            Account me = call.me();
            String token = call.p("sms_token");
            if (me.pendingPhone == null || me.smsCode == null || token == null || !me.smsCode.equals(token.trim())) {
                throw new Fail(400, "invalid code");
            }
            me.phoneNumber = me.pendingPhone;
            me.verifiedPhone = true;
            me.pendingPhone = null;
            me.smsCode = null;
            return null;
        });

        // Contacts: address book matching and Facebook friends.
        server.on("POST", "/api/v3/user/match-contacts", call -> {
            Account me = call.me();
            Map<String, Object> body;
            try {
                body = ReplacementServer.JSON.readValue(call.body, new TypeReference<Map<String, Object>>() { });
            } catch (java.io.IOException e) {
                throw new Fail(400, "the body must be a JSON MatchContactsRequest");
            }
            Set<String> emails = new LinkedHashSet<>();
            for (String email : strings(body == null ? null : body.get("email_addresses_to_match"))) {
                emails.add(email.trim().toLowerCase());
            }
            List<String> phones = new ArrayList<>();
            for (String phone : strings(body == null ? null : body.get("phone_numbers_to_match"))) {
                if (digits(phone).length() >= 7) {
                    phones.add(digits(phone));
                }
            }
            List<Object> list = new ArrayList<>();
            for (Account account : store.accounts.values()) {
                boolean email = account.email != null && emails.contains(account.email.toLowerCase());
                boolean phone = false;
                for (String each : phones) {
                    phone |= account.verifiedPhone && account.phoneNumber != null && samePhone(account.phoneNumber, each);
                }
                if (account != me && (email || phone)) {
                    list.add(matched(account, me));
                }
            }
            return list;
        });
        server.on("GET", "/api/v3/user/facebook/friends", call -> {
            Account me = call.me();
            List<Object> list = new ArrayList<>();
            if (me.facebookId == null) {
                return list;
            }
            for (Account account : store.accounts.values()) {
                if (account != me && account.facebookId != null && !store.follows(me.id, account.id)
                        && !store.blockedBy(me.id).contains(account.id)) {
                    list.add(matched(account, me));
                }
            }
            return list;
        });
    }

    private Account user(String id) {
        if (id == null) {
            throw new Fail(400, "a user id is required");
        }
        Account account = store.accounts.get(id);
        if (account == null) {
            throw new Fail(404, "no such user");
        }
        return account;
    }

    private String topic(String id) {
        if (id == null) {
            throw new Fail(400, "topic_id is required");
        }
        if (!store.topics.containsKey(id)) {
            throw new Fail(404, "no such topic");
        }
        return id;
    }

    private static String required(String value, String name) {
        if (value == null) {
            throw new Fail(400, name + " is required");
        }
        return value;
    }

    private Request request(String requesterId, String targetId) {
        for (Request request : requests) {
            if (request.requesterId.equals(requesterId) && request.targetId.equals(targetId)) {
                return request;
            }
        }
        return null;
    }

    /** PendingFollower JSON (§3.8): user_* describe the other party (the requester, or for "from" the target). */
    private Map<String, Object> pending(Request request, Account other, boolean from) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", request.id);
        json.put("user_id", other.id);
        json.put("user_name", other.name);
        json.put("user_username", other.username);
        json.put("user_avatar_url", store.avatarUrl(other));
        json.put("target_user_id", request.targetId);
        json.put("status", "pending");
        json.put("type", from ? "pending_from_user" : "pending_to_user");
        json.put("sent_on", Store.timestamp(request.time));
        return json;
    }

    /** "all" gives every user; another start_id gives the 30 after that id; none gives the first 30. */
    private List<Object> page(Collection<String> ids, String startId, Account viewer) {
        List<String> existing = new ArrayList<>();
        for (String id : ids) {
            if (store.accounts.containsKey(id)) {
                existing.add(id);
            }
        }
        if ("all".equals(startId)) {
            return users(existing, viewer);
        }
        int from = startId == null ? 0 : existing.indexOf(startId) + 1;
        if (startId != null && from == 0) {
            return new ArrayList<>();
        }
        return users(existing.subList(from, Math.min(existing.size(), from + PAGE)), viewer);
    }

    private List<Object> users(Collection<String> ids, Account viewer) {
        List<Object> list = new ArrayList<>();
        for (String id : ids) {
            Account account = store.accounts.get(id);
            if (account != null) {
                list.add(store.user(account, viewer));
            }
        }
        return list;
    }

    private Map<String, Object> matched(Account account, Account viewer) {
        Map<String, Object> json = store.user(account, viewer);
        json.put("email_address", account.email);
        json.put("approve_followers", account.settings.get("approve_followers"));
        return json;
    }

    Set<String> listensOf(String id) {
        return listens.computeIfAbsent(id, key -> new LinkedHashSet<>());
    }

    /** The people the viewer follows who listen to the topic. */
    private List<String> listeners(Account viewer, String topicId) {
        List<String> ids = new ArrayList<>();
        for (String id : store.followingOf(viewer.id)) {
            if (store.accounts.containsKey(id) && listensOf(id).contains(topicId)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Other teams of the leagues the account's favourites are in (a favourite league counts itself),
     * not yet favourited, the most favourited by all users first; at most 3, since onboarding
     * favourites every team returned.
     */
    private List<Object> recommendations(Account me) {
        Set<Object> leagues = new LinkedHashSet<>();
        for (String id : me.favorites) {
            Map<String, Object> topic = store.topics.get(id);
            if (topic == null) {
                continue;
            }
            Object parent = topic.get("parent");
            if ("league".equals(topic.get("type"))) {
                leagues.add(topic.get("id"));
            } else if ("team".equals(topic.get("type")) && parent instanceof Map) {
                leagues.add(((Map<?, ?>) parent).get("id"));
            }
        }
        List<Map<String, Object>> teams = new ArrayList<>();
        for (Map<String, Object> topic : store.topics.values()) {
            Object parent = topic.get("parent");
            if ("team".equals(topic.get("type")) && parent instanceof Map && leagues.contains(((Map<?, ?>) parent).get("id"))
                    && !me.favorites.contains(topic.get("id")) && !Boolean.FALSE.equals(topic.get("can_favorite"))) {
                teams.add(topic);
            }
        }
        teams.sort((a, b) -> fans(b.get("id")) - fans(a.get("id")));
        return new ArrayList<>(teams.subList(0, Math.min(3, teams.size())));
    }

    private int fans(Object topicId) {
        int count = 0;
        for (Account account : store.accounts.values()) {
            count += account.favorites.contains(topicId) ? 1 : 0;
        }
        return count;
    }

    private static boolean contains(String text, String q) {
        return text != null && text.toLowerCase().contains(q);
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /** Same number when the digits are equal, or one ends with the other (a dial code left off), 7+ digits. */
    static boolean samePhone(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        return x.length() >= 7 && y.length() >= 7 && (x.endsWith(y) || y.endsWith(x));
    }

    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object each : (List<?>) value) {
                if (each != null) {
                    list.add(String.valueOf(each));
                }
            }
        }
        return list;
    }
}
