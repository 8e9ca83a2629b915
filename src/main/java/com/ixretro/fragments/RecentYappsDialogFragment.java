/*
 * Shows one user's recent yapps in a dialog. newInstance stores the User in the arguments and
 * onCreate reads it back. onViewCreated then fills the header from that user and requests the
 * user's recent stream with the stored access token. The answer fills the list through a
 * YappArrayAdapter, shows the empty message, or shows the connection error text on failure; both
 * callbacks return early once the fragment has no activity. Tapping the header opens the profile
 * and closes the dialog, while tapping a row opens that yapp's detail and leaves the dialog open.
 */
package com.ixretro.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretro.activities.ProfileActivity;
import com.ixretro.activities.YappDetailActivity;
import com.ixretro.adapters.YappArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.UserState;
import com.ixretro.graphics.CircleTransform;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A friend's recent yapps, opened from the recent yapps button of a check-in row. The rows' action
 * bars keep only reply and high-five.
 */
public class RecentYappsDialogFragment extends DialogFragment {
    private static final String TAG = RecentYappsDialogFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the User and onCreate reads it back.
     */
    private static final String BUNDLE_USER = "user";

    /**
     * Read in onCreate and used by onViewCreated without a null check, so the fragment must come
     * from newInstance with a non-null user.
     */
    private User mUser;

    public static RecentYappsDialogFragment newInstance(User user) {
        RecentYappsDialogFragment frag = new RecentYappsDialogFragment();
        Bundle args = new Bundle();
        // Keeping the user in the arguments rather than only in a field brings it back when the
        // system recreates the fragment.
        args.putSerializable(BUNDLE_USER, user);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mUser = (User) args.getSerializable(BUNDLE_USER);
        }
    }

    @Override
    @android.support.annotation.NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No title bar and a clear window, so only the layout's own background shows
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature must run before the dialog's content is set, which is why it
        // happens right after the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_yapps, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Header: the user, a tap opens the profile
        Picasso.with(getContext()).load(mUser.getAvatar_url()).transform(new CircleTransform())
                .into((ImageView) view.findViewById(R.id.avatar_pic));
        ((TextView) view.findViewById(R.id.name)).setText(mUser.getName());
        ((TextView) view.findViewById(R.id.username)).setText("@" + mUser.getUsername());
        view.findViewById(R.id.header_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                // User is Serializable, so the whole object travels in the extra.
                intent.putExtra("user", mUser);
                startActivity(intent);
                // Closing the dialog means leaving the profile returns to the screen underneath
                // rather than to this dialog.
                dismiss();
            }
        });

        final ListView list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Intent detailIntent = new Intent(getActivity(), YappDetailActivity.class);
                // Rows exist only after success has set the adapter, so the item at a tapped
                // position is always a Yapp from that list.
                detailIntent.putExtra("sy_activity", (Yapp) parent.getAdapter().getItem(position));
                startActivity(detailIntent);
            }
        });

        // The call runs asynchronously, and the layout's progress bar stays visible until one of
        // the two callbacks hides it.
        RestClient.getApiService().getUserRecentStream(UserState.getAccessToken(getActivity()),
                mUser.getId(), new Callback<List<Yapp>>() {
                    @Override
                    public void success(List<Yapp> yapps, Response response) {
                        // The dialog may have been closed while loading
                        if (getActivity() == null) {
                            return;
                        }
                        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        // A null result and an empty list both end in the empty message.
                        if (yapps != null && yapps.size() > 0) {
                            YappArrayAdapter adapter = new YappArrayAdapter(getActivity(), yapps);
                            adapter.setRecentYapps(true);
                            // A user's yapps span several teams
                            adapter.setIsGlobal(true);
                            list.setAdapter(adapter);
                        } else {
                            view.findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The failure is logged before the activity check, so it is recorded even
                        // after the dialog has gone.
                        LogUtils.e(TAG, "Loading recent yapps failed: " + error.getMessage());
                        if (getActivity() == null) {
                            return;
                        }
                        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        TextView emptyMessage = (TextView) view.findViewById(R.id.empty_message);
                        // The empty-message view is reused, with its text replaced by the
                        // connection error.
                        emptyMessage.setText(R.string.connection_error);
                        emptyMessage.setVisibility(View.VISIBLE);
                    }
                });
    }
}
