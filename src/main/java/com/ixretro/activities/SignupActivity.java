/*
 * Shows the signup screen, where the user chooses Twitter, Facebook or email signup, and turns the
 * underlined parts of the terms text into taps that open the terms-of-service URL in a browser.
 * The two social logins are started for a result with request codes 1 (Twitter) and 0 (Facebook),
 * and a RESULT_OK return for either hands that code to SignupHelpers.postSocialLogin and closes
 * this screen. Email signup starts CreateAccountActivity without waiting for a result. The
 * SpiceManager is started in onStart and asked to stop in onStop.
 */
package com.ixretro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.ixretro.ActivitySkin;
import com.ixretro.helpers.SignupHelpers;
import com.ixretro.requestmanager.BaseSpringAndroidRequestService;
import com.ixretro.utils.SYUtils;
import com.ixretro.v2.R;

public class SignupActivity extends Activity {

    private static final String TAG = SignupActivity.class.getSimpleName();

    protected SpiceManager spiceManager = new SpiceManager(BaseSpringAndroidRequestService.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        ActivitySkin.defaultSystemBarTint(this);
        getEmailAccounts();
        // Html.fromHtml turns underline markup in the string into UnderlineSpan objects, and each
        // underlined range becomes a link.
        CharSequence terms = Html.fromHtml(getString(R.string.signup_terms_agree));
        final SpannableStringBuilder strBuilder = new SpannableStringBuilder(terms);
        UnderlineSpan[] underlines = strBuilder.getSpans(0, strBuilder.length(), UnderlineSpan.class);
        for (UnderlineSpan span : underlines) {
            final Context activity = this;
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan myActivityLauncher = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    SYUtils.startBrowser(activity, activity.getString(R.string.url_tos));
                }
            };
            // The ClickableSpan reuses the underline's start, end and flags, and the UnderlineSpan
            // is left in place, so the link text stays underlined.
            strBuilder.setSpan(myActivityLauncher, start, end, flags);
        }
        TextView termsText = (TextView) findViewById(R.id.signup_terms);
        termsText.setText(strBuilder);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onStart(){
        super.onStart();
        try {
            // An IllegalStateException from start is ignored, so onStart still completes.
            spiceManager.start(this);
        }
        catch(IllegalStateException e){
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        try {
            spiceManager.shouldStop();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Codes 0 and 1 match the request codes used in doSocial; a cancelled result or any other
        // code leaves this screen open.
        if((requestCode == 0 || requestCode == 1) && resultCode == RESULT_OK){
            SignupHelpers.postSocialLogin(this, requestCode);
            finish();
        }
    }

    private void getEmailAccounts(){

    }

    /**
     * Picks the next screen from the clicked view's id, and ignores views with any other id.
     */
    public void doSocial(View v){
        if(v.getId() == R.id.twitter_login){
            Intent intent = new Intent(this, LoginTwitterActivity.class);
            // Both social login screens receive "social_login" set to false.
            intent.putExtra("social_login", false);
            startActivityForResult(intent, 1);
        } else if(v.getId() == R.id.fb_login){
            Intent intent = new Intent(this, LoginFacebookActivity.class);
            intent.putExtra("social_login", false);
            startActivityForResult(intent, 0);
        } else if(v.getId() == R.id.email_login){
            Intent intent = new Intent(this, CreateAccountActivity.class);
            startActivity(intent);
        }
    }

}
