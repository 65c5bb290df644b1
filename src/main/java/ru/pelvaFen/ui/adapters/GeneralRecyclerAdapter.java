package ru.pelvaFen.ui.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView adapter whose cells report clicks to a ClickListener. */
public abstract class GeneralRecyclerAdapter<H extends GeneralRecyclerAdapter.ViewHolder> extends RecyclerView.Adapter<H> {

    public interface ClickListener {
        void onItemClick(int position, View v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /** A click on the cell calls onItemClick with the cell's adapter position. */
        public void setClickListener(ClickListener clickListener) {
            // The position can be RecyclerView.NO_POSITION (-1) when the item was removed or the
            // data changed before the next layout. Listeners must allow for it.
            itemView.setOnClickListener(v -> clickListener.onItemClick(getAdapterPosition(), v));
        }
    }
}
