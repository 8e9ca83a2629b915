/*
 * Lets the user opt in to reading the device's phone contacts, then loads them and matches them
 * against the service. Tapping the button, or opening the screen outside onboarding with the
 * permission already granted, calls loadContacts, which either asks for the permission or starts
 * LoadContactsTask. The task reads phone and email rows off the main thread and merges them into
 * one Contact per contact id. On the main thread it then sends every non-empty email and phone in
 * a single match request. Both the local contacts and the matched users go to onContactsLoaded.
 */
package com.ixretro.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.MatchContactsRequest;
import com.ixretro.api.models.MatchedContactUser;
import com.ixretro.api.models.User;
import com.ixretro.core.UserState;
import com.ixretro.models.Contact;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvitePhoneContactsFragment extends BaseInviteContactsFragment {
    private static final String TAG = InvitePhoneContactsFragment.class.getSimpleName();
    private static final String BUNDLE_IS_ONBOARDING = "is_onboarding";
    private static final int REQUEST_CODE_PERMISSION = 150;
    /**
     * Read from the arguments in onCreate. When true, contacts load only after the button is
     * tapped, and the same value is reported through isOnboarding.
     */
    private boolean mIsOnboarding;

    private Button mInviteContactsBtn;
    private ProgressBar mProgressBar;

    /**
     * The flag travels in the arguments Bundle rather than a constructor, so the framework can
     * restore it when it recreates the fragment.
     */
    public static InvitePhoneContactsFragment newInstance(boolean isOnboarding) {
        final InvitePhoneContactsFragment f = new InvitePhoneContactsFragment();

        final Bundle args = new Bundle();
        args.putBoolean(BUNDLE_IS_ONBOARDING, isOnboarding);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsOnboarding = getArguments().getBoolean(BUNDLE_IS_ONBOARDING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_invite_phone_contacts, container, false);
        mInviteContactsBtn = (Button) view.findViewById(R.id.invite_contacts_btn);
        // Tapping the button runs the same permission check and load as the automatic path.
        mInviteContactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContacts();
            }
        });

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Automatically check for contacts only when not on onboarding.
        if (!mIsOnboarding &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    /**
     * Cross-fades between the progress bar and the list: showing the list fades the progress bar
     * out, and hiding it does the reverse.
     */
    @Override
    public void setListShown(boolean show) {
        ListView lv = getListView();
        Animation inAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation outAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        if (show) {
            mProgressBar.startAnimation(outAnim);
            mProgressBar.setVisibility(View.GONE);
            lv.startAnimation(inAnim);
            lv.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.startAnimation(inAnim);
            mProgressBar.setVisibility(View.VISIBLE);
            lv.startAnimation(outAnim);
            lv.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for every load. The button is hidden and the progress bar shown only once the
     * permission is held. Without it, the user is asked, and the answer comes back through
     * onRequestPermissionsResult, which calls this method again.
     */
    private void loadContacts() {
        // Check for permission before doing anything.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            mInviteContactsBtn.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * Only one permission is requested, so only the first result is read. If the user denies it,
     * nothing happens and the invite button stays visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    /**
     * Queries the contacts Data table in the background and groups its rows into Contact objects.
     * onPostExecute then builds the match request on the main thread.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, List<Contact>> {
        // Taken on the main thread when the task is created, while the fragment is attached.
        private final ContentResolver mContentResolver =
                getActivity().getApplicationContext().getContentResolver();

        @Override
        protected List<Contact> doInBackground(Void... params) {
            final String[] projection = new String[] {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.PHOTO_THUMBNAIL_URI
            };
            final String[] selectionArgs = new String[] {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            };
            // The two placeholders are bound to the phone and email MIME types in selectionArgs.
            // Rows whose value is an empty string are left out.
            final String selection = ContactsContract.Data.MIMETYPE + " IN (?, ?) AND " +
                    ContactsContract.Data.DATA1 + " != ''";

            final String sort = "CASE WHEN " + ContactsContract.Data.DISPLAY_NAME_PRIMARY +
                    " NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
                    ContactsContract.Data.DISPLAY_NAME_PRIMARY + ", " +
                    ContactsContract.Data.DATA1 + " COLLATE NOCASE";

            Cursor cursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                    projection, selection, selectionArgs, sort);

            // Populate the contacts list. A contact spans more than 1 row (phone, email), so contacts are
            // tracked by their id and updated in place.
            List<Contact> contacts = new ArrayList<>();
            SparseArray<Contact> contactById = new SparseArray<>();
            // The sort places all rows of one contact together by name, but lookup by id does not
            // depend on that. A repeated id simply finds the Contact already created.
            while(cursor.moveToNext()) {
                final int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                Contact contact = contactById.get(contactId);
                // Only the first row seen for an id sets the name and the thumbnail avatar. An
                // empty or null thumbnail URI leaves the avatar unset.
                if (contact == null) {
                    // A new contact.
                    contact = new Contact(2, String.valueOf(contactId))
                            .setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY)));

                    final String imgUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI));
                    if (!TextUtils.isEmpty(imgUri)) {
                        contact.setAvatarUri(Uri.parse(imgUri));
                    }

                    contacts.add(contact);
                    contactById.append(contactId, contact);
                }

                // Every email or phone row of the contact is passed to the matching setter, so a
                // contact with several numbers gets setPhoneNumber called once per number, in sort
                // order.
                final String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                final String data = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.setEmailAddress(data);
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.setPhoneNumber(data);
                }
            }
            cursor.close();
            // The list keeps the order in which each contact was first seen, which follows the
            // query's sort.
            return contacts;
        }

        /**
         * Runs on the main thread, so getActivity() and UserState can be used here. Contacts with
         * no email or phone add nothing to the request but stay in the list handed on.
         */
        @Override
        protected void onPostExecute(final List<Contact> contacts) {
            // Determine the emails and phone numbers.
            List<String> emails = new ArrayList<>();
            List<String> phones = new ArrayList<>();
            for(Contact c : contacts) {
                if (!TextUtils.isEmpty(c.getEmailAddress())) {
                    emails.add(c.getEmailAddress());
                }
                if (!TextUtils.isEmpty(c.getPhoneNumber())) {
                    phones.add(c.getPhoneNumber());
                }
            }
            // Filling a presized array with toArray yields String[] rather than Object[], which
            // the request setters take.
            String emailsArr[] = new String[emails.size()];
            emailsArr = emails.toArray(emailsArr);

            String phoneArr[] = new String[phones.size()];
            phoneArr = phones.toArray(phoneArr);

            // With no stored user, the request is sent with a null user id.
            String userId = null;
            final User user = UserState.getUser(getActivity());
            if (user != null) {
                userId = user.getId();
            }
            MatchContactsRequest req = new MatchContactsRequest()
                    .setUser_id(userId)
                    .setUser_locale(Locale.getDefault())
                    .setEmail_addresses_to_match(emailsArr)
                    .setPhone_numbers_to_match(phoneArr);

            // A failed request calls success with null matches. onContactsLoaded still receives
            // the local contacts, and no matched users.
            RestClient.getApiService().getContactsOnSY(UserState.getAccessToken(), req, new Callback<List<MatchedContactUser>>() {
                @Override
                public void success(List<MatchedContactUser> matchedUsers, Response response) {
                    onContactsLoaded(contacts, matchedUsers);
                }

                @Override
                public void failure(RetrofitError error) {
                    success(null, null);
                }
            });
        }

    }

    @Override
    protected boolean isOnboarding() {
        return mIsOnboarding;
    }

    @Override
    protected boolean isFacebook() {
        return false;
    }

    /**
     * A plurals resource id, so the header text can agree in number with the count shown.
     */
    @Override
    protected int getHeaderText() {
        return R.plurals.contacts;
    }
}
