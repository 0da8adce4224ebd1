/*
 * Inflates the same layout for every row, wraps it in the nested ViewHolder, and hands each bind
 * to the subclass's onBindViewData before attaching a click handler. The click handler looks up
 * the adapter's listener only when tapped, so a listener set after rows are bound still gets their
 * taps. Subclasses read a row's children through ViewHolder, which caches them by id.
 */
package com.pd.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * RecyclerView adapter over one item layout. Subclasses give the count and fill each row in
 * onBindViewData; a tap on a row is reported with the position the row was bound with.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int layoutId;
    private OnItemClickListener itemClickListener;

    public BaseRecyclerAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the layout's own size parameters apply,
        // while RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder builds only the nested ViewHolder, unless a
        // subclass overrides it.
        onBindViewData((ViewHolder) holder, position);
        // Each bind sets a fresh handler, which replaces the one left from the row's previous
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    public abstract void onBindViewData(ViewHolder holder, int position);

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Row holder that looks each child up by id once and keeps it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public View getView(int viewId) {
            View view = views.get(viewId);
            // A missing id gives null, which is stored but reads back as a miss, so that lookup is
            // repeated on every call.
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            return view;
        }

        /**
         * These casts throw ClassCastException when the id names a view of another type.
         */
        public TextView getTextView(int viewId) {
            return (TextView) getView(viewId);
        }

        public ImageView getImageView(int viewId) {
            return (ImageView) getView(viewId);
        }

        public LinearLayout getLinearLayout(int viewId) {
            return (LinearLayout) getView(viewId);
        }

        public RelativeLayout getRelativeLayout(int viewId) {
            return (RelativeLayout) getView(viewId);
        }
    }
}
