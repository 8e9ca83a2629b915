/*
 * Hosts an SMSVerificationFragment from the layout and forwards the menu's Next action to it. Next
 * is enabled from the fragment's canSubmit each time the menu is prepared. The fragment ends the
 * flow through its Callbacks. completeVerification returns RESULT_VERIFIED with the formatted
 * number under verified_phone_number. skipVerification finishes without setting a result, so the
 * caller gets RESULT_CANCELED.
 */
package com.ixretro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ixretro.ActivitySkin;
import com.ixretro.fragments.SMSVerificationFragment;
import com.ixretro.v2.R;

public class SettingsSMSVerificationActivity extends AppCompatActivity implements SMSVerificationFragment.Callbacks {

    /**
     * RESULT_FIRST_USER keeps this code apart from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_VERIFIED = RESULT_FIRST_USER;

    private SMSVerificationFragment smsVerifyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_smsverification);
        ActivitySkin.defaultSystemBarTint(this);

        // Assigned from the layout in onCreate, before the menu callbacks that dereference it can
        // run.
        smsVerifyFragment = (SMSVerificationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.settings_sms_menu, menu);
        final ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_next).setEnabled(smsVerifyFragment.canSubmit());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_next:
                smsVerifyFragment.submit();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void completeVerification() {
        Intent data = new Intent();
        data.putExtra("verified_phone_number", smsVerifyFragment.getFormattedPhoneNumber());
        setResult(RESULT_VERIFIED, data);
        finish();
    }

    @Override
    public void skipVerification() {
        finish();
    }
}
