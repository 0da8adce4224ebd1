// Stands in for FlexibleAdapter's SelectableAdapter (eu.davidea flexible-adapter): the library is
// served only as 5.1.0, built on AndroidX, and this app uses the support-library RecyclerView.
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Selection mode and selected adapter positions. Not generic, so the selection members keep their
 * types even when a subclass uses FlexibleAdapter as a raw type.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int MODE_IDLE = 0;
    private static final int MODE_SINGLE = 1;

    private int mode = MODE_IDLE;
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();

    /** 0 idle, 1 single selection, 2 multi selection. */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Whether the row at position may be selected; rows such as headers may not. */
    protected boolean isSelectable(int position) {
        return true;
    }

    /** Selects or unselects the row at position; in single mode other rows are unselected. */
    public void toggleSelection(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else if (isSelectable(position)) {
            if (mode == MODE_SINGLE) {
                selectedPositions.clear();
            }
            selectedPositions.add(position);
        }
    }

    public void selectAll() {
        for (int position = 0; position < getItemCount(); position++) {
            if (isSelectable(position)) {
                selectedPositions.add(position);
            }
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    /** Unselects every row and redraws the rows that were selected. */
    public void clearSelection() {
        List<Integer> positions = new ArrayList<>(selectedPositions);
        selectedPositions.clear();
        for (int position : positions) {
            if (position < getItemCount()) {
                notifyItemChanged(position);
            }
        }
    }

    /** Forgets the selection without redrawing, for when the whole list is about to be redrawn. */
    public void resetSelection() {
        selectedPositions.clear();
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    /** A copy of the selected positions, in ascending order. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    /** Keeps the selection on the same rows when rows are inserted (count > 0) or removed (count < 0). */
    protected void shiftSelection(int positionStart, int count) {
        TreeSet<Integer> shifted = new TreeSet<>();
        for (int position : selectedPositions) {
            if (position < positionStart) {
                shifted.add(position);
            } else if (count > 0) {
                shifted.add(position + count);
            } else if (position >= positionStart - count) {
                shifted.add(position + count);
            }
        }
        selectedPositions.clear();
        selectedPositions.addAll(shifted);
    }

    /** Drops selected positions that no longer exist. */
    protected void pruneSelection() {
        selectedPositions.tailSet(getItemCount()).clear();
    }
}
