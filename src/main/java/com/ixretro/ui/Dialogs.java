/*
 * Builds this app's pop-up dialogs: a two-team picker and two variants of it that open the compose
 * screen, an email-verification prompt, a plain OK dialog, and a prompt to skip SMS verification.
 * The team pickers and the SMS-skip prompt use VisibilityTrackerDialog, which shares one static
 * flag so that only one of them can be on screen at a time. Builders that return a dialog do not
 * show it, so the caller must call show(). All builders cast the Context to Activity, so they need
 * an Activity context.
 */
package com.ixretro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretro.MainActivity;
import com.ixretro.activities.ComposeYappActivity;
import com.ixretro.activities.SettingsSMSVerificationActivity;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Team;
import com.ixretro.core.UserState;
import com.ixretro.fragments.SMSVerificationFragment;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.interfaces.OnConfirmCallback;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Dialogs {

    /**
     * Shared by every VisibilityTrackerDialog instance. It is set when one is shown and cleared on
     * dismiss or detach, so a second show() is ignored while any tracked dialog is up.
     */
    private static boolean createTeamPickerShowing = false;

    /**
     * Builds an untitled, centred dialog with two team images. Tapping either image opens
     * MainActivity for that team and closes the dialog. Tapping anywhere else on the layout closes
     * it.
     */
    public static VisibilityTrackerDialog createTeamPicker(final Context context, final Team team1, final Team team2) {
        final VisibilityTrackerDialog dialog = new VisibilityTrackerDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This cast throws if the context is not an Activity.
        View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_team_picker, null);
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        final ImageView imgTeam1 = (ImageView) dialogView.findViewById(R.id.team1);
        final TextView txtTeam1 = (TextView) dialogView.findViewById(R.id.team1_text);
        final ImageView imgTeam2 = (ImageView) dialogView.findViewById(R.id.team2);
        final TextView txtTeam2 = (TextView) dialogView.findViewById(R.id.team2_text);


        // Each team's short name is shown as text until its image loads.
        setTeamImage(context, team1, imgTeam1, txtTeam1);
        setTeamImage(context, team2, imgTeam2, txtTeam2);

        imgTeam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goTo = new Intent(context, MainActivity.class);
                goTo.putExtra("sy_item", team1);
                // CLEAR_TOP drops any activities above an existing MainActivity instance, so the
                // team opens there rather than on a new stack entry.
                goTo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(goTo);
                dialog.dismiss();
            }
        });

        // The touch listener only adds touch handling. The click listener still decides where the
        // tap goes, which lets the Yapp variants replace it and keep this.
        imgTeam1.setOnTouchListener(new SYUIUtils.ImageTouchListener());

        imgTeam2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goTo = new Intent(context, MainActivity.class);
                goTo.putExtra("sy_item", team2);
                goTo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(goTo);
                dialog.dismiss();
            }
        });

        imgTeam2.setOnTouchListener(new SYUIUtils.ImageTouchListener());

        // The content view must be set before the caller looks up views through
        // dialog.findViewById, as createYappTeamPicker does.
        dialog.setContentView(dialogView);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        return dialog;
    }

    /**
     * Labels one team slot and loads its circular image. The short name doubles as the image's
     * accessibility description and as the visible fallback if the image fails to load.
     */
    private static void setTeamImage(final Context context, Team team, final ImageView imgView, final TextView textView) {
        textView.setText(team.getShort_name());
        imgView.setContentDescription(team.getShort_name());

        // Black is the ring colour passed to CircleTransform when the team has no rgb value or the
        // value cannot be parsed.
        int color = context.getResources().getColor(android.R.color.black);
        try {
            if (team.getRgb_value() != null) {
                color = SYDataUtils.colorFromRgb(team.getRgb_value());
            }
        } catch (NumberFormatException e) {
            // malformed rgb value, keep black
        }

        Picasso.with(context).load(team.getImage_url(Team.IMAGE_SIZE_120))
                .transform(new CircleTransform(color)).into(imgView, new Callback() {
            @Override
            public void onSuccess() {
                // Once the image is in place the text is cleared, so only the picture shows. On
                // error the name stays as the fallback.
                textView.setText(null);
            }

            @Override
            public void onError() {
                // no op
            }
        });
    }

    /**
     * Reuses the team picker with a custom prompt. setOnClickListener replaces the MainActivity
     * listeners, so a tap opens ComposeYappActivity for the picked team with the user to mention.
     * The result comes back under YAPP_WITH_CONFIRMATION.
     */
    public static VisibilityTrackerDialog createYappTeamPicker(final Activity context, final String title,
                                   final String mentionUsername, final Team team1, final Team team2) {
        final VisibilityTrackerDialog dialog = createTeamPicker(context, team1, team2);

        // Works because createTeamPicker already set the content view. The picker layout must
        // contain picker_prompt, or this call returns null.
        TextView txtTitle = (TextView) dialog.findViewById(R.id.picker_prompt);
        txtTitle.setText(title);

        final ImageView imgTeam1 = (ImageView) dialog.findViewById(R.id.team1);
        final ImageView imgTeam2 = (ImageView) dialog.findViewById(R.id.team2);

        imgTeam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goTo = new Intent(context, ComposeYappActivity.class);
                goTo.putExtra("sy_item", team1);
                goTo.putExtra("mention_username", mentionUsername);
                // Started for a result, so the calling Activity's onActivityResult receives the
                // outcome.
                context.startActivityForResult(goTo, MainActivity.YAPP_WITH_CONFIRMATION);
                dialog.dismiss();
            }
        });

        imgTeam2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goTo = new Intent(context, ComposeYappActivity.class);
                goTo.putExtra("sy_item", team2);
                goTo.putExtra("mention_username", mentionUsername);
                context.startActivityForResult(goTo, MainActivity.YAPP_WITH_CONFIRMATION);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Same as the overload above but with no mention username. It reports under
     * YAPPIN_THE_GAME_CONFIRMATION, so the caller can tell the two flows apart.
     */
    public static VisibilityTrackerDialog createYappTeamPicker(final Activity context, final String title,
                                                               final Team team1, final Team team2) {
        final VisibilityTrackerDialog dialog = createTeamPicker(context, team1, team2);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.picker_prompt);
        txtTitle.setText(title);

        final ImageView imgTeam1 = (ImageView) dialog.findViewById(R.id.team1);
        final ImageView imgTeam2 = (ImageView) dialog.findViewById(R.id.team2);

        imgTeam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goTo = new Intent(context, ComposeYappActivity.class);
                goTo.putExtra("sy_item", team1);
                context.startActivityForResult(goTo, MainActivity.YAPPIN_THE_GAME_CONFIRMATION);
                dialog.dismiss();
            }
        });

        imgTeam2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goTo = new Intent(context, ComposeYappActivity.class);
                goTo.putExtra("sy_item", team2);
                context.startActivityForResult(goTo, MainActivity.YAPPIN_THE_GAME_CONFIRMATION);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Shows a cancelable prompt asking the user to verify their email. From it the user can resend
     * the email, switch to phone verification, confirm they have verified, or close it. A null
     * context only logs and returns, and neither callback runs.
     */
    public static void showVerifyEmailTip(final Context context, final OnConfirmCallback onVerifiedClick,
                                          final OnConfirmCallback onCancelClick) {
        if (context == null) {
            LogUtils.e("Dialogs", "Couldn't display tip dialog!");
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_verify_email, null);
        // Back press or an outside tap cancels the dialog and reports it through onCancelClick.
        builder.setView(dialogView).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onCancelClick.onConfirm();
                    }
                });

        dialogView.findViewById(R.id.x_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The X button runs the same callback as a cancel.
                onCancelClick.onConfirm();
            }
        });

        ((TextView) dialogView.findViewById(R.id.verify_text))
                .setText(Html.fromHtml(context.getString(R.string.verify_email_to_yapp_text)));


        // While a request is in flight, the button is made unclickable so repeated taps cannot
        // send duplicate resend requests.
        final RelativeLayout resendBtn = (RelativeLayout) dialogView.findViewById(R.id.resend_btn);
        resendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TextView resendTxt = (TextView) dialogView.findViewById(R.id.resend_text);
                // Kept so the label can be restored if the request fails.
                final CharSequence origText = resendTxt.getText();
                resendTxt.setText("Sending...");
                resendBtn.setClickable(false);
                RestClient.getApiService().resendVerifyEmail(UserState.getAccessToken(),
                        UserState.getUser(context).getId(), new retrofit.Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        hooray();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure that still carries status 200 is counted as sent.
                        if (RestResponseUtils.getStatusCode(error) == 200) {
                            hooray();
                        } else {
                            // On a real failure the original label comes back and the button is
                            // usable again. After a success it stays disabled, which stops further
                            // resends from this dialog.
                            resendTxt.setText(origText);
                            resendBtn.setClickable(true);
                            Toast.makeText(context, "Sorry, re-send failed. Please try again.", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    private void hooray() {
                        Toasts.makeCenter(context, "Sent!", Toast.LENGTH_SHORT).show();
                        resendTxt.setText("Email sent.");
                    }
                });
            }
        });

        dialogView.findViewById(R.id.verify_phone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SettingsSMSVerificationActivity.class);
                // REORDER_TO_FRONT brings an existing SMS verification screen forward instead of
                // stacking a new one. The dialog stays open behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            }
        });

        final AlertDialog dialog = builder.create();
        // The dialog is not shown for a finishing Activity, whose window is going away.
        if (!((Activity)context).isFinishing()) {
            dialog.show();

            // This listener is attached only when the dialog is actually shown. It dismisses the
            // dialog before reporting, so the callback runs with the dialog already closed.
            dialogView.findViewById(R.id.verified_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onVerifiedClick.onConfirm();
                }
            });
        }
    }

    /**
     * Returns an unshown dialog with a title, a message and an OK button. The null listener means
     * OK only closes it.
     */
    public static AlertDialog confirmationDialog(Context context, String title, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(body).setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * Builds the prompt shown when the user wants to skip SMS verification. The phone button just
     * closes it, leaving the user on verification. The skip button tells the callback to skip,
     * then closes it.
     */
    public static VisibilityTrackerDialog createSkipSMSVerificationDialog(final Context context,
                                                                          final SMSVerificationFragment.Callbacks callback) {
        final VisibilityTrackerDialog dialog = new VisibilityTrackerDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_skip_sms_verification, null);

        dialogView.findViewById(R.id.verify_by_phone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.skip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.skipVerification();
                dialog.dismiss();
            }
        });


        dialog.setContentView(dialogView);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        return dialog;
    }

    /**
     * A Dialog whose show() does nothing while any instance is flagged as showing. Because the
     * flag is static, dismissing any instance clears it for all of them.
     */
    public static class VisibilityTrackerDialog extends Dialog {

        public VisibilityTrackerDialog(Context context) {
            super(context);
        }

        public VisibilityTrackerDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public void show() {
            // If a tracked dialog is already up, this call is dropped silently rather than queued.
            if (!createTeamPickerShowing) {
                super.show();
                createTeamPickerShowing = true;
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
            createTeamPickerShowing = false;
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The window can also go away without dismiss, for example when the Activity is destroyed.
            createTeamPickerShowing = false;
        }
    }
}
