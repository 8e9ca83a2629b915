package com.ixretro.utils;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.text.TextUtils;

import com.ixretro.api.models.Team;
import com.ixretro.api.models.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds static utility methods that manipulate teams/topics or other data objects
 */
public class SYDataUtils {
    public static final int PRIMARY_COLOR = 1;
    public static final int SECONDARY_COLOR = 2;
    public static final int ACCENT_COLOR = 3;

    @ColorInt
    private static final int GAME_ON_GREEN = Color.rgb(93,192,30);


/**
     * Go through the list passed in, and recursively through its sub teams, and find all teams whose name
     * contains the search text. Teams with children are only matched when includeParents is true.
     *
     * @param list2Search List of (sub) teams to search
     * @param searchText Text to search for.
     * @param includeParents Return items that are considered parent folders? If false only child folders will be returned
     * @return List of search results
     */
    public static List<Team> searchByName(List<Team> list2Search, String searchText, boolean includeParents){
        // Results keep encounter order, with a parent before any matching children; duplicates are
        // dropped by equals.
        List<Team> results = new ArrayList<>();

        if(list2Search == null || searchText == null)
            return results;

        LogUtils.v("SYDataUtils", "List2Search size:" + list2Search.size());
        for (Team currentItem : list2Search) {
            //Is this a parent?
            boolean hasChildren = currentItem.getChildren() != null && currentItem.getChildren().size() >0;
            if (currentItem != null && currentItem.getName() != null) {
                // Leaf items always qualify; parents qualify only when includeParents is true, but
                // their children are searched either way.
                if (!hasChildren || (hasChildren && includeParents)) {
                    // Case-insensitive substring match; an empty search text matches every
                    // eligible name.
                    if (currentItem.getName().toLowerCase().contains(searchText.toLowerCase())) {
                        LogUtils.v("SYDataUtils", currentItem.getName() + " |" + searchText + "|");
                        if (!results.contains(currentItem))
                            results.add(currentItem);
                    }
                }
            }
            //Did it contain children? Search them for the search term as well.
            if(hasChildren){
                List<Team> childResults = searchByName(currentItem.getChildren(), searchText, includeParents);
                if(childResults != null && childResults.size() > 0)
                    addUnique(results, childResults);
            }
        }

        return results;
    }

    /**
     * Same rules as searchByName, applied to topics.
     */
    public static List<Topic> searchTopicByName(List<Topic> list2Search, String searchText, boolean includeParents){
        List<Topic> results = new ArrayList<>();

        if(list2Search == null || searchText == null)
            return results;

        for (Topic currentItem : list2Search) {
            //Is this a parent?
             boolean hasChildren = currentItem.getChildren() != null && currentItem.getChildren().size() >0;
            if(currentItem != null && currentItem.getName() != null) {
                if(!hasChildren || (hasChildren && includeParents)) {
                    if (currentItem.getName().toLowerCase().contains(searchText.toLowerCase())){
                            if(!results.contains(currentItem))
                                results.add(currentItem);
                    }
                }
            }
                //Did it contain children? Search them for the search term as well.
                if(hasChildren){
                    List<Topic> childResults = searchTopicByName(currentItem.getChildren(), searchText, includeParents);
                    if(childResults != null && childResults.size() > 0)
                        addUniqueTopic(results, childResults); //Add any not already present.
                }
            }

        return results;
    }


    private static void addUniqueTopic(List<Topic> results, List<Topic> resultAdditions) {

        if(results == null || resultAdditions == null || resultAdditions.size() == 0)
            return;

        for(Topic result:resultAdditions){
            if(!results.contains(result))
                results.add(result);
        }
    }

    private static void addUnique(List<Team> results, List<Team> resultAdditions) {

        if(results == null || resultAdditions == null || resultAdditions.size() == 0)
            return;

        for(Team result:resultAdditions){
            if(!results.contains(result))
                results.add(result);
        }
    }


    @ColorInt
    public static int colorFromRgb(String rgbValue){
        // Expects "r,g,b" with decimal components, e.g. "93,192,30"; anything else falls back to
        // the default green.
        if(rgbValue != null && rgbValue.length() > 0){
            String rgbArray[] = rgbValue.split(",");
            if(rgbArray.length == 3){
                try {
                    // Components are not clamped; values above 255 or below 0 are passed to
                    // Color.rgb unchanged.
                    return Color.rgb(Integer.parseInt(rgbArray[0].trim()), Integer.parseInt(rgbArray[1].trim()), Integer.parseInt(rgbArray[2].trim()));
                } catch (NumberFormatException e) {
                }
            }
        }

        return GAME_ON_GREEN;
    }

    @ColorInt
    public static int colorFromSYItem(Team org){
        return colorFromSYItem(org, PRIMARY_COLOR);
    }
    @ColorInt
    public static int colorFromSYItem(Team org, int colorWhich) {
        return colorFromSYItem(org, colorWhich, GAME_ON_GREEN);
    }
    /**
     * Returns the team's color of the requested kind, or defaultColor if none can be parsed.
     */
    @ColorInt
    public static int colorFromSYItem(Team org, int colorWhich, @ColorInt int defaultColor){
        if(org != null) {
            String colorRGB = null;
            // A primary that is too light is replaced by the secondary, which may itself be empty
            // and then fall through to the rgb value.
            if (colorWhich == PRIMARY_COLOR) {
                //Is it too light?
                if (!isTooLight(org.getPrimary_color()))
                    colorRGB = org.getPrimary_color();
                else//Fall back to secondary
                    colorRGB = org.getSecondary_color();
            } else if (colorWhich == SECONDARY_COLOR) {
                colorRGB = org.getSecondary_color();
            } else if (colorWhich == ACCENT_COLOR) {
                colorRGB = org.getAccent_color();
            }
            // Empty covers a missing color, or a secondary absent after the too-light fallback, or
            // no team colors at all.
            if (TextUtils.isEmpty(colorRGB)) {//Could be null, nothing in secondary cuz the color was too light, or no team colors are defined.
                //Fall back to using regular ol rgb value
                colorRGB = org.getRgb_value();
            }
            if(!TextUtils.isEmpty(colorRGB)) {
                String rgbArray[] = colorRGB.split(",");
                if (rgbArray.length == 3) {
                    try {
                        return Color.rgb(Integer.parseInt(rgbArray[0].trim()), Integer.parseInt(rgbArray[1].trim()), Integer.parseInt(rgbArray[2].trim()));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        // Reached on a null team, no usable string, or a string without exactly three numeric
        // parts.
        return defaultColor;
    }

    /**
     * For a provided "r,g,b" color value, is it too light for use as BG?
     * Using luminosity algo to determine.
     * @param rgbValue comma separated red, green and blue components
     * @return true if the value is too light for a primary->not against white bg, false if it is safe.
     */
     public static boolean isTooLight(String rgbValue){
        boolean isTooLight = false;
        try {
            String rgbArray[] = rgbValue.split(",");
            int R = Integer.parseInt(rgbArray[0].trim());
            int G = Integer.parseInt(rgbArray[1].trim());
            int B = Integer.parseInt(rgbArray[2].trim());
            // Weights follow the standard luma formula. Example: white 255,255,255 gives lum 0,
            // too light; black gives 1.
            double lum = 1 - ((0.299 * R + 0.587 * G + 0.114 * B)/255);
            // Below 0.27 means luma above about 186 of 255.
            if(lum < .27) {//Using this to hit light blue and gray.
                isTooLight = true;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            // A null value or fewer than three parts yields false, so the primary color is kept.
            LogUtils.e("SYDataUtils", "NullPointerException in isTooLight!");
        } catch (ArrayIndexOutOfBoundsException e){
            LogUtils.e("SYDataUtils", "ArrayIndexOutOfBoundsException in isTooLight!");
        }
         return isTooLight;
    }

}
