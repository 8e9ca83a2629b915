/*
 * Dialog-style screen for one event, passed in the "sy_event" extra, with a switch that turns the
 * user's in-game notifications for that event on or off. The switch starts from the locally cached
 * EventListen for the event. A change disables the switch and sends listenToEvent to the API. On
 * success the cached entry is updated or added; on failure the switch goes back to its old state
 * and a toast is shown. EventListens.refresh starts only after the listener is attached.
 */
package com.ixretro.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ixretro.api.RestClient;
import com.ixretro.api.models.Event;
import com.ixretro.api.models.EventListen;
import com.ixretro.core.EventListens;
import com.ixretro.core.SYState;
import com.ixretro.core.UserState;
import com.ixretro.v2.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InGameNotificationActivity extends BaseEventDialogActivity {

    /**
     * Set once in onCreate and returned by getEvent; it is non-null once onCreate passes its
     * check, because the activity finishes otherwise.
     */
    private Event mEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEvent = (Event) getIntent().getSerializableExtra("sy_event");
        if (mEvent == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_in_game_notification);

        final SwitchCompat swish = (SwitchCompat)findViewById(R.id.switch_notifications);
        EventListen eventListen = EventListens.get(mEvent.getId());
        // With no cached entry the user counts as opted out, so the switch starts off.
        swish.setChecked(eventListen != null && eventListen.isOpt_in());

        swish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                EventListen eventListen = EventListens.get(mEvent.getId());
                // A request is sent only when there is no cached entry or the new state differs
                // from it, so a change that already matches the cache sends nothing.
                if (eventListen == null || eventListen.isOpt_in() != isChecked) {
                    final CompoundButton buttonViewFinal = buttonView;
                    // The listener keeps a reference to itself so the failure callback can
                    // reattach it after resetting the switch.
                    final CompoundButton.OnCheckedChangeListener listener = this;
                    // The switch stays disabled until the request answers, because both callbacks
                    // re-enable it; this stops further toggles while the request is in flight.
                    buttonViewFinal.setEnabled(false);
                    SYState.trackEvent(InGameNotificationActivity.this, "InGameNotifications",
                            isChecked ? "Enabled" : "Disabled", mEvent.getId());
                    RestClient.getApiService().listenToEvent(UserState.getAccessToken(InGameNotificationActivity.this),
                            mEvent.getId(), isChecked, new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            buttonViewFinal.setEnabled(true);
                            EventListen eventListen = EventListens.get(mEvent.getId());
                            if (eventListen != null) {
                                eventListen.setOpt_in(isChecked);
                            } else {
                                // With no cached entry, a new one is built for this event and user
                                // and added, so the next toggle compares against the state the
                                // server accepted.
                                EventListens.add(new EventListen().setEvent(mEvent)
                                        .setEvent_id(mEvent.getId())
                                        .setUser_id(UserState.getUserId(InGameNotificationActivity.this))
                                        .setOpt_in(isChecked));
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            buttonViewFinal.setEnabled(true);
                            // Puts the switch back to its old state on failure. The listener is
                            // detached meanwhile, so this triggers no second request.
                            buttonViewFinal.setOnCheckedChangeListener(null);
                            buttonViewFinal.setChecked(!isChecked);
                            buttonViewFinal.setOnCheckedChangeListener(listener);
                            Toast.makeText(InGameNotificationActivity.this, R.string.event_listen_toast_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        EventListens.refresh(this);
    }

    @NonNull
    @Override
    protected Event getEvent() {
        // Returns the event read in onCreate; the @NonNull contract holds because onCreate
        // finishes when the extra is missing.
        return mEvent;
    }
}
