/* Part of the replacement backend (see ReplacementServer): the in-memory state and its JSON views. */
package com.ixretro.server;

import org.codehaus.jackson.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    /** A user of the app, with the settings of GET /user/settings. */
    public static class Account {
        public final String id;
        public String email;
        public String username;
        public String name;
        public String bio;
        String salt;
        String passwordHash;
        public String facebookId;
        public String twitterId;
        public boolean verifiedEmail;
        public String verifyCode;
        public String phoneNumber;
        public boolean verifiedPhone;
        public String pendingPhone;
        public String smsCode;
        public int avatarVersion;
        public byte[] avatar;
        public final Map<String, Boolean> settings = new LinkedHashMap<>();
        public final List<String> favorites = new ArrayList<>();
        public final Set<String> devices = new LinkedHashSet<>();

        Account(String id) {
            this.id = id;
            for (String key : new String[]{"notify_push_checkin", "notify_push_reminder", "notify_push_eventstart",
                    "notify_push_eventend", "notify_push_highfive", "notify_push_reply", "notify_push_new_follower",
                    "notify_push_yapper_updates"}) {
                settings.put(key, true);
            }
            settings.put("private_account", false);
            settings.put("approve_followers", false);
        }

        public boolean isPrivate() {
            return settings.get("private_account");
        }
    }

    public static final String NO_TOPIC_ID = "eaf42559-2332-4f31-b1d6-c4db104f2aed";

    private final ReplacementServer server;
    private final SecureRandom random = new SecureRandom();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** account id -> the moderations on it (muted or banned by the service's staff; no endpoint makes them). Such an account may not post. */
    public final Map<String, List<Object>> moderations = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    /** Every hierarchy node by id, without children, with its shallow parent chain. */
    final Map<String, Map<String, Object>> topics = new LinkedHashMap<>();
    final List<Object> hierarchy;
    final List<Object> scoreboard;
    final List<Map<String, Object>> curatedSeed;
    /** Games by id; their times were computed from the server's start. */
    public final Map<String, Game> games = new LinkedHashMap<>();
    final long started = System.currentTimeMillis();

    /** A game of the seed, with its check-ins. */
    public static class Game {
        public String id;
        public String topicId;
        public String awayId;
        public String homeId;
        public long start;
        public String venue;
        public final Set<String> checkins = new LinkedHashSet<>();
    }

    Store(ReplacementServer server) throws IOException {
        this.server = server;
        hierarchy = read("hierarchy.json", new TypeReference<List<Object>>() { });
        scoreboard = read("scoreboard_v3.json", new TypeReference<List<Object>>() { });
        curatedSeed = read("curated_topics_v2.json", new TypeReference<List<Map<String, Object>>>() { });
        long hour = (started / 3600000L) * 3600000L;
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        today.set(java.util.Calendar.MILLISECOND, 0);
        long midnight = today.getTimeInMillis();
        for (Map<String, Object> seed : read("games.json", new TypeReference<List<Map<String, Object>>>() { })) {
            Game game = new Game();
            game.id = (String) seed.get("id");
            game.topicId = (String) seed.get("topic");
            game.awayId = (String) seed.get("away");
            game.homeId = (String) seed.get("home");
            game.venue = (String) seed.get("venue");
            long offset = ((Number) seed.get("start_offset_hours")).longValue();
            game.start = hour + offset * 3600000L;
            if (offset < 0 && offset > -3 && game.start < midnight) {
                game.start = midnight; // a game that is live now started today, also just after midnight
            }
            games.put(game.id, game);
        }
        indexTopics(hierarchy, null);
        Map<String, Object> noTopic = new LinkedHashMap<>();
        noTopic.put("id", NO_TOPIC_ID);
        noTopic.put("friendly_id", "noteamidtopic");
        noTopic.put("name", "No Team");
        noTopic.put("short_name", "No Team");
        noTopic.put("type", "team");
        noTopic.put("is_stream", true);
        noTopic.put("hashtag", "");
        topics.put(NO_TOPIC_ID, noTopic);
    }

    /** Reads a seed file; "{base}" in it stands for the server's own address. */
    <T> T read(String file, TypeReference<T> type) throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/data/" + file)) {
            if (in == null) {
                throw new IOException("missing seed file data/" + file);
            }
            String text = new String(ReplacementServer.readAll(in), StandardCharsets.UTF_8);
            return ReplacementServer.JSON.readValue(text.replace("{base}", server.base()), type);
        }
    }

    @SuppressWarnings("unchecked")
    private void indexTopics(List<Object> nodes, Map<String, Object> parent) {
        for (Object each : nodes) {
            Map<String, Object> node = (Map<String, Object>) each;
            Map<String, Object> flat = new LinkedHashMap<>(node);
            flat.remove("children");
            if (parent != null) {
                flat.put("parent", parent);
            }
            topics.put((String) node.get("id"), flat);
            if (node.get("children") instanceof List) {
                indexTopics((List<Object>) node.get("children"), flat);
            }
        }
    }

    public String newId() {
        return Long.toString(Math.abs(random.nextLong()), 36) + Long.toString(System.nanoTime() % 100000, 36);
    }

    public String newCode(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    // ---- accounts and tokens ----

    public Account byToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : accounts.get(id);
    }

    public Account byLogin(String emailOrUsername) {
        for (Account account : accounts.values()) {
            if (emailOrUsername.equalsIgnoreCase(account.email) || emailOrUsername.equalsIgnoreCase(account.username)) {
                return account;
            }
        }
        return null;
    }

    public Account byUsername(String username) {
        for (Account account : accounts.values()) {
            if (username.equalsIgnoreCase(account.username)) {
                return account;
            }
        }
        return null;
    }

    public Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    public Account newAccount(String email, String username, String password) {
        Account account = new Account(newId());
        account.email = email;
        account.username = username;
        if (password != null) {
            setPassword(account, password);
        }
        accounts.put(account.id, account);
        if (email != null) {
            sendVerifyMail(account);
        }
        return account;
    }

    public void setPassword(Account account, String password) {
        account.salt = newId();
        account.passwordHash = hash(account.salt, password);
    }

    public boolean checkPassword(Account account, String password) {
        return account.passwordHash != null && account.passwordHash.equals(hash(account.salt, password));
    }

    /** "Sends" the verification mail: its link is GET /verify-email?code=…, kept in the outbox. */
    public void sendVerifyMail(Account account) {
        // In this stub the verification mail is only queued in the outbox and printed, so the link
        // reaches no inbox, unlike the app's service, which mails it to the address.
        account.verifyCode = newId();
        send(account.email, server.base() + "/verify-email?code=" + account.verifyCode);
    }

    public void send(String address, String text) {
        outbox.add(new String[]{address, text});
        System.out.println("[replacement server] to " + address + ": " + text);
    }

    /** Mail and SMS that the server "sent": {address, text}, newest last. */
    public final List<String[]> outbox = new ArrayList<>();

    public String newToken(Account account) {
        String token = newId() + newId();
        tokens.put(token, account.id);
        return token;
    }

    public void deleteAccount(Account account) {
        accounts.remove(account.id);
        tokens.values().removeIf(account.id::equals);
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- JSON views ----

    public String avatarUrl(Account account) {
        return server.base() + "/media/api/v3/user/avatar?user_id=" + account.id + "&v=" + account.avatarVersion;
    }

    /** The User JSON (§3.1) as the viewer sees it. */
    public Map<String, Object> user(Account account, Account viewer) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", account.id);
        json.put("name", account.name == null ? account.username : account.name);
        json.put("username", account.username);
        json.put("avatar_url", avatarUrl(account));
        json.put("bio", account.bio);
        json.put("is_verified", account.verifiedEmail);
        json.put("is_private", account.isPrivate());
        json.put("guest", false);
        json.put("follower_count", followersOf(account.id).size());
        json.put("following_count", followingOf(account.id).size());
        int yapps = 0;
        for (Post post : posts.values()) {
            yapps += post.authorId.equals(account.id) && !post.deleted ? 1 : 0;
        }
        json.put("yapp_count", yapps);
        int checkins = 0;
        for (Game game : games.values()) {
            checkins += game.checkins.contains(account.id) ? 1 : 0;
        }
        json.put("checkin_count", checkins);
        List<Object> favorites = new ArrayList<>();
        for (String topicId : account.favorites) {
            if (topics.containsKey(topicId)) {
                favorites.add(topics.get(topicId));
            }
        }
        json.put("favorites", favorites);
        json.put("following", viewer != null && follows(viewer.id, account.id));
        json.put("facebook_url", account.facebookId == null ? null : "https://facebook.example/" + account.facebookId);
        json.put("twitter_url", account.twitterId == null ? null : "https://twitter.example/" + account.twitterId);
        return json;
    }

    /** GET /user/settings (§3.9). */
    public Map<String, Object> settings(Account account) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("email_address", account.email);
        json.put("phone_number", account.verifiedPhone ? account.phoneNumber : null);
        json.put("twitter_id", account.twitterId);
        json.put("facebook_id", account.facebookId);
        json.put("has_verified_email", account.verifiedEmail);
        json.put("verified_account", account.verifiedEmail || account.verifiedPhone);
        json.put("verified_phone", account.verifiedPhone);
        json.put("twitter_refresh_required", false);
        json.put("facebook_refresh_required", false);
        json.putAll(account.settings);
        return json;
    }

    /** The curated topics file: each entry's topic, event and dates filled in from the seed. */
    public List<Object> curated(Account viewer) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> seed : curatedSeed) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", seed.get("id"));
            json.put("name", seed.get("title"));
            json.put("title", seed.get("title"));
            json.put("topic", seed.get("topic_id") == null ? null : topics.get(seed.get("topic_id")));
            Game game = games.get(seed.get("event_id"));
            json.put("event", game == null ? null : event(game, viewer));
            json.put("search", seed.get("search"));
            json.put("start_date", started + ((Number) seed.get("start_offset_hours")).longValue() * 3600000L);
            json.put("end_date", started + ((Number) seed.get("end_offset_hours")).longValue() * 3600000L);
            list.add(json);
        }
        return list;
    }

    /** The Event JSON (§3.4) of a game as the viewer sees it; state and score follow the clock. */
    public Map<String, Object> event(Game game, Account viewer) {
        // In this stub the state, quarter and both scores come only from the minutes since
        // game.start, not from any game data, and record is always "0-0". For example, 90 minutes
        // played gives stage Q3, away 60 and home 67.
        long minutes = (System.currentTimeMillis() - game.start) / 60000L;
        String state = minutes < 0 ? "pregame" : minutes < 180 ? "ingame" : "final";
        long played = Math.max(0, Math.min(minutes, 180));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", game.id);
        json.put("state", state);
        json.put("stage", "ingame".equals(state) ? "Q" + (played / 45 + 1) : "final".equals(state) ? "Final" : null);
        json.put("start_date", game.start);
        json.put("end_date", game.start + 180 * 60000L);
        json.put("topic", topics.get(game.topicId));
        List<Object> resources = new ArrayList<>();
        resources.add(resource(game.awayId, false, (int) (played * 2 / 3)));
        resources.add(resource(game.homeId, true, (int) (played * 3 / 4)));
        json.put("resources", resources);
        json.put("can_checkin", !"final".equals(state));
        json.put("checked_in", viewer != null && game.checkins.contains(viewer.id));
        json.put("checkin_count", game.checkins.size());
        json.put("checkins", new ArrayList<>(game.checkins));
        List<String> friends = new ArrayList<>();
        for (String id : game.checkins) {
            if (viewer != null && follows(viewer.id, id)) {
                friends.add(id);
            }
        }
        json.put("friend_checkins", friends);
        json.put("venue", game.venue);
        Map<String, Object> home = topics.get(game.homeId);
        json.put("venue_image_url", home == null ? null : home.get("venue_image_url"));
        json.put("search_optimized_string", (topics.get(game.awayId).get("name") + " "
                + topics.get(game.homeId).get("name") + " " + topics.get(game.topicId).get("name")).toLowerCase());
        return json;
    }

    private Map<String, Object> resource(String topicId, boolean home, int score) {
        Map<String, Object> json = new LinkedHashMap<>(topics.get(topicId));
        json.put("is_home", home);
        json.put("score", score);
        json.put("record", "0-0");
        return json;
    }

    // ---- the follow graph ----

    /** follower id -> ids of the users they follow. */
    final Map<String, Set<String>> following = new HashMap<>();
    /** blocker id -> ids of the users they muted. */
    final Map<String, Set<String>> blocking = new HashMap<>();

    public boolean follows(String follower, String followee) {
        return following.getOrDefault(follower, new LinkedHashSet<>()).contains(followee);
    }

    public Set<String> followingOf(String id) {
        return following.computeIfAbsent(id, key -> new LinkedHashSet<>());
    }

    public List<String> followersOf(String id) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Set<String>> each : following.entrySet()) {
            if (each.getValue().contains(id) && accounts.containsKey(each.getKey())) {
                ids.add(each.getKey());
            }
        }
        return ids;
    }

    public Set<String> blockedBy(String id) {
        return blocking.computeIfAbsent(id, key -> new LinkedHashSet<>());
    }

    /** Reports (POST /user/report): {reporter_id, reported_user_id, activity_id or null, time}. */
    public final List<Map<String, Object>> reports = new ArrayList<>();

    // ---- yapps ----

    /** A posted yapp; its JSON (§3.5) is made per viewer by YappRoutes. */
    public static class Post {
        public String id;
        public String authorId;
        public String topicId;
        public String body;
        public String recipientType;
        public String inReplyToId;
        public String inRefToId;
        public final List<Map<String, Object>> attachments = new ArrayList<>();
        public final List<String> mentionedIds = new ArrayList<>();
        public final Set<String> highfives = new LinkedHashSet<>();
        public long time;
        public boolean deleted;
    }

    /** Every yapp by id, oldest first. */
    public final Map<String, Post> posts = new LinkedHashMap<>();

    // ---- notifications (Yapp-shaped records, §4.2.8), newest last ----

    final Map<String, List<Map<String, Object>>> notifications = new HashMap<>();

    /** Records a notification for a user: type, the actor, and the related yapp and event JSON (or null). */
    public void notify(String recipientId, String type, Account actor, Map<String, Object> activity, Map<String, Object> event) {
        if (actor != null && recipientId.equals(actor.id)) {
            return;
        }
        Map<String, Object> object = new LinkedHashMap<>();
        Account recipient = accounts.get(recipientId);
        object.put("user", actor == null ? null : user(actor, recipient));
        object.put("activity", activity);
        object.put("event", event);
        object.put("timestamp", timestamp(System.currentTimeMillis()));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", newId());
        json.put("type", type);
        json.put("timestamp", object.get("timestamp"));
        json.put("object", object);
        notifications.computeIfAbsent(recipientId, key -> new ArrayList<>()).add(json);
    }

    public List<Map<String, Object>> notificationsOf(String id) {
        return notifications.computeIfAbsent(id, key -> new ArrayList<>());
    }

    /** The app's yapp timestamp format (§1.6): "MMM dd, yyyy hh:mm:ss a", en-US, UTC. */
    public static String timestamp(long millis) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
    }

    public Map<String, Object> login(Account account, boolean initial) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("access_token", newToken(account));
        json.put("initial_signin", initial);
        json.put("user", user(account, account));
        return json;
    }
}
