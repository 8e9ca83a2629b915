/*
 * Reads and updates the highfive users and count stored on a yapp object. The list getter copies
 * the array into a new list, which the add method edits and then writes back as a new array.
 */
package com.ixretro.models.helpers;

import com.ixretro.api.models.User;
import com.ixretro.api.models.YappObject;
import com.ixretro.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YappObjectHelpers {

    public static List<User> getHighfivesList(YappObject yappObject) {
        List<User> list = new ArrayList<>();
        if (yappObject.getHighfives() != null && yappObject.getHighfives().length > 0) {
            // Copied into an ArrayList so callers may add to it without changing the stored array.
            list.addAll(Arrays.asList(yappObject.getHighfives()));
        }
        return list;
    }

    public static boolean addHighfive(YappObject yappObject, final User highfivedUser) {
        boolean added = false;
        try {

            // grab current list of highfives
            List<User> highfives = YappObjectHelpers.getHighfivesList(yappObject);

            // fewer than 8 highfives: append to the end
            if (highfives.size() < 8) {
                // With 3 highfives the new user goes to index 3 and true is returned; with 8 or
                // more it goes to index 0 below and false is returned.
                highfives.add(highfivedUser);
                added = true;
            }
            // add it to the top
            else {
                highfives.add(0, highfivedUser);
            }

            // update the array
            yappObject.setHighfives(new User[highfives.size()]);
            yappObject.setHighfives(highfives.toArray(yappObject.getHighfives()));

            // increment count
            yappObject.setHighfive_count(yappObject.getHighfive_count() + 1);
        } catch (Exception e) {
            // If anything above throws, the error is logged, false is returned and the count is
            // not raised.
            LogUtils.e("SYObjectHelpers", "Adding highfive Failed:" + e.getMessage());
        }
        return added;
    }
}
