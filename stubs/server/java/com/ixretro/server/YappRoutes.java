/* Part of the replacement backend (see ReplacementServer): yapps, their streams and search, uploaded media, and the long-poll. */
package com.ixretro.server;

import com.ixretro.server.ReplacementServer.Fail;
import com.ixretro.server.Store.Account;
import com.ixretro.server.Store.Post;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YappRoutes {

    static final int PAGE = 30;
    static final long HEARTBEAT_MILLIS = 4000;
    static final Pattern MENTION = Pattern.compile("(?:^|\\s)@(\\w+)");
    static final byte[] HEARTBEAT = "{\"action_type\":\"heartbeat\"}\n".getBytes(StandardCharsets.UTF_8);

    /** An open long-poll: whose it is, what it listens to, and the lines waiting to be written. */
    static class Subscriber {
        String accountId;
        String streamType;
        String streamId;
        final LinkedBlockingQueue<byte[]> lines = new LinkedBlockingQueue<>();
    }

    private final Store store;
    private final String base;
    /** Uploaded photos and videos by id. */
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, byte[]> videos = new HashMap<>();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    YappRoutes(ReplacementServer server, Store store) {
        this.store = store;
        this.base = server.base();

        // Posting and single yapps.
        server.on("POST", "/api/v3/yapp", this::post);
        server.on("GET", "/api/v3/yapp", call -> {
            Account me = call.me();
            Post post = find(call.p("activity_id"));
            if (!visible(post, me)) {
                throw new Fail(401, "this yapp is private");
            }
            return yapp(post, me);
        });
        server.on("GET", "/api/v3/yapp/replies", call -> {
            Account me = call.me();
            List<Object> list = new ArrayList<>();
            Post gone = store.posts.get(String.valueOf(call.p("activity_id")));
            if (gone != null && gone.deleted) {
                return list; // a deleted yapp's thread is gone with it; GET /yapp says 404
            }
            Post parent = find(call.p("activity_id"));
            for (Post post : store.posts.values()) {
                if (parent.id.equals(post.inReplyToId) && visible(post, me)) {
                    list.add(yapp(post, me));
                }
            }
            return list;
        });
        server.on("GET", "/api/v3/yapp/conversation", call -> {
            Account me = call.me();
            List<Object> list = new ArrayList<>();
            Post gone = store.posts.get(String.valueOf(call.p("activity_id")));
            if (gone != null && gone.deleted) {
                return list;
            }
            Post post = find(call.p("activity_id"));
            for (int depth = 0; post.inReplyToId != null && depth < 100; depth++) {
                post = store.posts.get(post.inReplyToId);
                if (post == null) {
                    break;
                }
                if (visible(post, me)) {
                    list.add(yapp(post, me));
                }
            }
            return list;
        });
        server.on("POST", "/api/v3/yapp/highfive", call -> {
            Account me = call.me();
            Post post = find(call.p("activity_id"));
            if (!visible(post, me)) {
                throw new Fail(401, "this yapp is private");
            }
            if (post.highfives.add(me.id)) {
                notify(post.authorId, "highfive", me, post);
            }
            return null;
        });
        server.on("DELETE", "/api/v3/yapp", call -> {
            Account me = call.me();
            Post post = find(call.p("activity_id"));
            if (!post.authorId.equals(me.id)) {
                throw new Fail(403, "only the author may delete a yapp");
            }
            post.deleted = true;
            return null;
        });

        // Streams, newest first.
        server.on("GET", "/api/v3/stream/friends", call -> {
            Account me = call.me();
            return page(me, post -> byFriend(post, me), call.p("start_id"), call.p("before_id"), PAGE);
        });
        server.on("GET", "/api/v3/stream/topic/fans", call -> {
            Account me = call.me();
            String topicId = call.p("stream_id");
            return page(me, post -> inTopic(post, topicId), call.p("start_id"), call.p("before_id"), PAGE);
        });
        server.on("GET", "/api/v3/stream/topic/friends", call -> {
            Account me = call.me();
            String topicId = call.p("stream_id");
            return page(me, post -> inTopic(post, topicId) && byFriend(post, me), call.p("start_id"), call.p("before_id"), PAGE);
        });
        server.on("GET", "/api/v3/stream/user", call -> {
            Account me = call.me();
            String userId = call.p("user_id") == null ? me.id : call.p("user_id");
            return page(me, post -> post.authorId.equals(userId), call.p("start_id"), call.p("before_id"), PAGE);
        });
        server.on("GET", "/api/v3/stream/user/recent", call -> {
            Account me = call.me();
            String userId = call.p("user_id") == null ? me.id : call.p("user_id");
            return page(me, post -> post.authorId.equals(userId), null, null, 5);
        });
        server.on("GET", "/api/v3/search/yapp", call -> {
            Account me = call.me();
            String q = call.p("q") == null ? "" : call.p("q").toLowerCase();
            int start = 0;
            try {
                start = call.p("start") == null ? 0 : Math.max(0, Integer.parseInt(call.p("start").trim()));
            } catch (NumberFormatException e) {
                start = 0;
            }
            List<Object> all = page(me, post -> post.body.toLowerCase().contains(q), null, null, Integer.MAX_VALUE);
            return new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(start + PAGE, all.size())));
        });

        // The media host: uploads, and the files served back.
        server.on("POST", "/media/api/v3/image", call -> {
            call.me();
            byte[] data = call.files.get("photo");
            if (data == null || data.length == 0) {
                throw new Fail(400, "the photo part is required");
            }
            String id = store.newId();
            photos.put(id, data);
            call.send(200, "text/plain; charset=utf-8", (base + "/media/files/" + id + ".jpg").getBytes(StandardCharsets.UTF_8));
            return null;
        });
        server.on("GET", "/media/files/*", call -> {
            byte[] data = photos.get(mediaId(call.path, "/media/files/"));
            if (data == null) {
                throw new Fail(404, "no such file");
            }
            call.send(200, imageType(data), data);
            return null;
        });
        server.on("POST", "/media/api/v3/video/async", call -> {
            Account me = call.me();
            byte[] data = call.files.get("sy_video");
            if (data == null || data.length == 0) {
                throw new Fail(400, "the sy_video part is required");
            }
            String id = store.newId();
            videos.put(id, data);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("request_time", Store.timestamp(System.currentTimeMillis()));
            json.put("user_id", me.id);
            json.put("job_id", store.newId());
            json.put("video_id", id);
            json.put("base_url", base + "/media/videos/" + id);
            json.put("moderated", false);
            // In this stub the upload is reported as Complete at once and the raw bytes are stored
            // untouched, unlike the service's asynchronous video job, which is not finished when
            // the request returns.
            json.put("job_status", "Complete");
            json.put("message", null);
            return json;
        });
        server.on("GET", "/media/videos/*", call -> {
            String id = mediaId(call.path, "/media/videos/");
            byte[] data = videos.get(id);
            if (data == null) {
                throw new Fail(404, "no such video");
            }
            // In this stub the thumbnail is a picture generated from the id, not a frame of the
            // video. The playlist lists the whole upload as a single 10-second segment.
            if (call.path.endsWith("_tn.jpg")) {
                call.send(200, "image/png", ReplacementServer.picture(id));
            } else if (call.path.endsWith(".m3u8")) {
                String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + base + "/media/videos/" + id + ".mp4\n#EXT-X-ENDLIST\n";
                call.send(200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
            } else {
                call.send(200, "video/mp4", data);
            }
            return null;
        });
        server.on("POST", "/media/api/v3/user/avatar", call -> {
            Account me = call.me();
            byte[] data = call.files.get("avatar");
            if (data == null || data.length == 0) {
                throw new Fail(400, "the avatar part is required");
            }
            me.avatar = data;
            me.avatarVersion++;
            call.send(200, "text/plain; charset=utf-8", store.avatarUrl(me).getBytes(StandardCharsets.UTF_8));
            return null;
        });

        // The long-poll runs without the store lock; it takes the lock only to read the state.
        server.on("GET", "/stream-api/listen", (ReplacementServer.Unlocked) this::listen);
    }

    // ---- POST /yapp ----

    private Object post(ReplacementServer.Call call) {
        Account me = call.me();
        if (!store.moderations.getOrDefault(me.id, new ArrayList<>()).isEmpty()) {
            throw new Fail(403, "this account is muted or banned");
        }
        String body = call.params.get("body") == null ? "" : call.params.get("body");
        String attachmentUrl = call.p("attachment_url");
        String attachmentType = call.p("attachment_type");
        Post parent = call.p("in_reply_to_id") == null ? null : find(call.p("in_reply_to_id"));
        Post shared = call.p("in_ref_to_id") == null ? null : find(call.p("in_ref_to_id"));
        if (body.trim().isEmpty() && attachmentUrl == null && shared == null) {
            throw new Fail(400, "a yapp needs a body, an attachment or a shared yapp");
        }
        Post post = new Post();
        post.id = store.newId();
        post.authorId = me.id;
        post.topicId = call.p("topic_id") == null ? Store.NO_TOPIC_ID : call.p("topic_id");
        post.recipientType = call.p("recipient_type") == null ? "PUBLIC" : call.p("recipient_type").toUpperCase();
        post.time = System.currentTimeMillis();
        Account parentAuthor = null;
        if (parent != null) {
            post.inReplyToId = parent.id;
            parentAuthor = store.accounts.get(parent.authorId);
            if (parentAuthor != null && parentAuthor.username != null) {
                String prefix = "@" + parentAuthor.username;
                if (!body.equals(prefix) && !body.startsWith(prefix + " ")) {
                    body = prefix + " " + body;
                }
            }
        }
        post.body = body;
        if (shared != null) {
            post.inRefToId = shared.id;
        }
        Matcher matcher = MENTION.matcher(body);
        for (boolean first = true; matcher.find(); first = false) {
            if (first && parentAuthor != null) {
                continue;
            }
            Account mentioned = store.byUsername(matcher.group(1));
            if (mentioned != null && !post.mentionedIds.contains(mentioned.id)) {
                post.mentionedIds.add(mentioned.id);
            }
        }
        if (attachmentUrl != null && "sy_video".equals(attachmentType)) {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("thumbnail_url", attachmentUrl + "_tn.jpg");
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("type", "sy_video");
            attachment.put("service", "SY");
            attachment.put("media_url", attachmentUrl);
            attachment.put("object", object);
            post.attachments.add(attachment);
        } else if (attachmentUrl != null) {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("original_url", attachmentUrl);
            object.put("large_url", sized(attachmentUrl, "_lg"));
            object.put("small_url", sized(attachmentUrl, "_sm"));
            object.put("thumbnail_url", sized(attachmentUrl, "_tn"));
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("type", "photo");
            attachment.put("url", attachmentUrl);
            attachment.put("object", object);
            post.attachments.add(attachment);
        }
        store.posts.put(post.id, post);

        if (parentAuthor != null) {
            notify(parentAuthor.id, "reply", me, post);
        }
        for (String id : post.mentionedIds) {
            notify(id, "mention", me, post);
        }
        for (String id : ids(call.p("tagged_users"))) {
            notify(id, "tag", me, post);
        }
        if (shared != null) {
            for (String id : ids(call.p("share_to_users"))) {
                notify(id, "share", me, post);
            }
        }
        publish(post);
        return yapp(post, me);
    }

    /** For .png URLs the client's size variants: the suffix before ".png"; otherwise the URL itself. */
    static String sized(String url, String suffix) {
        return url.endsWith(".png") ? url.substring(0, url.length() - 4) + suffix + ".png" : url;
    }

    static List<String> ids(String commaSeparated) {
        List<String> ids = new ArrayList<>();
        if (commaSeparated != null) {
            for (String id : commaSeparated.split(",")) {
                if (!id.trim().isEmpty() && !ids.contains(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private void notify(String recipientId, String type, Account actor, Post post) {
        Account recipient = store.accounts.get(recipientId);
        if (recipient != null) {
            store.notify(recipientId, type, actor, yapp(post, recipient), null);
        }
    }

    // ---- rules and views ----

    /** The yapp, or 404 when it is unknown or deleted. */
    private Post find(String id) {
        Post post = id == null ? null : store.posts.get(id);
        if (post == null || post.deleted || !store.accounts.containsKey(post.authorId)) {
            throw new Fail(404, "no such yapp");
        }
        return post;
    }

    /** FOLLOWERS yapps only for the author and the author's followers; never deleted ones. */
    boolean visible(Post post, Account viewer) {
        if (post.deleted || !store.accounts.containsKey(post.authorId)) {
            return false;
        }
        return !"FOLLOWERS".equals(post.recipientType)
                || post.authorId.equals(viewer.id) || store.follows(viewer.id, post.authorId);
    }

    /** Visible, and not by someone the viewer muted. */
    boolean shown(Post post, Account viewer) {
        return visible(post, viewer) && !store.blockedBy(viewer.id).contains(post.authorId);
    }

    private boolean byFriend(Post post, Account viewer) {
        return post.authorId.equals(viewer.id) || store.follows(viewer.id, post.authorId);
    }

    private static boolean inTopic(Post post, String topicId) {
        return topicId == null || "global".equals(topicId) || topicId.equals(post.topicId);
    }

    /** Matching yapps newest first: newer than startId, older than beforeId, at most limit. */
    private List<Object> page(Account viewer, Predicate<Post> filter, String startId, String beforeId, int limit) {
        List<Post> all = new ArrayList<>(store.posts.values());
        int newest = all.size() - 1;
        int oldest = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(beforeId)) {
                newest = i - 1;
            }
            if (all.get(i).id.equals(startId)) {
                oldest = i + 1;
            }
        }
        List<Object> list = new ArrayList<>();
        for (int i = newest; i >= oldest && list.size() < limit; i--) {
            Post post = all.get(i);
            if (shown(post, viewer) && filter.test(post)) {
                list.add(yapp(post, viewer));
            }
        }
        return list;
    }

    /** The Yapp JSON (§3.5) as the viewer sees it. */
    public Map<String, Object> yapp(Post post, Account viewer) {
        String time = Store.timestamp(post.time);
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("user", store.user(store.accounts.get(post.authorId), viewer));
        object.put("body", post.body);
        object.put("body_raw", post.body);
        object.put("body_clean", post.body);
        object.put("timestamp", time);
        object.put("topic", topic(post.topicId));
        object.put("recipient_type", post.recipientType);
        List<Object> highfives = new ArrayList<>();
        for (String id : post.highfives) {
            if (store.accounts.containsKey(id)) {
                highfives.add(store.user(store.accounts.get(id), viewer));
            }
        }
        object.put("highfives", highfives);
        object.put("highfive_count", highfives.size());
        int replies = 0;
        for (Post each : store.posts.values()) {
            replies += post.id.equals(each.inReplyToId) && !each.deleted ? 1 : 0;
        }
        object.put("reply_count", replies);
        object.put("in_reply_to_id", post.inReplyToId);
        Post parent = post.inReplyToId == null ? null : store.posts.get(post.inReplyToId);
        Account parentAuthor = parent == null ? null : store.accounts.get(parent.authorId);
        Map<String, Object> parentUser = parentAuthor == null ? null : store.user(parentAuthor, viewer);
        object.put("in_reply_to_user", parentUser);
        object.put("target_user", parentUser);
        object.put("mentioned_ids", new ArrayList<>(post.mentionedIds));
        object.put("attachments", new ArrayList<>(post.attachments));
        object.put("event", null);
        object.put("activity", null);
        object.put("in_ref_to_yapp", summary(post.inRefToId, viewer));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", post.id);
        json.put("type", "yapp");
        json.put("timestamp", time);
        json.put("stream_key", post.topicId);
        json.put("in_reply_to_id", post.inReplyToId);
        json.put("object", object);
        return json;
    }

    /** A hierarchy node, the no-team Team, or a stub Team {id} for an unknown id. */
    private Map<String, Object> topic(String id) {
        Map<String, Object> topic = store.topics.get(id);
        if (topic == null) {
            topic = new LinkedHashMap<>();
            topic.put("id", id);
        }
        return topic;
    }

    /** The YappSummary (§3.7) of a shared yapp. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> summary(String id, Account viewer) {
        Post post = id == null ? null : store.posts.get(id);
        if (post == null || !store.accounts.containsKey(post.authorId)) {
            return null;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", post.id);
        json.put("user", store.user(store.accounts.get(post.authorId), viewer));
        json.put("body", post.body);
        String thumb = null;
        if (!post.attachments.isEmpty()) {
            thumb = (String) ((Map<String, Object>) post.attachments.get(0).get("object")).get("thumbnail_url");
        }
        json.put("attachment_thumb_url", thumb);
        return json;
    }

    static String mediaId(String path, String prefix) {
        String name = path.substring(prefix.length());
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '_' || name.charAt(i) == '.') {
                return name.substring(0, i);
            }
        }
        return name;
    }

    static String imageType(byte[] data) {
        if (data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P') {
            return "image/png";
        }
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        return "image/jpeg";
    }

    // ---- the long-poll (§5) ----

    /** Queues a new yapp for every subscriber whose stream shows it; called with the store lock held. */
    private void publish(Post post) {
        for (Subscriber subscriber : subscribers) {
            Account viewer = store.accounts.get(subscriber.accountId);
            if (viewer == null || !shown(post, viewer) || !matches(subscriber, post, viewer)) {
                continue;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("action_type", "yapp-posted");
            json.put("activity", yapp(post, viewer));
            try {
                subscriber.lines.add((ReplacementServer.JSON.writeValueAsString(json) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean matches(Subscriber subscriber, Post post, Account viewer) {
        switch (subscriber.streamType) {
            case "friends":
                return byFriend(post, viewer) && inTopic(post, subscriber.streamId);
            case "hangout":
                return inTopic(post, subscriber.streamId);
            case "replies":
                Post parent = post.inReplyToId == null ? null : store.posts.get(post.inReplyToId);
                return parent != null && parent.authorId.equals(viewer.id);
            case "photos":
                return inTopic(post, subscriber.streamId) && !post.attachments.isEmpty()
                        && "photo".equals(post.attachments.get(0).get("type"));
            default:
                return false;
        }
    }

    /**
     * GET /stream-api/listen: answers 200 at once and keeps the response open, writing a heartbeat
     * line every few seconds and the queued yapp lines as they come. Only this thread writes to the
     * response, so a post never waits on a slow client. Ends when a write fails.
     */
    private Object listen(ReplacementServer.Call call) throws IOException {
        Subscriber subscriber = new Subscriber();
        synchronized (store) {
            subscriber.accountId = call.me().id;
        }
        subscriber.streamType = call.p("stream_type") == null ? "friends" : call.p("stream_type");
        subscriber.streamId = call.p("stream_id");
        call.answered = true;
        call.exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        call.exchange.sendResponseHeaders(200, 0);
        subscribers.add(subscriber);
        OutputStream out = call.exchange.getResponseBody();
        try {
            long nextHeartbeat = 0;
            while (true) {
                long wait = nextHeartbeat - System.currentTimeMillis();
                byte[] line = wait > 0 ? subscriber.lines.poll(wait, TimeUnit.MILLISECONDS) : null;
                if (line == null) {
                    line = HEARTBEAT;
                    nextHeartbeat = System.currentTimeMillis() + HEARTBEAT_MILLIS;
                }
                out.write(line);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            return null;
        } finally {
            subscribers.remove(subscriber);
            call.exchange.close();
        }
    }
}
