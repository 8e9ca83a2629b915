/*
 * Helps display yapps. It decides whether the current user has high-fived a yapp, and turns the
 * hashtag, mention and URL entities found in a body string into blue, optionally clickable spans
 * that open a search, a profile or a browser. initLinkNavigation walks the entities in order with
 * a running offset, because swapping a URL for its shorter display text moves every later
 * position. PlainClickableSpan is the base for every span and removes the underline.
 */
package com.ixretro.helpers;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.ixretro.activities.ProfileActivity;
import com.ixretro.activities.SearchActivity;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.HighFives;
import com.ixretro.models.helpers.YappObjectHelpers;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;
import com.twitter.Extractor;

import java.util.List;

public class YappHelper {

    /**
     * HighFives, filled by UserActions after a successful high five, is checked first. Only if the
     * yapp is absent there does it scan the yapp object's highfive list for an entry whose id
     * equals currentUser's. A null currentUser or list gives false, and null entries are skipped.
     */
    public static boolean userHasHighfivedActivity(Context context, User currentUser, Yapp yapp) {
        boolean isHighfived = true;
        if (!HighFives.contains(context, yapp)) {
            isHighfived = false;
            if (currentUser != null && YappObjectHelpers.getHighfivesList(yapp.getObject()) != null) {
                for (User highfiveUser : YappObjectHelpers.getHighfivesList(yapp.getObject())) {
                    if (highfiveUser != null && currentUser.getId().equals(highfiveUser.getId())) {
                        isHighfived = true;
                        break;
                    }
                }
            }
        }

        return isHighfived;
    }

    public static SpannableStringBuilder initLinkNavigation(final Context context,
                                                            final List<Extractor.Entity> entities,
                                                            final Yapp yapp, String stringBody) {
        return initLinkNavigation(context, entities, yapp, stringBody, true);
    }


    /**
     * For each entity it shifts start and end by the running offset, picks a span, swaps the URL
     * for its display text, colours the range and attaches the span. With clickableLinks false,
     * only the colouring and URL shortening happen. Entity positions must refer to the original
     * stringBody and come in ascending order.
     */
    public static SpannableStringBuilder initLinkNavigation(final Context context,
                                                            final List<Extractor.Entity> entities,
                                                            final Yapp yapp, String stringBody,
                                                            boolean clickableLinks) {
        SpannableStringBuilder activityBody = new SpannableStringBuilder(stringBody);

        // In a reply, only the first mention links to the user being replied to; later mentions go
        // to mentioned_ids.
        boolean hasLinkedToReply = false;

        int offset = 0;
        // Counts only mentions mapped through mentioned_ids. Example: a reply "@a @b @c" links @a
        // to the reply user, then @b to ids[0] (counter 0 to 1) and @c to ids[1].
        int mentionIdx = 0;
        for (final Extractor.Entity entity : entities) {
            int start = entity.getStart() + offset;
            int end = entity.getEnd() + offset;

            PlainClickableSpan myActivityLauncher = null;

            if (clickableLinks) {
                // Any entity type not handled below keeps this span: no underline, and a click
                // does nothing.
                myActivityLauncher = new PlainClickableSpan();

                // Hashtags
                if (entity.getType() == Extractor.Entity.Type.HASHTAG) {
                    myActivityLauncher = new PlainClickableSpan() {
                        @Override
                        public void onClick(View tv) {
                            searchHashtag(context, entity.getValue());
                        }
                    };
                }

                // Mentions
                else if (entity.getType() == Extractor.Entity.Type.MENTION) {
                    // A copy is needed because mentionIdx keeps changing and the anonymous class
                    // can only capture a final value.
                    final int mentionIndex = mentionIdx;
                    if (yapp.getObject().getIn_reply_to_id() != null && !hasLinkedToReply) {
                        myActivityLauncher = new PlainClickableSpan() {
                            @Override
                            public void onClick(View tv) {
                                doProfileView(context, yapp.getObject().getIn_reply_to_user());
                            }
                        };
                        hasLinkedToReply = true;
                    } else if (yapp.getObject().getMentioned_ids() != null &&
                            yapp.getObject().getMentioned_ids().length > 0) {
                        myActivityLauncher = new PlainClickableSpan() {
                            @Override
                            public void onClick(View tv) {
                                // If there are fewer ids than mentions, it opens the profile with
                                // a bare User whose username is the mention text.
                                if (mentionIndex < yapp.getObject().getMentioned_ids().length) {
                                    doProfileView(context, yapp.getObject().getMentioned_ids()[mentionIndex]);
                                } else {
                                    User u = new User();
                                    u.setUsername(entity.getValue());
                                    doProfileView(context, u);
                                }
                            }
                        };
                        mentionIdx++;
                    } else {
                        myActivityLauncher = new PlainClickableSpan() {
                            @Override
                            public void onClick(View tv) {
                                Toast.makeText(context, "Couldn't find a user with the handle @" + entity.getValue() + ".", Toast.LENGTH_LONG).show();
                            }
                        };
                    }
                } else if (entity.getType() == Extractor.Entity.Type.URL) {
                    // Full URL Link
                    myActivityLauncher = new PlainClickableSpan() {
                        @Override
                        public void onClick(View tv) {
                            SYUtils.startBrowser(context, entity.getValue());
                        }
                    };
                }
            }

            if (entity.getType() == Extractor.Entity.Type.URL && entity.getDisplayURL() != null) {
                activityBody.replace(start, end, entity.getDisplayURL());
                end = start + entity.getDisplayURL().length();
                // This makes offset equal the new end minus the original end. Example: URL at
                // 10–40, offset 0, display text of 12 characters: end becomes 22 and offset
                // becomes -18, so a later entity at 50 maps to 32.
                offset -= entity.getEnd() + offset - end;
            }

            // setColor's result replaces the builder reference.
            activityBody = SYUIUtils.setColor(activityBody, start, end, context.getResources().getColor(R.color.profile_user_link_blue));

            if (myActivityLauncher != null) {
                activityBody.setSpan(myActivityLauncher, start, end, 0);
            }

        }

        return activityBody;
    }

    private static void searchHashtag(Context context, String hashtag) {
        Intent searchIntent = new Intent(context, SearchActivity.class);
        // The '#' is added back because the extracted hashtag value does not include it.
        searchIntent.putExtra("search_query", "#" + hashtag);
        searchIntent.putExtra("search_type", 0);
        context.startActivity(searchIntent);
    }

    /**
     * Passes the whole User under "user"; the other overload passes only an id under "user_id".
     */
    private static void doProfileView(Context context, User user) {
        Intent profileIntent = new Intent(context, ProfileActivity.class);
        profileIntent.putExtra("user", user);
        context.startActivity(profileIntent);
    }

    private static void doProfileView(final Context context, final String userId) {
        Intent profileIntent = new Intent(context, ProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        context.startActivity(profileIntent);
    }

    /**
     * Has an empty onClick, so a bare instance does nothing when clicked. updateDrawState does not
     * call super, so ClickableSpan's default link colour and underline are never applied, and the
     * colour comes only from setColor.
     */
    static class PlainClickableSpan extends ClickableSpan {
        public PlainClickableSpan() {
        }

        @Override
        public void onClick(View tv) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false); // set to false to remove underline
        }
    }


}
