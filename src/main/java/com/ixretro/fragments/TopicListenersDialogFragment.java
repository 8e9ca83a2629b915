/*
 * Shows a topic's image and how many friends listen to it, then fetches the actual listener list
 * and shows it. newInstance packs the count and topic into the arguments, onCreate unpacks them
 * into fields, and onViewCreated uses those fields to fill the header and start the request. The
 * request's callback shares the inflated view with the rest of the class: it hides the progress
 * bar, fills the list, and rewrites the subheader with the real count. onViewCreated dereferences
 * mTopic, so the fragment must be created through newInstance.
 */
package com.ixretro.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretro.adapters.SYUserArrayAdapter;
import com.ixretro.api.RestClient;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.User;
import com.ixretro.core.UserState;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The friends who have notifications on for the composer's topic (the composer's bell).
 */
public class TopicListenersDialogFragment extends DialogFragment {
    /**
     * Tag for the failure log line.
     */
    private static final String TAG = TopicListenersDialogFragment.class.getSimpleName();

    /**
     * Argument keys are written in newInstance and read back in onCreate, so both sides must use
     * the same constants.
     */
    private static final String BUNDLE_LISTENER_COUNT = "listener_count";
    private static final String BUNDLE_TOPIC = "topic";

    /**
     * Read from the arguments, which the framework keeps, so these values come back when the
     * fragment is recreated.
     */
    private int mListenerCount;
    private Team mTopic;

    /**
     * listenerCount is shown until the list arrives.
     */
    public static TopicListenersDialogFragment newInstance(int listenerCount, Team topic) {
        TopicListenersDialogFragment frag = new TopicListenersDialogFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_LISTENER_COUNT, listenerCount);
        // putSerializable requires Team to be Serializable.
        args.putSerializable(BUNDLE_TOPIC, topic);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the count stays 0 and mTopic stays null.
        Bundle args = getArguments();
        if (args != null) {
            mListenerCount = args.getInt(BUNDLE_LISTENER_COUNT);
            mTopic = (Team) args.getSerializable(BUNDLE_TOPIC);
        }
    }

    @Override
    @android.support.annotation.NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No title bar and a clear window, so only the layout's own background shows
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topic_listeners, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The image and the passed count are set before the request, so the dialog has content
        // while the list loads.
        Picasso.with(getContext()).load(mTopic.getImage_url(Team.IMAGE_SIZE_300)).into(
                (ImageView) view.findViewById(R.id.team_logo));
        setSubheader(view, mListenerCount);

        // Retrofit delivers this callback on the main thread. It captures the view from this call,
        // so it works directly on this layout.
        RestClient.getApiService().getTopicListeners(UserState.getAccessToken(getActivity()),
                mTopic.getId(), new Callback<List<User>>() {
                    @Override
                    public void success(List<User> users, Response response) {
                        // The dialog may have been closed while loading
                        if (getActivity() == null) {
                            return;
                        }
                        // The progress bar is hidden on both paths, success and failure.
                        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        // A null list keeps the initial count and leaves the list empty.
                        if (users != null) {
                            SYUserArrayAdapter adapter = new SYUserArrayAdapter(getActivity(), users);
                            adapter.setButtonType(SYUserArrayAdapter.NO_BUTTONS);
                            ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
                            // The subheader then shows the real size. For example, created with 5
                            // and answered with 3 users, it changes from 5 to 3.
                            setSubheader(view, users.size());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the list stays empty and the subheader keeps the passed
                        // count.
                        LogUtils.e(TAG, "Loading topic listeners failed: " + error.getMessage());
                        if (getActivity() != null) {
                            view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * getQuantityString uses the count twice: once to choose the plural form, such as "one" for 1,
     * and once as the format argument. Html.fromHtml then renders any markup in the resource.
     */
    private void setSubheader(View view, int listenerCount) {
        ((TextView) view.findViewById(R.id.subheader)).setText(Html.fromHtml(
                getResources().getQuantityString(R.plurals.friends_have_notifications_on,
                        listenerCount, listenerCount)));
    }
}
