/*
 * Builds the invite message for an event. With two or more resources it fills a team template with
 * the away and home short names and the event id. Otherwise it fills a non-team template with the
 * first resource's name, the venue and the id.
 */
package com.ixretro.utils;

import android.app.Activity;

import com.ixretro.api.models.Event;
import com.ixretro.api.models.Team;
import com.ixretro.v2.R;

/**
 * Class with static methods that deal exclusively with Strings
 */
public class SYStringUtils {
    public static final String TAG = SYStringUtils.class.getSimpleName();

    public static String getFormattedGameInviteMsg(Activity context, Event event){
        String customMsgBody;

        if(event != null && event.getResources() != null && event.getResources().size() > 1){
            int away_team_index = 0;
            int home_team_index = 1;
            // Indices default to away 0 and home 1, and only change when the first resource is
            // home and the event is not reversed. For example, resources [A home, B] with
            // isReversed false give away B and home A, while isReversed true keeps away A and home
            // B.
            if (event.getResources().get(0).isIs_home()) {//And there are two!
                if(SYUtils.isReversed(event)){
                    away_team_index = 0;
                    home_team_index = 1;
                }
                else {
                    away_team_index = 1;
                    home_team_index = 0;
                }

            }

            customMsgBody = String.format(context.getResources().getString(R.string.game_invite_base_msg_testb), event.getResources().get(away_team_index).getShort_name(), event.getResources().get(home_team_index).getShort_name(), event.getId());

        }
        else{
            // Reached for a null event or fewer than two resources; missing values are passed as null.
            boolean hasResource = event != null && event.getResources() != null && !event.getResources().isEmpty();
            // String.format renders a null argument as the text "null", so a null event or empty
            // resource list still yields a message.
            customMsgBody = String.format(context.getResources().getString(R.string.game_invite_base_msg_nonteam_testb), hasResource ? event.getResources().get(0).getName() : null, event != null ? event.getVenue() : null, event != null ? event.getId() : null);
        }

        LogUtils.i(TAG, "CustomBody:" + customMsgBody);
        return customMsgBody;
    }
}
