/* Part of the replacement backend (see ReplacementServer): events, check-ins, event listens and the notification lists. */
package com.ixretro.server;

import com.ixretro.server.ReplacementServer.Fail;
import com.ixretro.server.Store.Account;
import com.ixretro.server.Store.Game;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EventRoutes {

    /** A check-in activity (§4.2.8 #39); its JSON is made per request, relative to the viewer. */
    static class CheckIn {
        String id;
        String type;
        String userId;
        String gameId;
        String topicId;
        long time;
    }

    /** A user's subscription to a game's in-game notifications (§3.10). */
    static class Listen {
        String eventId;
        long created;
        boolean optIn;
    }

    private static final long DAY = 24 * 3600000L;

    private final Store store;
    /** Every check-in, oldest first. */
    final List<CheckIn> checkins = new ArrayList<>();
    /** user id -> event id -> listen, in the order they were first made. */
    final Map<String, Map<String, Listen>> listens = new HashMap<>();

    EventRoutes(ReplacementServer server, Store store) {
        this.store = store;

        // The scoreboard lists (hand-built URLs, read by a RestTemplate).
        server.on("GET", "/api/v3/events", call -> events(call.me(), null, false));
        server.on("GET", "/api/v3/events/active", call -> {
            Account me = call.me();
            Calendar today = Calendar.getInstance();
            List<Object> list = new ArrayList<>();
            for (Game game : sorted()) {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(game.start);
                boolean sameDay = day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
                if (sameDay || "ingame".equals(store.event(game, me).get("state"))) {
                    list.add(store.event(game, me));
                }
            }
            // An empty list makes the app retry every second: answer with every game instead.
            return list.isEmpty() ? events(me, null, false) : list;
        });
        server.on("GET", "/api/v3/events/upcoming", call -> events(call.me(), call.p("topic_id"), true));
        server.on("GET", "/api/v3/event", call -> store.event(game(call.p("event_id")), call.me()));

        // Check-ins.
        server.on("POST", "/api/v3/event/checkin", call -> {
            Account me = call.me();
            Game game = game(call.p("event_id"));
            if (!game.checkins.add(me.id)) {
                return null;
            }
            CheckIn checkIn = new CheckIn();
            checkIn.id = store.newId();
            checkIn.type = game.awayId != null && game.homeId != null ? "checkin" : "checkin_nonteam";
            checkIn.userId = me.id;
            checkIn.gameId = game.id;
            checkIn.topicId = call.p("topic_id") != null && store.topics.containsKey(call.p("topic_id"))
                    ? call.p("topic_id") : game.topicId;
            checkIn.time = System.currentTimeMillis();
            checkins.add(checkIn);
            // The cross-post to the linked Twitter account is "sent" like mail: to @handle.
            if (call.flag("cc_twitter") && me.twitterId != null && call.p("cc_body") != null) {
                store.send("@" + me.twitterId, call.p("cc_body"));
            }
            for (String followerId : store.followersOf(me.id)) {
                if (!store.blockedBy(followerId).contains(me.id)) {
                    store.notify(followerId, checkIn.type, me, null, store.event(game, store.accounts.get(followerId)));
                }
            }
            return null;
        });
        server.on("GET", "/api/v3/user/checkins", call -> {
            Account me = call.me();
            Account user = call.p("user_id") == null ? me : store.accounts.get(call.p("user_id"));
            if (user == null) {
                throw new Fail(404, "no such user");
            }
            Set<String> gameIds = new LinkedHashSet<>();
            for (int i = checkins.size() - 1; i >= 0; i--) {
                if (checkins.get(i).userId.equals(user.id)) {
                    gameIds.add(checkins.get(i).gameId);
                }
            }
            List<Game> others = new ArrayList<>();
            for (Game game : sorted()) {
                if (game.checkins.contains(user.id) && !gameIds.contains(game.id)) {
                    others.add(0, game);
                }
            }
            List<Object> list = new ArrayList<>();
            for (String id : gameIds) {
                Game game = store.games.get(id);
                if (game != null && game.checkins.contains(user.id)) {
                    list.add(store.event(game, me));
                }
            }
            for (Game game : others) {
                list.add(store.event(game, me));
            }
            return list;
        });
        server.on("GET", "/api/v3/event/checkins/friends", call -> {
            Account me = call.me();
            List<Object> list = new ArrayList<>();
            for (String id : game(call.p("event_id")).checkins) {
                Account account = store.accounts.get(id);
                if (account != null && store.follows(me.id, id)) {
                    list.add(store.user(account, me));
                }
            }
            return list;
        });
        server.on("GET", "/api/v3/event/checkins/fans", call -> {
            Account me = call.me();
            List<Object> list = new ArrayList<>();
            for (String id : game(call.p("event_id")).checkins) {
                Account account = store.accounts.get(id);
                if (account != null) {
                    list.add(store.user(account, me));
                }
            }
            return list;
        });

        // Event listens (in-game notifications).
        server.on("GET", "/api/v3/listen/events", call -> {
            Account me = call.me();
            List<Object> list = new ArrayList<>();
            for (Listen listen : listens.getOrDefault(me.id, new LinkedHashMap<>()).values()) {
                Game game = store.games.get(listen.eventId);
                if (game == null) {
                    continue;
                }
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("user_id", me.id);
                json.put("event_id", listen.eventId);
                json.put("created", listen.created);
                json.put("opt_in", listen.optIn);
                json.put("event", store.event(game, me));
                list.add(json);
            }
            return list;
        });
        server.on("POST", "/api/v3/listen/event", call -> {
            Account me = call.me();
            Game game = game(call.p("event_id"));
            Listen listen = listens.computeIfAbsent(me.id, key -> new LinkedHashMap<>())
                    .computeIfAbsent(game.id, key -> new Listen());
            if (listen.eventId == null) {
                listen.eventId = game.id;
                listen.created = System.currentTimeMillis();
            }
            listen.optIn = call.flag("opt_in");
            return null;
        });

        // Notifications.
        server.on("GET", "/api/v3/user/notifications/interactions", call -> {
            List<Map<String, Object>> all = store.notificationsOf(call.me().id);
            List<Object> list = new ArrayList<>();
            for (int i = all.size() - 1; i >= 0 && list.size() < 100; i--) {
                list.add(all.get(i));
            }
            return list;
        });
        server.on("GET", "/api/v3/user/notifications/checkins", call -> {
            Account me = call.me();
            long since = System.currentTimeMillis() - DAY;
            List<Object> list = new ArrayList<>();
            for (int i = checkins.size() - 1; i >= 0 && checkins.get(i).time > since; i--) {
                CheckIn checkIn = checkins.get(i);
                Account user = store.accounts.get(checkIn.userId);
                Game game = store.games.get(checkIn.gameId);
                if (user != null && game != null && (user == me || store.follows(me.id, user.id))
                        && !store.blockedBy(me.id).contains(user.id)) {
                    list.add(json(checkIn, user, game, me));
                }
            }
            return list;
        });
    }

    private Game game(String id) {
        Game game = id == null ? null : store.games.get(id);
        if (game == null) {
            throw new Fail(404, "no such event");
        }
        return game;
    }

    private List<Game> sorted() {
        List<Game> games = new ArrayList<>(store.games.values());
        games.sort((a, b) -> Long.compare(a.start, b.start));
        return games;
    }

    /** Every game by start time; only those not yet over, of the topic (league or team) when given. */
    private List<Object> events(Account viewer, String topicId, boolean upcoming) {
        List<Object> list = new ArrayList<>();
        for (Game game : sorted()) {
            if (upcoming && "final".equals(store.event(game, viewer).get("state"))) {
                continue;
            }
            if (topicId != null && !topicId.equals(game.topicId) && !topicId.equals(game.awayId) && !topicId.equals(game.homeId)) {
                continue;
            }
            list.add(store.event(game, viewer));
        }
        return list;
    }

    /** The check-in activity as a Yapp-shaped record (§3.5): object.user, object.event, object.topic. */
    private Map<String, Object> json(CheckIn checkIn, Account user, Game game, Account viewer) {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("user", store.user(user, viewer));
        object.put("event", store.event(game, viewer));
        object.put("topic", store.topics.get(checkIn.topicId));
        object.put("timestamp", Store.timestamp(checkIn.time));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", checkIn.id);
        json.put("type", checkIn.type);
        json.put("timestamp", object.get("timestamp"));
        json.put("stream_key", checkIn.topicId);
        json.put("object", object);
        return json;
    }
}
