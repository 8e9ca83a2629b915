/* Part of the replacement backend (see ReplacementServer): sign-in, sign-up, the account and its settings, the S3 files. */
package com.ixretro.server;

import com.ixretro.server.ReplacementServer.Fail;
import com.ixretro.server.Store.Account;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AccountRoutes {

    /** The time HEAD on the curated topics reports; the app downloads them when its copy is older. */
    static final String CURATED_LAST_MODIFIED = "Wed, 21 Oct 2015 07:28:00 GMT";

    AccountRoutes(ReplacementServer server, Store store) {
        server.on("POST", "/signin", call -> {
            String login = call.p("email_address");
            String password = call.p("password");
            if (login == null || password == null) {
                throw new Fail(400, "email_address and password are required");
            }
            Account account = store.byLogin(login);
            if (account == null || !store.checkPassword(account, password)) {
                throw new Fail(401, "email/password combination is incorrect");
            }
            if (!account.verifiedEmail) {
                throw new Fail(412, "email address not verified");
            }
            return store.login(account, false);
        });
        server.on("POST", "/signup", call -> {
            String email = call.p("email_address");
            String password = call.p("password");
            String username = call.p("user_name");
            if (email == null || password == null || username == null) {
                throw new Fail(400, "email_address, password and user_name are required");
            }
            if (store.byUsername(username) != null) {
                throw new Fail(409, "username already taken");
            }
            if (store.byEmail(email) != null) {
                throw new Fail(409, "email already in use");
            }
            Account account = store.newAccount(email, username, password);
            account.name = call.p("name");
            return store.login(account, true);
        });
        server.on("DELETE", "/signout", call -> {
            store.tokens.remove(call.params.get("access_token"));
            return null;
        });
        server.on("GET", "/verify-email", call -> {
            for (Account account : store.accounts.values()) {
                if (account.verifyCode != null && account.verifyCode.equals(call.p("code"))) {
                    account.verifiedEmail = true;
                    account.verifyCode = null;
                    call.send(200, "text/plain; charset=utf-8", "Email address verified.".getBytes(StandardCharsets.UTF_8));
                    return null;
                }
            }
            throw new Fail(404, "unknown verification code");
        });

        // Facebook: the token the Facebook stand-in made on this machine is the Facebook identity.
        server.on("GET", "/connect/facebook", call -> {
            String facebookId = call.p("facebook_access_token");
            if (facebookId == null) {
                throw new Fail(400, "facebook_access_token is required");
            }
            Account owner = null;
            for (Account account : store.accounts.values()) {
                if (facebookId.equals(account.facebookId)) {
                    owner = account;
                }
            }
            if (call.p("access_token") != null) {
                Account me = call.me();
                if (owner != null && owner != me) {
                    throw new Fail(409, "this Facebook account is already linked to another user");
                }
                me.facebookId = facebookId;
                return null;
            }
            if (owner != null) {
                return store.login(owner, false);
            }
            Account account = store.newAccount(null, "fb" + store.newCode(6), null);
            account.facebookId = facebookId;
            // A Facebook profile always has a name; onboarding splits it into first and last name.
            account.name = "Facebook User";
            return store.login(account, true);
        });
        server.on("DELETE", "/connect/facebook", call -> {
            call.me().facebookId = null;
            return null;
        });
        server.on("DELETE", "/connect/twitter", call -> {
            call.me().twitterId = null;
            return null;
        });

        // Twitter: the server is the Twitter sign-in's stand-in; its page asks for the handle.
        server.on("GET", "/oauth/twitter", call -> {
            String token = call.p("access_token");
            String html = "<html><body><h1>Sign in with Twitter</h1>"
                    + "<form action=\"/oauth/twitter/callback\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"signin\" value=\"" + call.flag("signin") + "\">"
                    + (token == null ? "" : "<input type=\"hidden\" name=\"access_token\" value=\"" + token + "\">")
                    + "Twitter handle: <input name=\"handle\"> <input type=\"submit\" value=\"Authorize\">"
                    + "</form></body></html>";
            call.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return null;
        });
        server.on("GET", "/oauth/twitter/callback", call -> {
            String handle = call.p("handle");
            if (call.p("error_reason") != null || handle == null) {
                throw new Fail(400, "Twitter sign-in was cancelled");
            }
            Account owner = null;
            for (Account account : store.accounts.values()) {
                if (handle.equalsIgnoreCase(account.twitterId)) {
                    owner = account;
                }
            }
            String body = "";
            if (call.p("access_token") != null) {
                Account me = call.me();
                if (owner != null && owner != me) {
                    throw new Fail(409, "this Twitter account is already linked to another user");
                }
                me.twitterId = handle;
            } else if (owner != null) {
                body = ReplacementServer.JSON.writeValueAsString(store.login(owner, false));
            } else {
                Account account = store.newAccount(null, store.byUsername(handle) == null ? handle : "tw" + store.newCode(6), null);
                account.twitterId = handle;
                account.name = handle;
                body = ReplacementServer.JSON.writeValueAsString(store.login(account, true));
            }
            call.send(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            return null;
        });

        // The signed-in account.
        server.on("GET", "/api/v3/user/settings", call -> store.settings(call.me()));
        server.on("POST", "/api/v3/user/settings", call -> {
            Account me = call.me();
            String email = call.p("email_address");
            if (email != null && !email.equalsIgnoreCase(me.email)) {
                if (store.byEmail(email) != null) {
                    throw new Fail(409, "email already in use");
                }
                me.email = email;
                me.verifiedEmail = false;
                store.sendVerifyMail(me);
            }
            if (call.p("password") != null) {
                store.setPassword(me, call.p("password"));
            }
            for (String key : me.settings.keySet()) {
                if (call.params.containsKey(key)) {
                    me.settings.put(key, call.flag(key));
                }
            }
            if (me.settings.get("private_account")) {
                me.settings.put("approve_followers", true);
            }
            return null;
        });
        server.on("POST", "/api/v3/user/password", call -> {
            Account me = call.me();
            if (!store.checkPassword(me, String.valueOf(call.p("current_password")))) {
                throw new Fail(401, "incorrect password");
            }
            String password = call.p("password");
            if (password == null || password.length() < 6) {
                throw new Fail(400, "the password needs at least 6 characters");
            }
            store.setPassword(me, password);
            return null;
        });
        server.on("POST", "/api/v3/user", call -> {
            Account me = call.me();
            String username = call.p("user_name");
            if (username != null) {
                Account other = store.byUsername(username);
                if (other != null && other != me) {
                    throw new Fail(409, "username already taken");
                }
                me.username = username;
            }
            if (call.params.containsKey("name")) {
                me.name = call.p("name");
            }
            if (call.params.containsKey("bio")) {
                me.bio = call.p("bio");
            }
            return null;
        });
        server.on("GET", "/api/v3/user", call -> {
            Account me = call.me();
            Account account = call.p("user_name") != null
                    ? store.byUsername(call.p("user_name")) : store.accounts.get(call.p("user_id"));
            if (account == null) {
                throw new Fail(404, "no such user");
            }
            return store.user(account, me);
        });
        server.on("DELETE", "/api/v3/user", call -> {
            store.deleteAccount(call.me());
            return null;
        });
        server.on("POST", "/api/v3/send/verify-email", call -> {
            Account me = call.me();
            if (me.email == null) {
                throw new Fail(400, "no email address");
            }
            store.sendVerifyMail(me);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("sent", true);
            return json;
        });
        server.on("POST", "/api/v3/device", call -> {
            Account me = call.me();
            if (call.p("channel_id") == null) {
                throw new Fail(400, "channel_id is required");
            }
            me.devices.add(call.p("channel_id"));
            return null;
        });
        server.on("GET", "/api/v3/topic", call -> {
            Map<String, Object> topic = store.topics.get(call.p("topic_id"));
            if (topic == null) {
                throw new Fail(404, "no such topic");
            }
            return topic;
        });

        server.on("GET", "/api/v3/user/following/ids", call -> {
            call.me();
            String id = call.p("user_id") == null ? call.me().id : call.p("user_id");
            return new ArrayList<>(store.followingOf(id));
        });
        server.on("GET", "/api/v3/user/blocking/ids", call -> new ArrayList<>(store.blockedBy(call.me().id)));

        // Pictures: uploaded avatars, else plain placeholders.
        server.on("GET", "/img/*", call -> {
            call.send(200, "image/png", ReplacementServer.picture(call.path));
            return null;
        });
        ReplacementServer.Route avatar = call -> {
            Account account = store.accounts.get(call.p("user_id"));
            if (account != null && account.avatar != null) {
                call.send(200, "image/jpeg", account.avatar);
            } else {
                call.send(200, "image/png", ReplacementServer.picture(String.valueOf(call.p("user_id"))));
            }
            return null;
        };
        server.on("GET", "/media/api/v3/user/avatar", avatar);
        server.on("GET", "/api/v3/user/avatar/original", avatar);

        // The S3 files; the _eu names hold the same content.
        for (String suffix : new String[]{"", "_eu"}) {
            server.on("GET", "/s3/sy-json/hierarchy" + suffix + ".json", call -> store.hierarchy);
            server.on("GET", "/s3/sy-json/scoreboard_v3" + suffix + ".json", call -> store.scoreboard);
            server.on("GET", "/s3/sy-json/curated_topics_v2" + suffix + ".json", call -> {
                call.exchange.getResponseHeaders().set("Last-Modified", CURATED_LAST_MODIFIED);
                if ("HEAD".equals(call.method)) {
                    return null;
                }
                return store.curated(store.byToken(call.params.get("access_token")));
            });
        }
    }

    static List<String> ids(Iterable<Account> accounts) {
        List<String> ids = new ArrayList<>();
        for (Account account : accounts) {
            ids.add(account.id);
        }
        return ids;
    }
}
