/*
 * Backs a spinner of Topic items. In the dropdown, row 0 is hidden as a zero-height view, and
 * every other row shows the topic name with a singular or plural game count. The closed spinner
 * view is a fresh simple_spinner_item with no text set. The adapter reads and changes the same
 * list that was passed to its constructor.
 */
package com.ixretro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixretro.api.models.Topic;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;

import java.util.List;

public class FilterMenuAdapter extends ArrayAdapter {

    /**
     * This is the same list object given to the constructor, so clear and remove change the
     * caller's list.
     */
    private List<Topic> items;
    private LayoutInflater mInflater;
    private Context context;

    public FilterMenuAdapter(Context context, int resource, List<Topic> objects) {
        super(context, resource, objects);

        this.setDropDownViewResource(resource);
        this.context = context;

        items = objects;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Position 0 never shows in the dropdown. It gets a new, untagged, zero-height GONE
        // TextView on every call.
        if (position == 0) {

            convertView = new TextView(this.context);
            ((TextView) convertView).setHeight(0);
            convertView.setVisibility( View.GONE );

        } else {

            Topic topic = items.get(position);

            if (topic != null) {

                FilterItemHolder holder = null;
                // A recycled view is reused only if its tag holds a holder with a name view. The
                // untagged placeholder from position 0 therefore always leads to a new inflation.
                if (convertView != null && convertView.getTag() != null && ((FilterItemHolder)convertView.getTag()).topicName != null) {
                    holder = (FilterItemHolder) convertView.getTag();
                } else {
                    convertView = mInflater.inflate(R.layout.row_view_sub_filter, null);
                    holder = new FilterItemHolder();
                    holder.topicName = (TextView) convertView.findViewById(R.id.sub_filter_name);
                    holder.topicCounts = (TextView) convertView.findViewById(R.id.sub_filter_count);
                    convertView.setTag(holder);
                }

                if (holder != null) {
                    if (holder.topicName != null) {
                        holder.topicName.setText(topic.getName());
                    }
                    if (holder.topicCounts != null) {
                        // A count of 1 gives "1 " plus the game string. Counts of 0 or 2 use the
                        // games string.
                        holder.topicCounts.setText(topic.getGames() + " " + context.getString(topic.getGames() == 1 ? R.string.game : R.string.games));
                    }
                }
            } else {
                LogUtils.e("FMA", "topic was null!");
            }
        }

        // The parent's vertical scrollbar is turned off each time a dropdown row is built.
        parent.setVerticalScrollBarEnabled(false);

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list reports zero items.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Ignores the position and the recycled view, and returns a new blank spinner item on
        // every call.
        return mInflater.inflate(android.R.layout.simple_spinner_item, null);
    }

    @Override
    public void clear() {
        items.clear();
    }

    public void remove(Topic topic) {
        items.remove(topic);
    }

    private class FilterItemHolder {
        public TextView topicName;
        public TextView topicCounts;
    }
}
