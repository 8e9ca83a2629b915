/*
 * Checks a phone number by SMS in two stages that share one text field: first the number, then the
 * code texted to it. onCreate reads a list of country dial codes from a raw JSON resource and
 * picks the device locale's country. onCreateView pre-fills the number from the SIM when the
 * phone-state permission is granted. The host calls canSubmit and submit. The first submit checks
 * the number, asks for confirmation and sends it to the server; a 200 reply switches the field to
 * code entry. A later submit sends the code, and on 200 the fragment tells the host through
 * Callbacks. The host activity must implement Callbacks, since it is cast to that type without a
 * check.
 */
package com.ixretro.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixretro.activities.SettingsSMSVerificationActivity;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.CountryDialCode;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.ui.Dialogs;
import com.ixretro.utils.RestResponseUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The host activity is cast to Callbacks in the skip, help and verify paths, so it must implement
 * that interface.
 */
@SuppressWarnings("ConstantConditions,FieldCanBeLocal")
public class SMSVerificationFragment extends Fragment {

    private static final String ARG_IS_ONBOARDING = "isOnboarding";
    /**
     * Filled in onCreate from the raw JSON; it stays null if parsing fails.
     */
    private CountryDialCode[] countries;
    /**
     * These defaults (US, dial code 1) stay when no country in the list matches the device locale.
     */
    private String mLocale = "US"; // ISO two letter country code
    private int mCountryCode = 1;

    private EditText txtPhoneNumber;
    /**
     * Decides what submit does with the text: send it as a phone number (false) or as a
     * verification code (true).
     */
    private boolean isVerificationStage = false;
    /**
     * Set only after the server accepts the code; a later submit then returns true at once.
     */
    private boolean isVerified = false;
    private TextView btnSkip;
    private View btnCountrySel;
    private ImageView imgFlag;
    private TextView txtCountryName;
    private TextView txtCountryCode;
    private TextView txtPrompt;
    private boolean mIsOnboarding;

    /**
     * Null until a country is chosen, and the country button shows the ISO code as text while it
     * is null.
     */
    private String mCountryFlagUrl;
    /**
     * First holds the raw field text, then after a valid submit the E.164 digits without the plus
     * sign; setPhoneNumber sends this value.
     */
    private String mPhoneNumber;
    private String mFormattedIntlPhoneNumber;
    /**
     * National format of the last valid number; it is shown in the code prompt and put back in the
     * field when the user goes back to edit the number.
     */
    private String mFormattedPhoneNumber;

    public SMSVerificationFragment() {
        // Required empty public constructor
    }

    /**
     * The flag is kept in the arguments bundle so it is still there when the system re-creates the
     * fragment.
     */
    public static SMSVerificationFragment newInstance(boolean isOnboarding) {
        SMSVerificationFragment fragment = new SMSVerificationFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment acts as if it were not onboarding.
        if (getArguments() != null) {
            mIsOnboarding = getArguments().getBoolean(ARG_IS_ONBOARDING);
        }
        // Reads the whole resource into a String in 1024-character chunks before parsing. A read
        // error is printed, and whatever was read so far is then parsed.
        InputStream is = getResources().openRawResource(R.raw.country_dial_codes);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed in finally, so the stream is released even when reading fails.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String countriesJson = writer.toString();
        try {
            // TODO: Put this in a static class
            countries = SYState.mapper.readValue(countriesJson, CountryDialCode[].class);
            // getCountry gives a two-letter code such as "GB". The first entry with that ISO code
            // becomes the selection, so a UK device starts with GB and its dial code.
            String locale = Locale.getDefault().getCountry();
            for (CountryDialCode c : countries) {
                if (c.iso_code_twodigit.equals(locale)) {
                    setSelectedCountry(c);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sms_verification, container, false);
        txtPhoneNumber = (EditText) v.findViewById(R.id.phone_number);
        txtCountryName = (TextView) v.findViewById(R.id.country_name);
        txtCountryCode = (TextView) v.findViewById(R.id.country_code);
        txtPrompt = (TextView) v.findViewById(R.id.sms_verify_prompt);
        imgFlag = (ImageView) v.findViewById(R.id.country_flag);
        btnCountrySel = v.findViewById(R.id.country_select_btn);
        btnSkip = (TextView) v.findViewById(R.id.skip_btn);
        btnCountrySel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCountry();
            }
        });
        // Must come after the views are found, because it writes the selection made in onCreate
        // into them.
        updateCountryButton();
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String num = "";
        String deviceNumber = null;
        // The SIM number is read only when READ_PHONE_STATE is already granted. Otherwise the
        // field starts empty, and no permission request is made here.
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            deviceNumber = tMgr.getLine1Number();
        }
        if (!TextUtils.isEmpty(deviceNumber)) {
            // Parsed with the selected country as the default region; numbers that cannot be
            // parsed leave the field empty.
            Phonenumber.PhoneNumber parsedNumber = getPhoneNumber(deviceNumber);
            if (parsedNumber != null) {
                num = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            }
        }
        txtPhoneNumber.setText(num);
        // Only in the settings screen is the options menu rebuilt on each keystroke, so the host
        // can refresh its menu as the text changes.
        if (getActivity() instanceof SettingsSMSVerificationActivity) {
            txtPhoneNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count,
                        int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before,
                        int count) {
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
        setSkipButtonState();
        return v;
    }

    /**
     * Changes only the three fields; the button does not change until updateCountryButton runs.
     */
    private void setSelectedCountry(CountryDialCode c) {
        mLocale = c.iso_code_twodigit;
        mCountryCode = c.country_dialing_code;
        mCountryFlagUrl = c.flag_icon_url;
    }

    private void updateCountryButton() {
        // With no flag URL, the ISO code is shown as text; otherwise the name is hidden and
        // Picasso loads the flag into imgFlag.
        if (mCountryFlagUrl == null) {
            txtCountryName.setVisibility(View.VISIBLE);
            txtCountryName.setText(mLocale);
        } else {
            txtCountryName.setVisibility(View.GONE);
            Picasso.with(getActivity()).load(mCountryFlagUrl).into(imgFlag);
        }
        // Shows the dial code with a plus sign, e.g. 44 becomes "+44".
        txtCountryCode.setText("+" + String.valueOf(mCountryCode));
    }

    /**
     * Only onboarding shows Skip, which opens a confirm dialog that reports back to the host as
     * Callbacks.
     */
    private void setSkipButtonState() {
        if (!mIsOnboarding) {
            btnSkip.setVisibility(View.GONE);
        } else {
            btnSkip.setVisibility(View.VISIBLE);
            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialogs.createSkipSMSVerificationDialog(getActivity(),
                            (Callbacks) getActivity()).show();
                }
            });
        }
    }

    /**
     * The names are built in the same order as countries, so the chosen index "which" picks the
     * matching entry directly.
     */
    private void selectCountry() {
        String[] countryVals = new String[countries.length];
        int i = 0;
        for (CountryDialCode c : countries) {
            countryVals[i] = c.country;
            i++;
        }
        SYUIUtils.newChooserDialog(getActivity(), "Select a Country", countryVals,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        setSelectedCountry(countries[which]);
                        updateCountryButton();
                    }
                }).
                show();
    }

    /**
     * Stores the raw field text in mPhoneNumber before parsing it.
     */
    @Nullable
    private Phonenumber.PhoneNumber getPhoneNumber() {
        mPhoneNumber = txtPhoneNumber.getText().toString();
        return getPhoneNumber(mPhoneNumber);
    }

    public String getFormattedPhoneNumber() {
        return mFormattedPhoneNumber;
    }

    /**
     * Parses with the selected country as the default region, so a local number such as "(555)
     * 123-4567" with region US gets dial code 1. A number that begins with "+" carries its own
     * dial code. Text the parser rejects gives null.
     */
    @Nullable
    private Phonenumber.PhoneNumber getPhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = null;
        try {
            number = phoneUtil.parse(phoneNumber, mLocale);
        } catch (NumberParseException e) {
            return number;
        }
        return number;
    }

    /**
     * Reuses the same field for the code and clears the number out of it. Skip becomes Help, which
     * offers two choices: going back to number entry, or asking the host to skip verification.
     */
    private void switchToVerificationInput() {
        isVerificationStage = true;
        txtPrompt.setText("We texted a code to " + mFormattedPhoneNumber);
        btnCountrySel.setVisibility(View.GONE);
        txtPhoneNumber.setHint("Enter Verification Code");
        txtPhoneNumber.setText("");
        btnSkip.setVisibility(View.VISIBLE);
        btnSkip.setText("Help");
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYUIUtils.newChooserDialog(getActivity(), "Help",
                        new String[]{"Edit Number", "Verify Later with Email"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case 0:
                                        switchToNumberInput();
                                        break;
                                    case 1:
                                        ((Callbacks) getActivity()).skipVerification();
                                        break;
                                }
                            }
                        }).show();
            }
        });
    }

    /**
     * Returns to number entry and puts the last valid number, in national format, back in the
     * field.
     */
    private void switchToNumberInput() {
        isVerificationStage = false;
        txtPrompt.setText(R.string.sms_verify_enter_number);
        btnCountrySel.setVisibility(View.VISIBLE);
        txtPhoneNumber.setHint(R.string.hint_phone_number);
        txtPhoneNumber.setText(mFormattedPhoneNumber);
        setSkipButtonState();
    }

    /**
     * True for any non-empty text in either stage; no length or format is checked here.
     */
    public boolean canSubmit() {
        return txtPhoneNumber.getText().length() > 0;
    }

    /**
     * Returns true only once the code has been accepted. Every other call starts dialog or network
     * work and returns false; the result comes later through completeVerification.
     */
    public boolean submit() {
        if (isVerificationStage) {
            if (isVerified) {
                return true;
            }
            submitVerificationCode();
        } else {
            submitNumber();
        }
        return false;
    }

    private void showInvalidNumberDialog(boolean isCode) {
        SYUIUtils.newMessageDialog(getActivity(), "Invalid " + (isCode ? "Code" : "Number"),
                "The " + (isCode ? "code" : "number") + " you entered appears to be invalid.",
                getString(android.R.string.ok), 0).show();
    }

    /**
     * The number must both parse and pass isValidNumber before anything is sent. The three formats
     * are stored before the dialog opens, so setPhoneNumber and the later prompt can use them. OK
     * sends the number; "Edit Number" has no listener and only closes the dialog.
     */
    private void submitNumber() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumber();
        if (phoneNumber != null && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
            mFormattedPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            mFormattedIntlPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // setPhoneNumber sends the parsed number as its dial code and digits, e.g. 15551234567.
            mPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
            SYUIUtils.newCustomYesNoDialog(getActivity(), "Phone number confirmation",
                    "Is this your number?\n\n" + mFormattedIntlPhoneNumber
                            + "\n\nWe're sending you a text message with an activation code.", 0,
                    getString(android.R.string.ok), "Edit Number", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setPhoneNumber();
                        }
                    },
                    null).show();
        } else {
            // A number that fails to parse or is not valid gets the "Invalid Number" message.
            showInvalidNumberDialog(false);
        }
    }

    /**
     * Shows a loading dialog, then sends mPhoneNumber and the selected ISO country code with the
     * user's access token. Success and failure both go to one handler, keyed by status code.
     */
    private void setPhoneNumber() {
        final Dialog dialog = SYUIUtils.newLoadingDialog(getActivity(), "Sending text...");
        dialog.show();
        RestClient.getApiService().setUserPhoneNumber(UserState.getAccessToken(getActivity()),
                mPhoneNumber, mLocale,
                new Callback<Void>() {

                    // Code entry follows only once the server has taken the number. A reply that
                    // comes after the fragment left its screen has nothing left to update.
                    private void handleResponse(int statusCode) {
                        if (getActivity() == null) return;
                        dialog.dismiss();
                        if (statusCode == 200) {
                            switchToVerificationInput();
                        } else {
                            Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void success(Void aVoid, Response response) {
                        handleResponse(response.getStatus());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        handleResponse(RestResponseUtils.getStatusCode(error));
                    }
                });
    }

    /**
     * Sends whatever is in the field as the code. A 200 reply marks the fragment verified and
     * calls completeVerification. A 400 reply shows the invalid-code message. Any other status
     * only closes the loading dialog.
     */
    private void submitVerificationCode() {
        final Dialog dialog = SYUIUtils.newLoadingDialog(getActivity(), "Verifying...");
        dialog.show();
        String verificationCode = txtPhoneNumber.getText().toString();
        RestClient.getApiService().verifyPhoneNumber(UserState.getAccessToken(getActivity()),
                verificationCode,
                new Callback<Void>() {
                    private void handleResponse(int statusCode) {
                        // A reply that comes after the fragment left its screen (it turned) has
                        // no screen to update.
                        if (getActivity() == null) return;
                        dialog.dismiss();
                        if (statusCode == 200) {
                            isVerified = true;
                            ((Callbacks) getActivity()).completeVerification();
                        } else if (statusCode == 400) {
                            showInvalidNumberDialog(true);
                        }
                    }

                    @Override
                    public void success(Void aVoid, Response response) {
                        handleResponse(response.getStatus());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        handleResponse(RestResponseUtils.getStatusCode(error));
                    }
                });
    }
    /**
     * Implemented by the host activity: completeVerification runs after the server accepts the
     * code, and skipVerification runs from the Help chooser's second choice.
     */
    public interface Callbacks {
        void completeVerification();

        void skipVerification();
    }

}
