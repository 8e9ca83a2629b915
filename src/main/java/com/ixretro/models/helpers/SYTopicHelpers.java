/*
 * Topic helpers over ScoreboardFilter checks. goToTop25 builds a "Top 25" child topic for the
 * current topic, and the sport checks look at a topic's own id or at its parent.
 */
package com.ixretro.models.helpers;

import com.ixretro.api.models.Topic;
import com.ixretro.helpers.ScoreboardFilter;

public class SYTopicHelpers {

    public static Topic goToTop25(Topic current) {
        // Stays empty for a topic that is neither of the two sports, so the child topic then has
        // an empty id.
        String top25RankingId = "";
        if (ScoreboardFilter.isNCAABasketball(current.getId())) {
            top25RankingId = "47e62c2d-f7d0-4242-9215-7ff8871f411a";
        } else if (ScoreboardFilter.isNCAAFootball(current.getId())) {
            top25RankingId = "a07ff93f-0371-47ed-ad34-09a828036d6b";
        }
        Topic top25 = new Topic(top25RankingId, "Top 25");
        // The current topic becomes the parent of the child, so parent checks such as isNCAA also
        // match the new topic.
        top25.setParent(current);
        return top25;

    }

    public static boolean isNCAA(Topic scoreboardFilter) {
        return ScoreboardFilter.isNCAA(scoreboardFilter.getId()) || ScoreboardFilter.parentIsNCAA(scoreboardFilter.getParent());
    }

    public static boolean isSoccer(Topic topic) {
        return ScoreboardFilter.isSoccer(topic.getId()) || ScoreboardFilter.parentIsSoccer(topic.getParent());
    }

    public static boolean isRugby(Topic topic) {
        return ScoreboardFilter.isRugby(topic.getId()) || ScoreboardFilter.parentIsRugby(topic.getParent());
    }

}
