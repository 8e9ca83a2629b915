/*
 * Carries out a signed-in user's social actions: mute, unmute, report, high-five, delete, follow
 * and unfollow. Each action gives feedback on screen through SYUIUtils, usually records the change
 * in local stores (SYState, UserBlocking, HighFives), and sends an asynchronous Retrofit call
 * through RestClient's API service. Mute and report do nothing until the user confirms a dialog;
 * the other actions run at once. In most actions the local state changes before the server
 * answers, and a failed call only shows a toast while the local change stays. The nested
 * FollowRequest builder describes a follow, and whether it has a callback decides if followUser
 * updates state up front or waits for the status code.
 */
package com.ixretro.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.api.utils.FireAndForgetCallback;
import com.ixretro.components.user.UserBlocking;
import com.ixretro.core.HighFives;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.interfaces.OnConfirmCallback;
import com.ixretro.interfaces.OnFollowCallback;
import com.ixretro.service.LongPollService;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserActions {

    /**
     * Result code set on the host Activity when a mute is confirmed with finish true; the intent
     * carries the muted user's id under "muted_user_id".
     */
    public static final int RESULT_MUTED_USER = 10999;

    /**
     * Held as an Activity because muteUser calls setResult and the follow handler calls
     * getLayoutInflater; the constructor's cast throws ClassCastException if a non-Activity
     * Context is passed.
     */
    private Activity context;
    /**
     * Built once here and handed to every SYUIUtils toast and bezel call except in highFiveYapp,
     * which creates its own.
     */
    private LayoutInflater inflater;

    public UserActions(Context act) {
        context = (Activity) act;
        inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Same as the full overload with no view to select, no activity id and no confirm callback.
     */
    public void muteUser(final User userToBlock, final boolean finish, final String trackingLabel) {
        UserActions.this.muteUser(userToBlock, finish, trackingLabel, null, null);
    }

    public void muteUser(final User userToBlock, final boolean finish, final String trackingLabel, final View v, final String activityId) {
        UserActions.this.muteUser(userToBlock, finish, trackingLabel, v, activityId, null);
    }

    /**
     * Nothing happens until the positive button is pressed; the negative listener is null. On
     * confirm the order is: bezel, tracking, select the view, onConfirm, result intent, local
     * block, local unfollow, then the blockUser request. So callers see the mute as done before
     * the server replies.
     */
    public void muteUser(final User userToBlock, final boolean finish, final String trackingLabel, final View v, final String activityId, final OnConfirmCallback onConfirm) {
        SYUIUtils.newCustomYesNoDialog(
                context,
                context.getString(R.string.mute_title),
                context.getString(R.string.mute_description), 0,
                context.getString(R.string.mute),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SYUIUtils.popImprovingHangouts(context, inflater, R.drawable.bezel_mute, context.getString(R.string.ftoast_user_muted), R.color.improving_mute_report, finish);
                        if (trackingLabel != null) {
                            SYState.trackEvent(context, "Users", "MuteAdded", trackingLabel);
                        }
                        // Marks the caller's mute control as selected right away, without waiting
                        // for the request.
                        if (v != null) v.setSelected(true);
                        if (onConfirm != null) onConfirm.onConfirm();

                        // The result is only set when finishing, so the screen that launched this
                        // one learns which user was muted.
                        if (finish) {
                            Intent mutedUserIntent = new Intent();
                            mutedUserIntent.putExtra("muted_user_id", userToBlock.getId());
                            context.setResult(RESULT_MUTED_USER, mutedUserIntent);
                        }

                        // Save mute locally
                        UserBlocking.addUserToBlocking(context, userToBlock);
                        // Muting also drops the user from the local following list. No unfollow
                        // request is sent from here, only blockUser.
                        if (SYState.isFollowing(context, userToBlock.getId())) {
                            SYState.removeUserFromFollowing(context, userToBlock);
                        }

                        // activityId is null when one of the shorter overloads was used.
                        RestClient.getApiService().blockUser(UserState.getAccessToken(), userToBlock.getId(), activityId, new Callback<Void>() {
                            // Shared by success and by a failure that still carries status 200.
                            // When the screen is not finishing, it starts LongPollService with
                            // doLongPollReconnect set. Any exception is logged to Crashlytics
                            // rather than thrown out of the network callback.
                            private void hooray() {
                                try {
                                    if (!finish) {
                                        LogUtils.i("UserActions", "User muted, reconnecting longpoll");
                                        Intent lpService = new Intent(context, LongPollService.class);
                                        lpService.putExtra("doLongPollReconnect", true);
                                        context.startService(lpService);
                                    }
                                } catch (Exception e) {
                                    Crashlytics.getInstance().core.logException(e);
                                }
                            }

                            @Override
                            public void success(Void aVoid, Response response) {
                                hooray();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failure with status 200 is treated as success, so the
                                // reconnect still runs. Any other status only shows the retry
                                // toast, and the local block and unfollow stay in place.
                                if (RestResponseUtils.getStatusCode(error) == 200) {
                                    hooray();
                                } else {
                                    SYUIUtils.popCinnamonToastCrunch(context, inflater, "Sorry, that last Yapper mute didn't actually go through. Please try again.");
                                }
                            }
                        });
                    }
                },
                null
        ).show();
    }

    public void unmuteUser(final User user, final String trackingLabel, String activityId) {
        unmuteUser(user, trackingLabel, activityId, null);
    }

    /**
     * No dialog is shown. The user is unblocked locally and tracked, and onConfirm fires, all
     * before unblockUser is sent. A failed request only shows a toast and does not restore the
     * block.
     */
    public void unmuteUser(final User user, final String trackingLabel, String activityId, final OnConfirmCallback onConfirm) {
        // Remove from local blocking

        UserBlocking.removeUserFromBlocking(context, user);
        if (trackingLabel != null) {
            SYState.trackEvent(context, "Users", "MuteDeleted", trackingLabel);
        }

        if (onConfirm != null) onConfirm.onConfirm();

        RestClient.getApiService().unblockUser(UserState.getAccessToken(), user.getId(), activityId, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {
                // Same rule as muting: a 200 that arrives as a failure counts as success.
                if (RestResponseUtils.getStatusCode(error) != 200) {
                    Toast.makeText(context, "Sorry, couldn't unmute user right now. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * After confirmation it shows a bezel, tracks the event and sends reportYapp with the user's
     * id and the activity id. No local state changes; finish only reaches the bezel call.
     */
    public void reportUser(final User user, final boolean finish, final String trackingLabel, final String activityId) {
        SYUIUtils.newYesNoDialog(
                context,
                "Report this Yapper",
                "Do you want to report this Yapper?", 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SYUIUtils.popImprovingHangouts(context, inflater, R.drawable.bezel_report, context.getString(R.string.ftoast_user_reported), android.R.color.white, finish);
                        if (trackingLabel != null) {
                            SYState.trackEvent(context, "Users", "ReportAdded", trackingLabel);
                        }

                        RestClient.getApiService().reportYapp(UserState.getAccessToken(), user.getId(), activityId, new Callback<Void>() {
                            @Override
                            public void success(Void aVoid, Response response) {

                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A 200 that arrives through failure is not reported as an error;
                                // any other status gives the retry toast.
                                if (RestResponseUtils.getStatusCode(error) != 200) {
                                    SYUIUtils.popCinnamonToastCrunch(context, inflater, "Sorry, that last Yapper report didn't go through. Please try again.");
                                }
                            }
                        });
                    }
                },
                null
        ).show();
    }

    /**
     * The bezel appears at once, but the high five is only recorded locally after the server
     * succeeds. A failure is silent.
     */
    public void highFiveYapp(final Yapp yapp, final boolean finishAfterAnimation) {
        // This local inflater hides the field of the same name for the rest of the method.
        final LayoutInflater inflater = LayoutInflater.from(context);
        SYUIUtils.popImprovingHangouts(context, inflater, R.drawable.bezel_high_five, context.getString(R.string.ftoast_high_fived), android.R.color.white, finishAfterAnimation);

        RestClient.getApiService().highfiveYapp(UserState.getAccessToken(), yapp.getId(), new Callback<Void>() {
            @Override
            public void success(Void nada, Response response) {
                // Recording here is what lets YappHelper.userHasHighfivedActivity report the high
                // five before the yapp's own highfive list is refreshed.
                HighFives.add(context, yapp);
            }

            @Override
            public void failure(RetrofitError error) {}
        });
    }

    /**
     * The "deleted" toast appears before the request is sent. Any failure, whatever its status,
     * shows the retry toast, and no local list is changed in this method.
     */
    public void deleteYapp(final Yapp yapp) {
        SYUIUtils.popCinnamonToastCrunch(context, inflater, "Yapp deleted!");
        RestClient.getApiService().deleteYapp(UserState.getAccessToken(), yapp.getId(), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                SYUIUtils.popCinnamonToastCrunch(context, inflater, "Sorry, that Yapp didn't actually delete. Please try again.");
            }
        });

    }

    /**
     * There are three paths. A private user with no callback is sent to followPrivateAccount,
     * which calls back in with a callback set. With no callback, the follow is recorded locally at
     * once and the request is fire-and-forget. With a callback, local state changes only in
     * handleResponse, by status. Example: a private user with no callback goes to
     * followPrivateAccount, then back into followUser on the callback path, giving one request and
     * one tracking event.
     */
    public void followUser(final FollowRequest followRequest) {
        // The redirect cannot loop, because followPrivateAccount always passes a request that has
        // a callback.
        if (followRequest.getUser().is_private() && followRequest.getOnFollowCallback() == null) {
            followPrivateAccount(followRequest.getUser());
        } else {
            // This is the optimistic path: the user is marked followed before any response.
            if (followRequest.getOnFollowCallback() == null) {
                SYState.addUserToFollowing(context, followRequest.getUser());
                followRequest.getUser().setFollowing(true);
            }
            if (followRequest.getOnFollowCallback() != null) {
                RestClient.getApiService().followUser(UserState.getAccessToken(), followRequest.getUser().getId(), followRequest.getActivityId(), followRequest.getTopicId(), followRequest.isFacebookFriend(), new Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        // Both success and failure pass on only a status code, so 200, 202 and 409
                        // are handled the same whichever callback delivers them.
                        handleResponse(response.getStatus());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        handleResponse(RestResponseUtils.getStatusCode(error));
                    }

                    private void handleResponse(int statusCode) {
                        // 200 means followed, 202 means a request was sent, and 409 means a
                        // request is already pending. Any other status shows a toast and reports
                        // failed() without touching local state.
                        if (statusCode == 200) {
                            // The 200, 202 and 409 bezels only appear when isPopToast is set. 200
                            // adds the user to following, and 202 and 409 add them to pending
                            // instead.
                            if (followRequest.isPopToast()) {
                                SYUIUtils.popImprovingHangouts(context, context.getLayoutInflater(), R.drawable.bezel_follow, context.getString(R.string.ftoast_user_followed), R.color.improving_follow);
                            }
                            SYState.addUserToFollowing(context, followRequest.getUser());
                            followRequest.getUser().setFollowing(true);
                            followRequest.getOnFollowCallback().followed();
                        } else if (statusCode == 202) {
                            SYState.addUserToPending(context, followRequest.getUser());
                            if (followRequest.isPopToast()) {
                                SYUIUtils.popImprovingHangouts(context, context.getLayoutInflater(), R.drawable.ic_request_sent_green, "Request Sent", android.R.color.white);
                            }
                            followRequest.getOnFollowCallback().requestSent();
                        } else if (statusCode == 409) {
                            SYState.addUserToPending(context, followRequest.getUser());
                            if (followRequest.isPopToast()) {
                                SYUIUtils.popImprovingHangouts(context, context.getLayoutInflater(), R.drawable.ic_pending_bezel_green, "Request Pending", android.R.color.white);
                            }
                            followRequest.getOnFollowCallback().requestPending();
                        } else {
                            // This toast is shown even when isPopToast is false.
                            SYUIUtils.popCinnamonToastCrunch(context, inflater, "Sorry, that follow didn't go through. Please try again.");
                            followRequest.getOnFollowCallback().failed();
                        }
                    }
                });
            } else {
                // With no callback the outcome is ignored; local state was already set above.
                RestClient.getApiService().followUser(UserState.getAccessToken(), followRequest.getUser().getId(), followRequest.getActivityId(), followRequest.getTopicId(), followRequest.isFacebookFriend(), new FireAndForgetCallback<Void>());
            }

            // Tracked before any response arrives and whatever the result, once per call that
            // reaches this branch.
            SYState.trackEvent(context, "Users", "FavoriteYapperAdded", "");

        }
    }

    /**
     * Builds a request with popToast on and a callback, so followUser takes the status-checked
     * path. Only followed() acts, repeating handleResponse's 200 updates; pending states are
     * already recorded there. Activity id, topic id and the Facebook flag are not carried over, so
     * they stay null or false.
     */
    public void followPrivateAccount(final User user) {
        followUser(new FollowRequest(user)
                .setPopToast(true)
                .setOnFollowCallback(new OnFollowCallback() {
                    @Override
                    public void followed() {
                        SYState.addUserToFollowing(context, user);
                        user.setFollowing(true);
                    }

                    @Override
                    public void requestSent() {

                    }

                    @Override
                    public void requestPending() {

                    }

                    @Override
                    public void failed() {

                    }
                }));
    }

    public void unfollowUser(final User user) {
        unfollowUser(user, null);
    }

    /**
     * The local flag and following list are cleared before the request, and the request is
     * fire-and-forget, so a server failure is never shown.
     */
    public void unfollowUser(final User user, String activityId) {
        LogUtils.i("UserActions","User to Unfollow:"+user.getId());
        if (user != null) {
            user.setFollowing(false);
        }
        SYState.removeUserFromFollowing(context, user);
        RestClient.getApiService().unfollowUser(UserState.getAccessToken(), user.getId(), activityId, new FireAndForgetCallback<Void>());
        SYState.trackEvent(context, "Users", "FavoriteYapperRemoved", "");
    }

    /**
     * Builder for a follow. The user is fixed at construction and each setter returns this so
     * calls can be chained. Unset fields stay null or false. Whether a callback is set decides
     * which path followUser takes.
     */
    public static class FollowRequest {

        private final User mUser;
        private String mActivityId;
        private String mTopicId;
        /**
         * When null, followUser either redirects private users or follows optimistically; when
         * set, it waits for the status code.
         */
        private OnFollowCallback mOnFollowCallback;
        private boolean mFacebookFriend;
        /**
         * Only read on the callback path; the failure toast ignores it.
         */
        private boolean mPopToast;

        public FollowRequest(@NonNull User user) {
            mUser = user;
        }

        public User getUser() {
            return mUser;
        }

        public String getActivityId() {
            return mActivityId;
        }

        public FollowRequest setActivityId(@Nullable String activityId) {
            mActivityId = activityId;
            return this;
        }

        public String getTopicId() {
            return mTopicId;
        }

        public FollowRequest setTopicId(@Nullable String topicId) {
            mTopicId = topicId;
            return this;
        }

        public OnFollowCallback getOnFollowCallback() {
            return mOnFollowCallback;
        }

        public FollowRequest setOnFollowCallback(@Nullable OnFollowCallback onFollowCallback) {
            mOnFollowCallback = onFollowCallback;
            return this;
        }

        public boolean isFacebookFriend() {
            return mFacebookFriend;
        }

        public FollowRequest setFacebookFriend(boolean facebookFriend) {
            mFacebookFriend = facebookFriend;
            return this;
        }

        public boolean isPopToast() {
            return mPopToast;
        }

        public FollowRequest setPopToast(boolean popToast) {
            mPopToast = popToast;
            return this;
        }
    }


}
