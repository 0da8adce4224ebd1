// Stands in for FlexibleAdapter's FlexibleViewHolder (eu.davidea flexible-adapter): the library
// is served only as 5.1.0, built on AndroidX, and this app uses the support-library RecyclerView.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Holder whose item view passes taps and long presses to the adapter's item listeners.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter mAdapter;
    private final boolean stickyHeader;
    /** Adapter position of the header this holder shows in the sticky layer, else NO_POSITION. */
    private int stickyPosition = RecyclerView.NO_POSITION;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /**
     * @param stickyHeader true when this holder may be shown in the adapter's sticky header layer
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.mAdapter = adapter;
        this.stickyHeader = stickyHeader;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    public boolean isStickyHeader() {
        return stickyHeader;
    }

    public void setStickyPosition(int position) {
        this.stickyPosition = position;
    }

    /** The adapter position this holder shows, also while it sits in the sticky header layer. */
    public int getFlexibleAdapterPosition() {
        return stickyPosition != RecyclerView.NO_POSITION ? stickyPosition : getAdapterPosition();
    }

    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter != null && mAdapter.mItemClickListener != null && position != RecyclerView.NO_POSITION) {
            mAdapter.mItemClickListener.onItemClick(position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter != null && mAdapter.mItemLongClickListener != null && position != RecyclerView.NO_POSITION) {
            mAdapter.mItemLongClickListener.onItemLongClick(position);
            return true;
        }
        return false;
    }
}
