// Stands in for FlexibleAdapter (eu.davidea flexible-adapter): the library is served only as
// 5.1.0, built on AndroidX, and this app uses the support-library RecyclerView. Only the members
// the app calls or overrides are here.
package eu.davidea.flexibleadapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter over a list of items. It works on the list it is given (the caller's own
 * list object): rows the adapter adds, such as section headers and the load-more row, go into
 * that list too. The view type of a row is its item's layout resource.
 */
public class FlexibleAdapter<T extends IFlexible> extends SelectableAdapter {

    public interface OnItemClickListener {
        /** @return true when the tap was handled */
        boolean onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface EndlessScrollListener {
        /** Asks for the next page; the loader answers with onLoadMoreComplete. */
        void onLoadMore();
    }

    protected final List<T> mItems;
    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;

    /** An item of each view type seen, to create holders of that type. */
    private final Map<Integer, T> typeSamples = new HashMap<>();

    private EndlessScrollListener endlessListener;
    private T progressItem;
    private int endlessThreshold = 1;
    private boolean endlessLoading;
    private Handler handler;

    private boolean headersShown;
    private boolean stickyHeaders;
    // Kept for the app's set-up calls; no item in this app expands.
    private boolean autoScrollOnExpand = true;
    private boolean autoCollapseOnExpand = true;

    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder stickyHolder;
    private int stickyType;
    private int stickyPosition = RecyclerView.NO_POSITION;

    private final RecyclerView.OnScrollListener stickyScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            updateStickyHeader(false);
        }
    };

    /**
     * @param listeners an object implementing any of OnItemClickListener and OnItemLongClickListener
     */
    public FlexibleAdapter(List<T> items, Object listeners) {
        mItems = items != null ? items : new ArrayList<T>();
        if (listeners instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listeners;
        }
        if (listeners instanceof OnItemLongClickListener) {
            mItemLongClickListener = (OnItemLongClickListener) listeners;
        }
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (headersShown) {
                    showHeaders();
                }
                pruneSelection();
                postStickyUpdate(true);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                postStickyUpdate(stickyPosition >= positionStart && stickyPosition < positionStart + itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                shiftSelection(positionStart, itemCount);
                postStickyUpdate(true);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                shiftSelection(positionStart, -itemCount);
                postStickyUpdate(true);
            }
        });
    }

    // ---- items and holders

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /** The item at position, or null when position is out of range. */
    public T getItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return null;
        }
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        if (item == null) {
            return 0;
        }
        int type = item.getLayoutRes();
        typeSamples.put(type, item);
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T sample = typeSamples.get(viewType);
        if (sample == null) {
            for (T item : mItems) {
                if (item.getLayoutRes() == viewType) {
                    sample = item;
                    break;
                }
            }
        }
        if (sample == null) {
            throw new IllegalStateException("No item of view type " + viewType);
        }
        return sample.createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        T item = getItem(position);
        if (item != null) {
            item.bindViewHolder(this, holder, position, payloads);
        }
        checkLoadMore(position);
    }

    @Override
    protected boolean isSelectable(int position) {
        T item = getItem(position);
        return item != null && item != progressItem && !(item instanceof IHeader);
    }

    /** Removes itemCount rows from positionStart on. */
    public void removeRange(int positionStart, int itemCount) {
        int end = Math.min(positionStart + itemCount, mItems.size());
        if (positionStart < 0 || positionStart >= end) {
            return;
        }
        mItems.subList(positionStart, end).clear();
        notifyItemRangeRemoved(positionStart, end - positionStart);
    }

    // ---- endless scroll

    /**
     * When a row near the end is shown, progressItem is appended and listener asked for more.
     */
    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        this.endlessListener = listener;
        this.progressItem = progressItem;
        return this;
    }

    /** How many rows before the end showing a row asks for more (at least 1). */
    public FlexibleAdapter<T> setEndlessScrollThreshold(int threshold) {
        this.endlessThreshold = Math.max(1, threshold);
        return this;
    }

    /** Ends a load: removes the load-more row and appends newItems, if any. */
    public void onLoadMoreComplete(List<T> newItems) {
        endlessLoading = false;
        int progressPosition = progressItem == null ? -1 : indexOfSame(progressItem);
        if (progressPosition >= 0) {
            mItems.remove(progressPosition);
            notifyItemRemoved(progressPosition);
        }
        if (newItems != null && !newItems.isEmpty()) {
            mItems.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    private void checkLoadMore(int position) {
        if (endlessListener == null || endlessLoading || getItem(position) == progressItem
                || position < getItemCount() - endlessThreshold) {
            return;
        }
        endlessLoading = true;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Not during the bind itself: the RecyclerView may not be told of changes while it lays out.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressItem != null && indexOfSame(progressItem) < 0) {
                    mItems.add(progressItem);
                    notifyItemInserted(mItems.size() - 1);
                }
                endlessListener.onLoadMore();
            }
        });
    }

    private int indexOfSame(Object item) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    // ---- headers

    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean autoScrollOnExpand) {
        this.autoScrollOnExpand = autoScrollOnExpand;
        return this;
    }

    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean autoCollapseOnExpand) {
        this.autoCollapseOnExpand = autoCollapseOnExpand;
        return this;
    }

    /** Headers are shown once the items come (with the next full data change). */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        this.headersShown = displayHeaders;
        return this;
    }

    /** Shows the section headers of the current items now, and after each full data change. */
    public void initialize() {
        headersShown = true;
        showHeaders();
        notifyDataSetChanged();
    }

    /** Keeps the header of the topmost section in getStickySectionHeadersHolder() while scrolling. */
    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        this.stickyHeaders = sticky;
        updateStickyHeader(true);
        return this;
    }

    /** The view group that shows the sticky header; null means no sticky header. */
    public ViewGroup getStickySectionHeadersHolder() {
        return null;
    }

    /** The headers in the list, in order. */
    public List<IHeader> getHeaderItems() {
        List<IHeader> headers = new ArrayList<>();
        for (T item : mItems) {
            if (item instanceof IHeader && !headers.contains(item)) {
                headers.add((IHeader) item);
            }
        }
        return headers;
    }

    private static IHeader headerOf(Object item) {
        return item instanceof ISectionable ? ((ISectionable) item).getHeader() : null;
    }

    /**
     * Puts each section's header in front of the section's first item, and takes out headers
     * whose section is gone.
     */
    @SuppressWarnings("unchecked")
    private void showHeaders() {
        IHeader current = null;
        for (int i = 0; i < mItems.size(); i++) {
            T item = mItems.get(i);
            if (item instanceof IHeader) {
                Object next = i + 1 < mItems.size() ? mItems.get(i + 1) : null;
                if (headerOf(next) != item) {
                    mItems.remove(i--);
                    continue;
                }
                current = (IHeader) item;
                continue;
            }
            IHeader header = headerOf(item);
            if (header != null && header != current) {
                mItems.add(i++, (T) header);
            }
            current = header;
        }
    }

    // ---- sticky header layer

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(stickyScrollListener);
        postStickyUpdate(true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnScrollListener(stickyScrollListener);
        this.recyclerView = null;
        hideStickyHeader();
    }

    private void postStickyUpdate(final boolean rebind) {
        if (!stickyHeaders || recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateStickyHeader(rebind);
            }
        });
    }

    private void hideStickyHeader() {
        ViewGroup container = getStickySectionHeadersHolder();
        if (container != null && stickyHolder != null) {
            container.removeView(stickyHolder.itemView);
        }
        stickyPosition = RecyclerView.NO_POSITION;
    }

    @SuppressWarnings("unchecked")
    private void updateStickyHeader(boolean rebind) {
        ViewGroup container = getStickySectionHeadersHolder();
        if (!stickyHeaders || recyclerView == null || container == null || recyclerView.getChildCount() == 0) {
            hideStickyHeader();
            return;
        }
        int first = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
        int headerPosition = RecyclerView.NO_POSITION;
        for (int i = Math.min(first, getItemCount() - 1); i >= 0; i--) {
            if (mItems.get(i) instanceof IHeader) {
                headerPosition = i;
                break;
            }
        }
        if (headerPosition == RecyclerView.NO_POSITION) {
            hideStickyHeader();
            return;
        }
        if (rebind || headerPosition != stickyPosition || stickyHolder == null) {
            T header = mItems.get(headerPosition);
            if (stickyHolder == null || stickyType != header.getLayoutRes()) {
                if (stickyHolder != null) {
                    container.removeView(stickyHolder.itemView);
                }
                stickyHolder = header.createViewHolder(this, LayoutInflater.from(container.getContext()), container);
                stickyType = header.getLayoutRes();
            }
            if (!(stickyHolder instanceof FlexibleViewHolder) || !((FlexibleViewHolder) stickyHolder).isStickyHeader()) {
                hideStickyHeader();
                return;
            }
            ((FlexibleViewHolder) stickyHolder).setStickyPosition(headerPosition);
            header.bindViewHolder(this, stickyHolder, headerPosition, Collections.emptyList());
            if (stickyHolder.itemView.getParent() != container) {
                container.addView(stickyHolder.itemView);
            }
            stickyPosition = headerPosition;
        }
        // The next section's header pushes the sticky one up as it reaches it.
        float offset = 0;
        int height = stickyHolder.itemView.getHeight();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int position = recyclerView.getChildAdapterPosition(child);
            if (position > headerPosition && getItem(position) instanceof IHeader) {
                if (child.getTop() < height) {
                    offset = child.getTop() - height;
                }
                break;
            }
        }
        stickyHolder.itemView.setTranslationY(offset);
    }
}
