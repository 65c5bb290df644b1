/*
 * Base for adapters that keep their rows in mItems. A subclass gives a layout id, wraps each
 * inflated view in its holder type and fills one holder from one item. RecyclerView calls
 * onCreateViewHolder, which inflates the layout with the stored context, and then
 * onBindViewHolder, which hands bindView the item at that position. The item count is mItems'
 * size, so whoever changes mItems must notify the adapter.
 */
package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** An adapter over mItems: each cell is getLayout() inflated, held by createHolder and filled by bindView. */
public abstract class AbstractDownloadAdapter<T, H extends GeneralRecyclerAdapter.ViewHolder> extends GeneralRecyclerAdapter<H> {

    private final Context mContext;
    protected final List<T> mItems = new ArrayList<>();

    protected AbstractDownloadAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    protected abstract int getLayout();

    protected abstract H createHolder(ViewGroup parent, int viewType, View view);

    protected abstract void bindView(H holder, T item, int position);

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // and leaves attaching to RecyclerView.
        View view = LayoutInflater.from(mContext).inflate(getLayout(), parent, false);
        return createHolder(parent, viewType, view);
    }

    @Override
    public void onBindViewHolder(H holder, int position) {
        bindView(holder, mItems.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
