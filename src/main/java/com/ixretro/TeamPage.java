/*
 * Tracks which of three modes a stream screen is in (all fans, one team's topic stream, or the
 * team picker) and drives a HeaderState to match. The mode is held in isGlobal and streamTopic.
 * The setters keep these two fields consistent, so exactly one of isGlobal, isTopicStream and
 * isTeamPicker is true at any time. Callers change mode through markState or the three setters,
 * then read the title with getHeader or animate the header with transitionHeader.
 */
package com.ixretro;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixretro.api.models.Team;
import com.ixretro.components.stream.HeaderState;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.v2.R;

public class TeamPage {
    private static final String TAG = TeamPage.class.getSimpleName();

    /**
     * Written only by setStreamTopic.
     */
    private boolean mIsFollowingOnly;

    public TeamPage(Activity activity) {
        header = new HeaderState(activity);
    }

    public boolean isTeamPicker() {
        return streamTopic==null && !isGlobal;
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    public boolean isTopicStream() {
        return streamTopic!=null && !isGlobal;
    }

    public boolean isFollowingOnly(){return mIsFollowingOnly;}
    public @Nullable Team getStreamTopic(){return streamTopic;}

    /**
     * Global takes priority: when isGlobal is true, the topic and flag are ignored. A null topic
     * with isGlobal false falls back to the team picker.
     */
    public void markState(boolean isGlobal, Team streamTopic, boolean isFollowingOnly){
        if(isGlobal){
            markGlobal();
        }else if(streamTopic!=null){
            setStreamTopic(streamTopic, isFollowingOnly);
        }else{
            markTeamPicker();
        }
    }

    public void markGlobal(){
        isGlobal=true;
        streamTopic=null;
    }

    public void setStreamTopic(@NonNull Team streamTopic, boolean isFollowingOnly){
        LogUtils.i(TAG, "Dawg, setting stream topic! "+streamTopic.getShort_name());
        isGlobal =false;
        this.streamTopic = streamTopic;
        mIsFollowingOnly =isFollowingOnly;
    }

    public void markTeamPicker(){
        isGlobal =false;
        streamTopic=null;
    }

    private Team streamTopic=null;
    private boolean isGlobal=false;

    private HeaderState header;

    /**
     * Rebuilds the title from the current mode first, so the returned text always reflects the
     * latest mode change.
     */
    public String getHeader(){
        setHeader();
        return header.getTitle();
    }

    public void setHeader(){
        if(isGlobal){
            header.setTitle(R.string.title_all_fans);
        }else if(streamTopic==null){
            header.setTitle(R.string.title_team_picker);
        }else {
            // Title falls back from short name to full name to id, whichever is first non-null.
            if(streamTopic.getShort_name()!=null) {
                header.setTitle(streamTopic.getShort_name());
            }else if(streamTopic.getName()!=null){
                header.setTitle(streamTopic.getName());
            }else{
                header.setTitle(streamTopic.getId());
            }
        }
    }

    public void transitionDefaultHeader(){
        header.transitionDefaultHeader();
    }

    public void transitionHeader(){
        // Global and picker modes get the default header. Only a topic stream passes the team's
        // colour and image.
        if(isGlobal || streamTopic==null) {
            header.transitionDefaultHeader();
        }else{
            header.transitionHeader(SYDataUtils.colorFromSYItem(streamTopic), streamTopic.getImage_url(), 500);
        }
    }
}
