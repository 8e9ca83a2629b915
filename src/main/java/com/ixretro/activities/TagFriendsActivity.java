/*
 * The base class owns the selectable follower list, and this screen supplies its layout, help
 * dialog and result. It keeps the menu so the Done item reads "done" while anyone is selected and
 * "close" otherwise. Every way of leaving the screen runs through finish, which returns the
 * selected user IDs under "user_ids" with RESULT_OK.
 */
package com.ixretro.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;

import com.ixretro.api.models.User;
import com.ixretro.v2.R;

import java.util.List;

public class TagFriendsActivity extends BaseChooseReciprocalFollowersActivity {

    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_friends);
        setTitle(R.string.tag_friends);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflating so onSelectedUsersChanged can relabel the item later. The call
        // after inflation syncs the label with any selection made before the menu existed.
        mMenu = menu;

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.tag_friends_activity, menu);
        onSelectedUsersChanged(mSelectedUsers);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.tag_help_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            case R.id.menu_done:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onSelectedUsersChanged(@NonNull List<User> selectedUsers) {
        // mMenu stays null until onCreateOptionsMenu runs, so earlier selection changes skip
        // relabelling and rely on the sync call made there.
        if (mMenu != null) {
            if (selectedUsers.size() > 0) {
                mMenu.findItem(R.id.menu_done).setTitle(R.string.done);
            } else {
                mMenu.findItem(R.id.menu_done).setTitle(R.string.close);
            }
        }
    }


    /**
     * Back presses and the Done item both end here, so the result is always RESULT_OK. An empty
     * selection yields an empty array, never null. With two users selected, the array holds their
     * two IDs in selection order.
     */
    @Override
    public void finish() {
        String[] userIds = new String[mSelectedUsers.size()];
        for (int i = 0; i < mSelectedUsers.size(); i++) {
            userIds[i] = mSelectedUsers.get(i).getId();
        }

        Intent intent = new Intent();
        intent.putExtra("user_ids", userIds);
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
