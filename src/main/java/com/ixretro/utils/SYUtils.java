/*
 * Static helpers for the app: converting between Dates, epoch milliseconds and fixed US-locale
 * strings, turning elapsed spans into short labels such as 5 min or in 3 hours, calendar-day and
 * hour-of-day checks, media-store paths and output files under a camera subdirectory, browser and
 * mail intents, and rules that decide from a topic id and its parent chain whether scores show in
 * reversed order or full time. The public span methods all route through two private formatters,
 * and the reversed and full-time checks for events and teams climb the parent chain down to the
 * string-id test. The class keeps no state beyond the constant LEAVES list.
 */
package com.ixretro.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import com.ixretro.api.models.Event;
import com.ixretro.api.models.Team;
import com.ixretro.helpers.ScoreboardFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class SYUtils {

    /**
     * Boxed primitive types, Void and String, whose own toString is used as is by toString(Object)
     * instead of walking their fields; the raw List just compares Class objects in contains.
     */
    private static final List LEAVES = Arrays.asList(Boolean.class, Character.class,
            Byte.class, Short.class, Integer.class, Long.class, Float.class,
            Double.class, Void.class, String.class);

    /**
     * Parses a US-English string with a 12-hour clock and AM/PM marker, read as UTC, into epoch
     * milliseconds. A fresh SimpleDateFormat per call keeps this off shared formatter state. Any
     * exception is logged and yields 0.
     */
    public static long convertTimestamp(String timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time = 0;
        try {
            time = formatter.parse(timestamp).getTime();
        } catch (Exception e) {
            LogUtils.e("SYUtils", "failed to parse timestamp: " + timestamp);
        }
        return time;
    }

    /**
     * Inverse of convertTimestamp with the same pattern and UTC zone, so its output parses back to
     * the same second; a null date returns null rather than an empty string.
     */
    public static String convertDateToStringTimestamp(Date date) {
        String result = null;
        if (date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                result = formatter.format(date);
            } catch (Exception e) {
                LogUtils.e("SYUtils", "failed to parse timestamp: " + date.toString());
            }
        }
        return result;
    }

    /**
     * Short label for the time elapsed since eventTime; e.g. an event 90 seconds ago gives 1 min.
     */
    public static String calcTimeSince(long eventTime) {
        return prettyPrintTime(System.currentTimeMillis() - eventTime, false);
    }

    /**
     * With longform true the label ends in ago, e.g. 2 hours ago.
     */
    public static String calcTimeSince(long eventTime, boolean longform) {
        long timeSince = System.currentTimeMillis() - eventTime;
        return prettyPrintTime(timeSince, longform);
    }

    /**
     * True when at least duration milliseconds have passed since the epoch time since; e.g. since
     * ten minutes ago with duration 600000 gives true. A since in the future makes diff negative,
     * so it is false for any duration of zero or more.
     */
    public static boolean beenAtLeast(long duration, long since) {
        Date now = new Date();
        long diff = now.getTime() - since;
        return diff >= duration;
    }

    /**
     * Picks the direction from the sign of now minus eventTime: a future event negates the span
     * and uses the in-style formatter, a past or current one uses the ago-style formatter. The
     * messages are prefixed as given with no space added, so callers supply their own spacing.
     */
    public static String calcTimeSinceOrUntil(long eventTime, boolean longform, String pastMessage, String futureMessage) {
        long timeSince = System.currentTimeMillis() - eventTime;
        if (timeSince < 0) {
            return futureMessage + prettyPrintTimeInFuture(-1 * timeSince, longform);
        } else {
            return pastMessage + prettyPrintTime(timeSince, longform);
        }
    }

    /**
     * Passes eventTime minus now to the past-tense formatter; a time already past gives a negative
     * span, which that formatter prints as 1 sec.
     */
    public static String calcTimeUntil(long eventTime) {
        return prettyPrintTime(eventTime - System.currentTimeMillis(), false);
    }

    /**
     * Formats a positive span in one truncated unit chosen by thresholds: under 60 s seconds,
     * under an hour minutes, under a day hours, else days. Longform adds in and a singular or
     * plural word. Traced: 90,000 ms gives in 1 minute or 1m; 36 hours gives in 1 day or 1d,
     * because days are not rounded here.
     */
    private static String prettyPrintTimeInFuture(long timeInMillisFromNow, boolean longform) {
        String str;
        if (timeInMillisFromNow < 60 * 1000) {
            // The modulo has no effect below 60 s; spans under one second are clamped up to 1 so
            // nothing reads as 0 seconds.
            int s = (int) (timeInMillisFromNow / 1000) % 60;
            if (s < 1) {
                s = 1;
            }
            if (longform) {
                if (s == 1) {
                    str = String.format("in %d second", s);
                } else {
                    str = String.format("in %d seconds", s);
                }
            } else {
                str = String.format("%ds", s);
            }
        } else if (timeInMillisFromNow < 60 * 60 * 1000) {
            int m = (int) (((timeInMillisFromNow / (60 * 1000)) % 60));
            if (longform) {
                if (m == 1) {
                    str = String.format("in %d minute", m);
                } else {
                    str = String.format("in %d minutes", m);
                }
            } else {
                str = String.format("%dm", m);
            }
        } else if (timeInMillisFromNow < 24l * 60 * 60 * 1000) {
            int h = (int) (((timeInMillisFromNow / (60 * 60 * 1000)) % 24));
            if (longform) {
                if (h == 1) {
                    str = String.format("in %d hour", h);
                } else {
                    str = String.format("in %d hours", h);
                }
            } else {
                str = String.format("%dh", h);
            }
        } else {
            int d = (int) ((timeInMillisFromNow / (24l * 60 * 60 * 1000)));
            if (longform) {
                if (d == 1) {
                    str = String.format("in %d day", d);
                } else {
                    str = String.format("in %d days", d);
                }
            } else {
                str = String.format("%dd", d);
            }
        }
        return str;
    }

    /**
     * Same unit thresholds as prettyPrintTimeInFuture, but the words are sec, min, hour and day,
     * with ago in longform, and only hours and days get singular forms. Any negative or sub-second
     * span falls in the first branch and is shown as 1 sec.
     */
    @NonNull
    private static String prettyPrintTime(long timeInMillisFromNow, boolean longform) {
        String str;
        if (timeInMillisFromNow < 60 * 1000) {
            int s = (int) (timeInMillisFromNow / 1000) % 60;
            if (s < 1) {
                s = 1;
            }
            if (longform) {
                str = String.format("%d sec ago", s);
            } else {
                str = String.format("%d sec", s);
            }
        } else if (timeInMillisFromNow < 60 * 60 * 1000) {
            int m = (int) (((timeInMillisFromNow / (60 * 1000)) % 60));
            if (longform) {
                str = String.format("%d min ago", m);
            } else {
                str = String.format("%d min", m);
            }
        } else if (timeInMillisFromNow < 24l * 60 * 60 * 1000) {
            int h = (int) (((timeInMillisFromNow / (60 * 60 * 1000)) % 24));
            if (longform) {
                if (h == 1) {
                    str = String.format("%d hour ago", h);
                } else {
                    str = String.format("%d hours ago", h);
                }
            } else {
                if (h == 1) {
                    str = String.format("%d hour", h);
                } else {
                    str = String.format("%d hours", h);
                }
            }
        } else {
            int d = (int) ((timeInMillisFromNow / (24l * 60 * 60 * 1000)));
            // Days are truncated, then bumped by one when the leftover exceeds 11 hours. Traced:
            // 36 h is 1 day plus 12 h, so 2 days; 34 h is 1 day plus 10 h, so 1 day.
            if (timeInMillisFromNow % (24l * 60 * 60 * 1000) > (11 * 60 * 60 * 1000)) { //Round up if hours over 11
                d += 1;
            }
            if (longform) {
                if (d == 1) {
                    str = String.format("%d day ago", d);
                } else {
                    str = String.format("%d days ago", d);
                }
            } else {
                if (d == 1) {
                    str = String.format("%d day", d);
                } else {
                    str = String.format("%d days", d);
                }
            }
        }
        return str;
    }

    /**
     * Uses the device's default time zone, unlike the UTC-based converters above; a null date
     * gives an empty string.
     */
    public static String formatDateForDisplay(Date dateToFormat) {
        String result;
        if (dateToFormat == null) {
            result = "";
        } else {
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, h:mm a", Locale.US);
            result = df.format(dateToFormat);
        }
        return result;
    }

    public static String localeFormatDateForDisplay(Context context, Date dateToFormat) {
        if (dateToFormat == null) {
            return "";
        }
        // Delegates to Android DateUtils, so order and wording follow the device locale and its 12
        // or 24 hour setting.
        return DateUtils.formatDateTime(context, dateToFormat.getTime(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_MONTH); // date and time
    }

    public static String localeFormatTimeForDisplay(Context context, Date dateToFormat) {
        if (dateToFormat == null) {
            return "";
        }
        return DateUtils.formatDateTime(context, dateToFormat.getTime(),
                DateUtils.FORMAT_SHOW_TIME); // just times, not dates
    }

    public static String localeFormatMonthDayForDisplay(Context context, Date dateToFormat) {
        String result = "";
        if (dateToFormat != null) {
            // Asks DateUtils for a numeric date, then drops the last five characters whatever they
            // are; results of five characters or fewer pass through unchanged.
            result = DateUtils.formatDateTime(context, dateToFormat.getTime(),
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            if (result != null && result.length() > 5) { // strip the trailing year
                result = result.substring(0, result.length() - 5);
            }
        }
        return result;
    }

    // TODO - localize date format
    public static String formatTimeForDisplay(Date dateToFormat) {
        String result;
        if (dateToFormat == null) {
            result = "";
        } else {
            // Fixed US 12-hour pattern in the default zone, regardless of the device locale.
            SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.US);
            result = df.format(dateToFormat);
        }
        return result;
    }

    /**
     * Parses the same shape as convertTimestamp but in GMT and returns a Date; the single h still
     * accepts two-digit hours when parsing. A ParseException yields null, where convertTimestamp
     * yields 0.
     */
    public static Date dateFromUTCString(String string) {
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = df.parse(string);
        } catch (ParseException e) {
            //Do nothing, return null
        }
        return date;
    }

    public static int Dp2Px(Context context, int dipValue) {
        float SCALE = context.getResources().getDisplayMetrics().density;

        float valueDips = dipValue;
        // Multiplies by the display density and adds 0.5 before the int cast to round to the
        // nearest pixel; e.g. density 2.625 and 10 dp gives 26.25 + 0.5 = 26.75, so 26.
        int valuePixels = (int) (valueDips * SCALE + 0.5f);

        return valuePixels;
    }

    /**
     * Puts the separator only between elements; e.g. a, b, c with a comma gives a,b,c, and a
     * single element comes back alone. An empty array yields null, not an empty string, and null
     * elements are appended as the text null.
     */
    public static String join(String[] str, String separator) {
        int len = str.length;
        if (len == 0) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        out.append(str[0]);
        for (int x = 1; x < len; ++x) {
            out.append(separator).append(str[x]);
        }
        return out.toString();
    }

    /**
     * Truncates to midnight at the start of the same day in the device's default time zone and
     * returns a new Date; the argument itself is not changed.
     */
    public static Date cleanDate(Date date2Clean) {
        Calendar c = Calendar.getInstance();
        c.setTime(date2Clean);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Reflective debug dump: a leaf type returns its own text, otherwise the simple class name and
     * each non-static field declared on the object's own class, not inherited ones. Private fields
     * are opened with setAccessible. A field holding null throws inside the try, which is
     * swallowed, so only its name and colon appear. Field values use their own toString, not this
     * method.
     */
    public static String toString(Object o) {
        if (o == null)
            return "null";

        if(LEAVES.contains(o.getClass()))
            return o.toString();

        StringBuilder sb = new StringBuilder();
        sb.append(o.getClass().getSimpleName()).append(": [");

        for (Field f : o.getClass().getDeclaredFields()) {
            if(Modifier.isStatic(f.getModifiers())) {
                continue;
            }

            f.setAccessible(true);
            sb.append(f.getName()).append(": ");
            try {
                sb.append(f.get(o).toString()).append(" ");
            } catch (Exception e) {
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Compares year and day-of-year in the default time zone, so two instants on the same local
     * calendar date match whatever their hours; either null gives false.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        boolean result = true;
        if (date1 == null || date2 == null) {
            result = false;
        } else {
            Calendar date1Cal = Calendar.getInstance();
            Calendar date2Cal = Calendar.getInstance();
            date1Cal.setTime(date1);
            date2Cal.setTime(date2);
            if (date1Cal.get(Calendar.YEAR) != date2Cal.get(Calendar.YEAR)
                    || date1Cal.get(Calendar.DAY_OF_YEAR) != date2Cal.get(Calendar.DAY_OF_YEAR)) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isYesterdayAndBefore10am(Date eventDate) {
        boolean result = false;
        if (eventDate != null) {
            Calendar eventDateCal = Calendar.getInstance();
            Calendar todayCal = Calendar.getInstance();
            eventDateCal.setTime(eventDate);
            todayCal.setTime(new Date());
            // todayCal moves back one day but keeps the current time of day, so the hour test
            // below reads the present hour, not the event's: the result is true when the event
            // falls on the previous local calendar date and it is now before 10:00.
            todayCal.add(Calendar.DATE, -1);
            boolean isEventDateYesterday =
                    eventDateCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)
                            && eventDateCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR);
            if (isEventDateYesterday && todayCal.get(Calendar.HOUR_OF_DAY) < 10) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Looks only at the event's local hour of day, 0 to 9 giving true; the date is ignored and
     * null gives false.
     */
    public static boolean isBefore10am(Date eventDate) {
        boolean result = false;
        if (eventDate != null) {
            Calendar eventDateCal = Calendar.getInstance();
            eventDateCal.setTime(eventDate);
            if (eventDateCal.get(Calendar.HOUR_OF_DAY) < 10) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the DATA column of the first row. A null cursor is caught by the exception
     * handler and yields null.
     */
    public static String getPath(Context context, Uri uri) {
        final String[] projection = {MediaStore.Images.Media.DATA};

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        int column_index = 0;
        String res = null;
        try {
            column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // On an empty result moveToFirst returns false and getString then throws, which the
            // catch turns into null.
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Instance method, unlike its neighbours, so it needs a SYUtils object.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Inserts the bitmap into the media store under the title Title with no description; the
        // returned string becomes a Uri, and a null from the insert gives null.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    /**
     * Same query as getPath but without a catch: a missing DATA column or an empty result throws
     * to the caller, while finally still closes the cursor.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        String path;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    public static File getOutputImageFile(Context context) {
        // Names the file with local date and time to the second, so two calls within one second
        // get the same name; the file itself is not created. If getMediaDir returns null,
        // java.io.File treats the name alone as a relative path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(getMediaDir(context, Environment.DIRECTORY_PICTURES), "IMG_" + timeStamp + ".jpg");
    }

    public static File getOutputVideoFile(Context context) {
        // Same naming as getOutputImageFile but in the movies directory and without the IMG_
        // prefix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(getMediaDir(context, Environment.DIRECTORY_MOVIES), timeStamp + ".mp4");
    }

    /**
     * Gets the directory that files from the media camera will be saved in.
     * @param mediaType one of DIRECTORY_MOVIES or DIRECTORY_PICTURES
     *
     * @return the directory to store outputfiles in or <code>null</code> on failure
     */
    private static File getMediaDir(Context context, String mediaType) {
        // get parent directory
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = Environment.getExternalStoragePublicDirectory(mediaType);
        } else {
            // if external storage is not available, store in our private storage
            dir = new File(context.getCacheDir(), mediaType);
        }
        // append SY-specific sub-directory onto parent
        dir = new File(dir, "IxreTro");

        // create it if it doesn't exist
        if (!dir.exists() && !dir.mkdirs()){
            LogUtils.d("SYUtils", "failed to create media directory");
            dir = null;
        }

        return dir;
    }

    public static void startBrowser(Context context, String url) {
        Uri viewUri = Uri.parse(url);
        if(viewUri.getScheme() == null) {
            viewUri = Uri.parse("http://" + viewUri.toString());
        }
        // Intent filters match schemes case-sensitively, so an upper-case HTTP would find no
        // browser; the scheme is lower-cased first. ActivityNotFoundException from startActivity
        // is not caught here.
        viewUri = viewUri.buildUpon().scheme(viewUri.getScheme().toLowerCase(Locale.US)).build();

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, viewUri);
        context.startActivity(browserIntent);
    }

    /**
     * IllegalStateException or a missing mail app falls back to a mailto link. That link carries the subject but
     * not the body, and other exceptions propagate.
     */
    public static void startMail(Context context, String toEmail, String subject, String defaultText) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        // EXTRA_EMAIL takes a String array of recipients, hence the one-element array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toEmail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, defaultText);
        try {
            context.startActivity(emailIntent);
        } catch (IllegalStateException ise) {
            SYUtils.startBrowser(context, "mailto:" + toEmail + "?subject=" + subject);
        } catch (ActivityNotFoundException anfe) {
            SYUtils.startBrowser(context, "mailto:" + toEmail + "?subject=" + subject);
        }
    }

    public static String getPluralForm(String singular) {
        String plural;
        // Replaces a final lowercase y with ies, otherwise appends s; e.g. category gives
        // categories and team gives teams. An empty string throws StringIndexOutOfBoundsException
        // from charAt.
        if (singular.charAt(singular.length() - 1) == 'y') {
            plural = singular.substring(0, singular.length() - 1) + "ies";
        } else {
            plural = singular + "s";
        }
        return plural;
    }

    /**
     * Tests the event's topic and up to three of its ancestors, four levels in all, returning true
     * at the first id that isReversed(String) accepts; a null link ends the climb and gives false.
     */
    public static boolean isReversed(Event event) {
        if (event != null) {
            if (event.getTopic() != null) {
                if(isReversed(event.getTopic().getId())) {
                    return true;
                }
            }

            if (event.getTopic() != null && event.getTopic().getParent() != null) {
                if(isReversed(event.getTopic().getParent().getId())) {
                    return true;
                }
            }

            if (event.getTopic() != null && event.getTopic().getParent() != null && event.getTopic().getParent().getParent() != null) {
                if(isReversed(event.getTopic().getParent().getParent().getId())) {
                    return true;
                }
            }

            if (event.getTopic() != null && event.getTopic().getParent() != null && event.getTopic().getParent().getParent() != null && event.getTopic().getParent().getParent().getParent() != null) {
                if(isReversed(event.getTopic().getParent().getParent().getParent().getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same four-level climb, starting from the team itself; deeper ancestors are never checked.
     */
    public static boolean isReversed(Team item) {
        if (item != null) {
            if(isReversed(item.getId())) {
                return true;
            }
            if (item.getParent() != null) {
                if(isReversed(item.getParent().getId())) {
                    return true;
                }
                if(item.getParent().getParent() != null) {
                    if(isReversed(item.getParent().getParent().getId())) {
                        return true;
                    }
                    if(item.getParent().getParent().getParent() != null) {
                        if(isReversed(item.getParent().getParent().getParent().getId())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    public static boolean isReversed(String topicId) {
        // soccer, rugby and one further topic by id use reversed order
        if(ScoreboardFilter.isSoccer(topicId)
                || "fe833ca2-b003-4a2a-9607-2e2ab21dc9a8".equals(topicId)
                || ScoreboardFilter.isRugby(topicId)) {
            return true;
        }
        return false;
    }

    /**
     * A null event or topic gives false; otherwise the topic is passed as a Team to the overload
     * below.
     */
    public static boolean shouldShowFullTime(Event event) {
        if (event != null) {
            if (event.getTopic() != null) {
                return shouldShowFullTime(event.getTopic());
            }
        }
        return false;
    }

    public static boolean shouldShowFullTime(Team item) {
        // Recurses up the whole parent chain with no depth limit and is true at the first soccer
        // or rugby id; item must be non-null because its id is read first.
        if(ScoreboardFilter.isSoccer(item.getId())
                || ScoreboardFilter.isRugby(item.getId())) {
            return true;
        }
        if (item.getParent() != null) {
            return shouldShowFullTime(item.getParent());
        }
        return false;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only the active network; no active network gives false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static <T> List<T> union(List<T> list1, List<T> list2) {
        // Merges through a HashSet, so duplicates within or across the lists collapse by equals
        // and hashCode and the result order is unspecified; e.g. [a, b] and [b, c] give three
        // elements. A null list throws from addAll.
        Set<T> set = new HashSet<T>();

        set.addAll(list1);
        set.addAll(list2);

        return new ArrayList<T>(set);
    }
}
