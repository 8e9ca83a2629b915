/*
 * Keeps a list for an adapter view and narrows it by a search string that the subclass interprets.
 * Mutators hold mLock only while changing the full list. applySearch then either shows the full
 * list itself or runs filterItems over a snapshot. getFilter's background filtering also works on
 * snapshots, and publishResults records the search so later mutations filter the same way. Views
 * read only mShownObjects, which is replaced only by applySearch or publishResults, each followed
 * by a notification.
 */
package com.ixretro.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ArrayAdapter-like base whose search is done by the subclass's filterItems. It keeps all items
 * and the ones currently shown; with no search they are the same. The mutators change the full
 * list, apply the current search again and notify.
 */
public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {

    private final Object mLock = new Object();
    private final Context mContext;
    private final List<T> mObjects = new ArrayList<>();
    /**
     * Starts as the same list object as mObjects, so with no search every mutation shows at once.
     * With a search set, it points to a separate filtered list.
     */
    private List<T> mShownObjects = mObjects;
    /**
     * Null means no search. Only publishResults sets it, and an empty constraint is stored as
     * null.
     */
    private String mSearch;
    private Filter mFilter;

    public FilterableArrayAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the items of objects that match search; called on a background thread for
     * getFilter() and on the caller's thread after a change of the items.
     */
    public abstract List<T> filterItems(List<T> objects, String search);

    public void add(T item) {
        synchronized (mLock) {
            mObjects.add(item);
        }
        // Re-applying the search after each change keeps a filtered view in step. Adding an item
        // that fails the search leaves getCount unchanged but still notifies.
        applySearch();
    }

    public void addAll(Collection<? extends T> items) {
        synchronized (mLock) {
            mObjects.addAll(items);
        }
        applySearch();
    }

    public void insert(T item, int index) {
        synchronized (mLock) {
            mObjects.add(index, item);
        }
        applySearch();
    }

    public void remove(T item) {
        synchronized (mLock) {
            mObjects.remove(item);
        }
        applySearch();
    }

    public void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
        applySearch();
    }

    /**
     * Searches the shown list, so an item hidden by the search gives -1 even though it is in the
     * full list.
     */
    public int getPosition(T item) {
        return mShownObjects.indexOf(item);
    }

    @Override
    public int getCount() {
        return mShownObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mShownObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the shown list, so an item's id changes when the search or the
        // items change.
        return position;
    }

    private void applySearch() {
        if (mSearch == null) {
            mShownObjects = mObjects;
        } else {
            // Passes a copy, so filterItems can neither change the full list nor see it change
            // while it runs.
            mShownObjects = filterItems(copyObjects(), mSearch);
        }
        notifyDataSetChanged();
    }

    private List<T> copyObjects() {
        synchronized (mLock) {
            return new ArrayList<>(mObjects);
        }
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String search = constraint == null ? null : constraint.toString();
                    List<T> items = filterItems(copyObjects(), search);
                    FilterResults results = new FilterResults();
                    results.values = items;
                    results.count = items.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Both null and empty clear the search, and then the full list is shown
                    // without results, so filterItems' answer for an empty string is discarded.
                    mSearch = constraint == null || constraint.length() == 0 ? null : constraint.toString();
                    mShownObjects = mSearch == null ? mObjects : (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
