/*
 * Binds a list of Topic filter entries to list rows. Up items use a parent-row layout showing only
 * the name, and other topics use a filter row with a game count and backgrounds that alternate by
 * position. getView reuses a recycled row only when its holder is the right kind, telling them
 * apart by whether txtGameCount was set. replaceAll swaps the list for a copy, and searchByName
 * hands the search to SYDataUtils.
 */
package com.ixretro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretro.api.models.Topic;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYDataUtils;
import com.ixretro.v2.R;

import java.util.ArrayList;
import java.util.List;

public class EventFilterArrayAdapter extends BaseAdapter {

    private List<Topic> arrayList;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Set to true by the stack constructor when itemStack holds fewer than two lists.
     */
    private boolean isRootLevel = false;

    public EventFilterArrayAdapter(Context context, List<Topic> results) {
        arrayList = results;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public EventFilterArrayAdapter(Context context, List<Topic> results, List<List<Topic>> itemStack) {
        arrayList = results;
        // With a null context the inflater stays null, and any row inflation in getView would then
        // fail.
        if(context != null) {
            mInflater = LayoutInflater.from(context);
        }
        if(itemStack.size() < 2) {
            isRootLevel = true;
        }
        this.context = context;
    }

    public void replaceAll(List<Topic> topics) {
        // Copies the given topics into a new list, so later changes to the argument do not show
        // here; it does not notify the widget.
        arrayList = new ArrayList<>(topics);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Topic current = null;

        // Positions past the end leave current null, and convertView is returned as passed.
        if(position < arrayList.size()) {
            current = arrayList.get(position);
        }

        if(current != null) {
            if(current.isUpItem()) {

                final ViewHolder holder;

                // Parent rows never set txtGameCount, so a null count view marks a recycled view
                // as a parent row that can be reused here.
                if(convertView != null && ((ViewHolder) convertView.getTag()).txtGameCount == null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.event_filter_parent_row, null);
                    holder = new ViewHolder();
                    holder.txtFilterName = ((TextView) convertView.findViewById(R.id.parent_name));
                    convertView.setTag(holder);
                }
                holder.txtFilterName.setText(current.getName());
            } else {

                ViewHolder holder;

                // Only recycled filter rows have a non-null txtGameCount; anything else is
                // replaced with a freshly inflated event_filter_row.
                if(convertView != null && ((ViewHolder) convertView.getTag()).txtGameCount != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.event_filter_row, null);
                    holder = new ViewHolder();
                    holder.rowBg = (RelativeLayout) convertView.findViewById(R.id.filter_row_bg);
                    holder.txtFilterName = (TextView) convertView.findViewById(R.id.filter_name);
                    holder.txtGameCount = (TextView) convertView.findViewById(R.id.game_count);
                    holder.txtGameCountText = (TextView) convertView.findViewById(R.id.game_count_text);
                    convertView.setTag(holder);
                }

                // Even positions get the main selector and odd positions the alternate one,
                // striping the rows.
                if(position % 2 == 0) {
                    convertView.setBackgroundResource(R.drawable.rs_scoreboard_filter_selector);
                } else {
                    convertView.setBackgroundResource(R.drawable.rs_scoreboard_filter_selector_alt);
                }

                int games = current.getGames();
                LogUtils.i("EFAA", current.getName() + " filter result count is " + games);
                if (current.isFilter() || current.getName().equals("FAVORITES")) {
                } else {
                }

                holder.txtFilterName.setText(current.getName());
                if(holder.txtGameCount != null) {
                    holder.txtGameCount.setText(games + "");
                    // A count of exactly 1 uses the singular string; any other count, 0 included,
                    // uses the plural.
                    holder.txtGameCountText.setText(games == 1 ? R.string.game_cap: R.string.games_cap);
                }
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return arrayList != null ? arrayList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null for a null list or an index at or past the size.
        return (arrayList != null && arrayList.size() > i) ? arrayList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public List<Topic> searchByName(String searchText) {
        // Searches the current list by name through SYDataUtils with the flag set to false.
        return SYDataUtils.searchTopicByName(arrayList, searchText, false);
    }

    static class ViewHolder {
        TextView txtFilterName;
        TextView txtGameCount;
        RelativeLayout rowBg;
        TextView txtGameCountText;
    }
}
