/*
 * Turns incoming push messages into Android notifications and groups repeated messages of the same
 * kind into one notification per kind. getNextId picks the notification ID for a push, and
 * createNotification builds it. Pushes with extras go through createRichNotification, which reads
 * the sy_type, sy_id and sy_team_id_a extras. Each kind keeps a static list of earlier message
 * texts, newest first, which createInboxStyle grows on every rich push, so repeats show as an
 * inbox of up to six lines with a count. The lists are shared by all instances and shrink only
 * when resetList is called with the kind's ID; getIdByType maps a type string to that ID.
 */
package com.ixretro.helpers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.activities.HighFiveActivity;
import com.ixretro.components.user.Preferences;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SYNotificationFactory extends NotificationFactory {

    /**
     * Lint-checked set of the IDs below, used on resetList's two-argument form and on
     * getIdByType's result.
     */
    @IntDef(value = {ID_CHECKIN, ID_FOLLOW, ID_FOLLOW_REQUEST, ID_FOLLOW_REQUEST_APPROVED, ID_HIGH_FIVE, ID_MENTION,
            ID_REPLY, ID_TAG, ID_SHARE, ID_EVENT_LISTEN, ID_TOPIC_BROADCAST})
    public @interface NotificationId {}
    /**
     * One ID per push type. In Android the same ID means the same notification slot, so a new push
     * of a type updates that type's notification. resetList also uses these IDs to pick which
     * queue to clear. Check-ins are the exception: getNextId gives them a per-game ID.
     */
    public static final int ID_CHECKIN = 1,
            ID_FOLLOW = 2,
            ID_FOLLOW_REQUEST = 3,
            ID_FOLLOW_REQUEST_APPROVED = 4,
            ID_HIGH_FIVE = 5,
            ID_MENTION = 6,
            ID_REPLY = 7,
            ID_TAG = 8,
            ID_SHARE = 9,
            ID_EVENT_LISTEN = 10,
            ID_TOPIC_BROADCAST = 11;


    private static final String TAG = SYNotificationFactory.class.getSimpleName();

    /**
     * The most lines an inbox notification shows. Any count above this appears as a "+N more"
     * summary instead.
     */
    private static final int MAX_INBOX_EVENTS = 6;

    /**
     * Earlier message texts for each push type, newest first, shared by every instance. Each rich
     * push of the type inserts its text at index 0 through createInboxStyle. Entries are never
     * dropped here, so a list keeps growing until resetList clears it, and only the first
     * MAX_INBOX_EVENTS entries are shown.
     */
    private static ArrayList<String> replyEvents = new ArrayList<>();
    private static ArrayList<String> mentionEvents = new ArrayList<>();
    private static ArrayList<String> tagEvents = new ArrayList<>();
    private static ArrayList<String> shareEvents = new ArrayList<>();
    private static ArrayList<String> highfiveEvents = new ArrayList<>();
    /**
     * Check-in texts keyed by the push's sy_id, so each game keeps its own inbox. A list is
     * created on a game's first check-in; resetList empties it but never removes the key.
     */
    private static HashMap<String, ArrayList<String>> checkinEvents = new HashMap<>();
    private static ArrayList<String> followEvents = new ArrayList<>();
    private static ArrayList<String> followRequestEvents = new ArrayList<>();
    private static ArrayList<String> followRequestApprovedEvents = new ArrayList<>();
    private static ArrayList<String> eventListenEvents = new ArrayList<>();


    public SYNotificationFactory(Context context) {
        super(context);
    }

    @Nullable
    @Override
    public Notification createNotification(@NonNull PushMessage message, int notificationId) {
        Bundle extras = message.getPushBundle();
        Notification notification;

        // An empty bundle means there are no sy_ extras, so only the alert text is shown. A bundle
        // with other extras but no sy_type passes a null type, which takes the rich path's
        // fallback branch.
        if (!extras.isEmpty()) {
            notification = createRichNotification(message.getAlert(), extras.getString("sy_type"), extras.getString(
                    "sy_id"), extras.getString("sy_team_id_a"));
        } else {
            notification = createSingleNotification(message.getAlert());
        }

        return notification;
    }

    @Override
    public int getNextId(@NonNull PushMessage pushMessage) {
        Bundle pushBundle = pushMessage.getPushBundle();

        // Types map to the same constants as getIdByType, except check-ins, which get a
        // game-derived ID here.
        if (pushBundle.containsKey("sy_type")) {
            String type = pushBundle.getString("sy_type");
            if ("highfive".equals(type) ) {
                return ID_HIGH_FIVE;
            } else if ("mention".equals(type)) {
                return ID_MENTION;
            }
            else if ("reply".equals(type)) {
                return ID_REPLY;
            }
            else if ("tag".equals(type)) {
                return ID_TAG;
            }
            else if ("share".equals(type)) {
                return ID_SHARE;
            }
            else if ("checkin".equals(type) || "checkin_nonteam".equals(type)) {
                // Each game gets its own notification ID, built from the digits of sy_id, so
                // check-ins for different games do not replace each other. For example, "g-123"
                // gives 123. If sy_id has no digits, or a long digit run overflows int, ID_CHECKIN
                // is used instead.
                try {
                    return Integer.parseInt(pushBundle.getString("sy_id", "0").replaceAll("\\D+", ""));
                } catch (NumberFormatException e) {
                    return ID_CHECKIN;
                }
            }
            else if ("follow".equals(type) ) {
                return ID_FOLLOW;
            }
            else if ("follow_requested".equals(type) ) {
                return ID_FOLLOW_REQUEST;
            }
            else if ("follow_request_approved".equals(type) ) {
                return ID_FOLLOW_REQUEST_APPROVED;
            }
            else if ("event_listen".equals(type) ) {
                return ID_EVENT_LISTEN;
            }
            else if ("topic_broadcast".equals(type) ) {
                return ID_TOPIC_BROADCAST;
            }
        }
        // A push with no sy_type, or with a type not listed above, gets 0.
        return 0;
    }

    /**
     * Plain notification for pushes with no extras: the app name as title and the alert as text,
     * expanded to the full text with BigTextStyle.
     */
    private Notification createSingleNotification(String message) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext())
                .setContentTitle(getContext().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.notif_sy)
                .setColor(getContext().getResources().getColor(R.color.game_on_green))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        return notificationBuilder.build();
    }

    /**
     * Steps run in a fixed order: read the type's queue size and icon, pick a title, insert the
     * message into its queue and choose inbox or big-text style, then set vibration and sound. The
     * queue insert happens only in the style step, so the sizes read first leave out the current
     * message.
     */
    private Notification createRichNotification(String message, String type, String sy_id, String team_id) {
        // pluralCount ends as the total number of messages of this type, the current one included.
        // hasPlural marks types that have a queue, so only those types get a "New ..." title.
        int pluralCount = 0;
        boolean hasPlural = true;
        String eventType = "";
        int icon = R.drawable.notif_sy;

        if ("highfive".equals(type)) {
            pluralCount = highfiveEvents.size();
            icon = R.drawable.notif_high_five;
            eventType = "High Five";
        }
        else if ("reply".equals(type)) {
            pluralCount = replyEvents.size();
            icon = R.drawable.notif_reply;
            eventType = "Reply";
        }
        else if ("mention".equals(type)) {
            pluralCount = mentionEvents.size();
            icon = R.drawable.notif_reply;
            eventType = "Mention";
        }
        else if ("tag".equals(type)) {
            pluralCount = tagEvents.size();
            icon = R.drawable.notif_tag;
            eventType = "Tag";
        }
        else if ("share".equals(type)) {
            pluralCount = shareEvents.size();
            icon = R.drawable.notif_share;
            eventType = "shared Yapp";
        }
        else if ("checkin".equals(type) || "checkin_nonteam".equals(type)) {
            // No list yet means this is the game's first check-in.
            if(checkinEvents.get(sy_id) == null) {
                pluralCount = 0;
            }
            else {
                pluralCount = checkinEvents.get(sy_id).size();
            }

            icon = R.drawable.notif_check_in;
            eventType = "check in";
        }
        else if ("follow".equals(type)) {
            pluralCount = followEvents.size();
            icon = R.drawable.notif_follow;
            eventType = "follower";
        }
        else if ("follow_requested".equals(type)) {
            pluralCount = followRequestEvents.size();
            icon = R.drawable.notif_follow;
            eventType = "follow request";
        }
        else if ("follow_request_approved".equals(type)) {
            pluralCount = followRequestApprovedEvents.size();
            icon = R.drawable.notif_follow;
            eventType = "follow request approval";
        }
        else if ("event_listen".equals(type)) {
            pluralCount = eventListenEvents.size();
            icon = R.drawable.notif_bell;
            eventType = "Friend Yapp";
        }
        else if("topic_broadcast".equals(type)) {
            /* Broadcasts keep the default icon and no event type */
        }
        else {
            // Unknown types have no queue. Their title is the app string below, unless the type is
            // yapp, search or all_fans, and their style is always big text.
            hasPlural = false;
            eventType = type;
        }

        // Add 1 for the message currently being processed.  It's not in the queue.
        pluralCount++;

        // Check-ins take the matchup parsed from the text as title. Broadcast-like types take a
        // fixed alert string. Queued types take "New <type>" or its plural, and anything else
        // takes the app string.
        String contentTitle;
        String contentText = message;
        String tickerText = message;

        if("checkin".equals(type)) {
            // Pulls the "X at Y" part out of "... the X at Y game.". For example, "A fan checked
            // in to the Reds at Blues game." gives "Reds at Blues", which the replaces below turn
            // into "Reds vs Blues". Every " at " in the text and the ticker is replaced too, not
            // just the one in the matchup.
            Pattern pat = Pattern.compile("the ([0-9\\p{L}\\.\\-'&\\(\\)\\s]* at [0-9\\p{L}\\.\\-'&\\(\\)\\s]*) game\\.");
            Matcher matcher = pat.matcher(message);
            if(matcher.find()) {
                contentTitle = matcher.group(1);
            } else {
                // No match leaves an empty title rather than null, so the replace below still has
                // a string to work on.
                contentTitle = "";
            }

            contentTitle = contentTitle.replace(" at ", " vs ");
            contentText = contentText.replace(" at ", " vs ");
            tickerText = tickerText.replace(" at ", " vs ");
        } else if("checkin_nonteam".equals(type)) {
            // Takes what follows "the " up to the final period. For example, "A fan checked in to
            // the Spring Open." gives "Spring Open".
            Pattern pat = Pattern.compile("the ([0-9\\p{L}\\.\\-'&\\(\\)\\s]*)\\.$");
            Matcher matcher = pat.matcher(message);
            if(matcher.find()) {
                contentTitle = matcher.group(1);

            } else {
                contentTitle = "";
            }
        } else if("topic_broadcast".equals(type) || "yapp".equals(type) || "search".equals(type) || "all_fans".equals(type)) {
            contentTitle = getContext().getResources().getString(R.string.notification_yapper_alert);
        }
        else if(hasPlural){
            // pluralCount == 1 means no earlier messages are queued, so a first reply gives "New
            // Reply". With two or more, the plural form from SYUtils.getPluralForm is used.
            contentTitle = "New " + (pluralCount == 1 ? eventType : SYUtils.getPluralForm(eventType));
        }
        else {
            contentTitle = getContext().getResources().getString(R.string.ixretro);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext());
        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setColor(getContext().getResources().getColor(R.color.game_on_green))
                .setOnlyAlertOnce(Preferences.getPref(getContext(),"onlyAlertOnce",false))
                .setTicker(tickerText)
                .setAutoCancel(true);

        // Each queued type sets its priority and category and then adds its message to the front
        // of its queue. The style stays null when the queue was empty before, meaning this is the
        // only message.
        NotificationCompat.Style style = null;
        if ("highfive".equals(type)) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL);

            style = createInboxStyle(highfiveEvents, message, notificationBuilder);
        }
        else if ("mention".equals(type) ) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE);

            style = createInboxStyle(mentionEvents, message, notificationBuilder);

            // Reply and high-five actions are attached only while the notification shows a single
            // message, since each action carries this push's sy_id.
            if (style == null) {
                createYappActions(notificationBuilder, type, sy_id, team_id);
            }
        }
        else if ("reply".equals(type) ) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE);

            style = createInboxStyle(replyEvents, message, notificationBuilder);

            if (style == null) {
                createYappActions(notificationBuilder, type, sy_id, team_id);
            }
        }
        else if ("tag".equals(type) ) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL);

            style = createInboxStyle(tagEvents, message, notificationBuilder);

            if (style == null) {
                createYappActions(notificationBuilder, type, sy_id, team_id);
            }
        }
        else if ("share".equals(type) ) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL);

            style = createInboxStyle(shareEvents, message, notificationBuilder);

            if (style == null) {
                createYappActions(notificationBuilder, type, sy_id, team_id);
            }
        }
        else if ("checkin".equals(type) || "checkin_nonteam".equals(type)) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL);

            if(checkinEvents.get(sy_id) == null) {
                checkinEvents.put(sy_id, new ArrayList<String>());
            }
            // The check-in queue stores tickerText, which for "checkin" already has " vs " in
            // place of " at ", so the inbox lines match the title.
            style = createInboxStyle(checkinEvents.get(sy_id), tickerText, notificationBuilder);
        }
        else if ("follow".equals(type) ) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL);

            style = createInboxStyle(followEvents, message, notificationBuilder);
        }
        else if ("follow_requested".equals(type) ) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL);

            style = createInboxStyle(followRequestEvents, message, notificationBuilder);
        }
        else if ("follow_request_approved".equals(type) ) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL);

            style = createInboxStyle(followRequestApprovedEvents, message, notificationBuilder);
        }
        else if ("event_listen".equals(type) ) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL);

            style = createInboxStyle(eventListenEvents, message, notificationBuilder);
        }

        // A first message of a queued type, or any push of an unqueued type, shows its full text
        // instead.
        if (style == null) {
            style = new NotificationCompat.BigTextStyle(notificationBuilder).bigText(contentText);
        }

        // setNumber shows the total count. With 8 messages the number is 8 and the summary reads
        // "+2 more " plus the plural of eventType. With 7 it reads "+1 more " plus the singular.
        // With 6 or fewer, no summary is added.
        if (style instanceof NotificationCompat.InboxStyle) {
            notificationBuilder.setNumber(pluralCount);

            pluralCount = pluralCount - MAX_INBOX_EVENTS;
            if (pluralCount > 0) {
                ((NotificationCompat.InboxStyle) style).setSummaryText("+" + pluralCount +
                        " more " + (pluralCount == 1 ? eventType : SYUtils.getPluralForm(eventType)));
            }
        }

        notificationBuilder.setStyle(style);

        PushManager pushManager = UAirship.shared().getPushManager();


        // True from a game's second check-in onward, because its list then holds more than one
        // text. Those updates get no vibration or sound.
        boolean personalCheckin = false;

        if("checkin".equals(type) || "checkin_nonteam".equals(type)) {
            if(checkinEvents != null && checkinEvents.get(sy_id) != null && checkinEvents.get(sy_id).size() > 1) {
                personalCheckin = true;
            }
        }

        // Vibration and sound also follow the push SDK's user settings.
        if (pushManager.isVibrateEnabled() && !personalCheckin) {
            // Pattern in milliseconds: wait 50, vibrate 100, pause 50, vibrate 200.
            notificationBuilder.setVibrate(new long[] { 50, 100, 50, 200 });
        }

        if (pushManager.isSoundEnabled() && !personalCheckin) {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            notificationBuilder.setSound(sound);
        }

        return notificationBuilder.build();
    }

    @Nullable
    private NotificationCompat.InboxStyle createInboxStyle(@NonNull ArrayList<String> notifs, String newNotif, NotificationCompat.Builder notificationBuilder) {

        NotificationCompat.InboxStyle inboxStyle = null;
        // The insert comes before the size check, so the current message is always counted and
        // kept for the next push.
        notifs.add(0,newNotif);
        if(notifs.size() > 1) {
            inboxStyle = new NotificationCompat.InboxStyle(notificationBuilder);
            int count = 0;
            for (String event : notifs) {
                inboxStyle.addLine(event);
                count++;

                if(count >= MAX_INBOX_EVENTS) {
                    break;
                }
            }
        }
        return inboxStyle;
    }

    /**
     * Adds a Reply action that opens ComposeYappActivity and also appears on wearables with text
     * input. It then adds a High Five action that opens HighFiveActivity. Both actions target
     * sy_id.
     */
    private void createYappActions(NotificationCompat.Builder notificationBuilder, String type, String sy_id, String team_id) {
        // Reply Actions...Android colored icon and watch icon

        Intent replyActivityIntent = new Intent(getContext(), ComposeYappActivity.class);
        // sy_id goes in as the yapp being answered and team_id as sy_item_id. reply_type carries
        // the push type.
        replyActivityIntent.putExtra("in_reply_to_id", sy_id);
        replyActivityIntent.putExtra("sy_item_id", team_id);
        replyActivityIntent.putExtra("reply_type", type);

        // Using the current time as request code gives each push its own PendingIntent, instead of
        // reusing an existing one that still holds old extras. FLAG_ONE_SHOT lets it fire only
        // once.
        PendingIntent replyActivityPIntent = PendingIntent.getActivity(getContext(), (int) System
                .currentTimeMillis(), replyActivityIntent, PendingIntent.FLAG_ONE_SHOT);

        // Text entered through the action is returned under the key "extra_voice_reply".
        RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                .setLabel(getContext().getString(R.string.wear_reply_prompt)).build();

        // The action also carries the intent's extras, so they can be read from the action itself.
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.notif_action_reply,
                "Reply", replyActivityPIntent).addRemoteInput(remoteInput).addExtras(replyActivityIntent.getExtras()).build();

        notificationBuilder.addAction(action);
        // Once wearable actions are set, a watch shows those instead of the phone actions, so
        // Reply is added there explicitly. The High Five action below is not added there.
        notificationBuilder.extend(new NotificationCompat.WearableExtender().addAction(action));


        // High Five Actions...Android colored icon and watch icon

        Intent hf = new Intent(getContext(), HighFiveActivity.class);
        hf.putExtra("sy_activity_id", sy_id);
        hf.putExtra("reply_type", type);

        PendingIntent hfPI = PendingIntent.getActivity(getContext(), (int) System.currentTimeMillis(), hf, PendingIntent.FLAG_ONE_SHOT);

        notificationBuilder.addAction(R.drawable.notif_action_high_five, "High Five", hfPI);

    }

    /**
     * The null game ID means ID_CHECKIN clears only a list stored under a null sy_id.
     */
    public static void resetList(int id) {
        resetList(id, null);
    }

    /**
     * Empties the queue for the given ID, so the next push of that type starts again as a
     * single-message notification. ID_CHECKIN clears only game_id's list. ID_TOPIC_BROADCAST and
     * any other value do nothing.
     */
    public static void resetList(@NotificationId int id, String game_id) {
        if(ID_REPLY == id) {
            replyEvents.clear();
        }
        else if(ID_MENTION == id) {
            mentionEvents.clear();
        }
        else if(ID_TAG == id) {
            tagEvents.clear();
        }
        else if(ID_SHARE == id) {
            shareEvents.clear();
        }
        else if(ID_HIGH_FIVE == id) {
            highfiveEvents.clear();
        }
        else if(ID_CHECKIN == id) {
            if(checkinEvents.get(game_id) != null) {
                checkinEvents.get(game_id).clear();
            }
        }
        else if(ID_FOLLOW == id) {
            followEvents.clear();
        }
        else if(ID_FOLLOW_REQUEST == id) {
            followRequestEvents.clear();
        }
        else if(ID_FOLLOW_REQUEST_APPROVED == id) {
            followRequestApprovedEvents.clear();
        }
        else if(ID_EVENT_LISTEN == id) {
            eventListenEvents.clear();
        }
    }

    /**
     * Maps a type string to the ID resetList takes. Both check-in types give ID_CHECKIN rather
     * than getNextId's per-game ID. Any unknown or null type gives ID_TOPIC_BROADCAST, whose reset
     * does nothing.
     */
    @NotificationId
    public static int getIdByType(String type) {
        if("checkin".equals(type) || "checkin_nonteam".equals(type)) {
            return ID_CHECKIN;
        } else if("follow".equals(type)) {
            return ID_FOLLOW;
        } else if("follow_requested".equals(type)) {
            return ID_FOLLOW_REQUEST;
        } else if("follow_request_approved".equals(type)) {
            return ID_FOLLOW_REQUEST_APPROVED;
        } else if("event_listen".equals(type)) {
            return ID_EVENT_LISTEN;
        } else if("highfive".equals(type)) {
            return ID_HIGH_FIVE;
        } else if("mention".equals(type)) {
            return ID_MENTION;
        } else if("reply".equals(type)) {
            return ID_REPLY;
        } else if("tag".equals(type)) {
            return ID_TAG;
        } else if("share".equals(type)) {
            return ID_SHARE;
        } else {
            return ID_TOPIC_BROADCAST;
        }
    }
}
