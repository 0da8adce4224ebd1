// Stands in for FlexibleAdapter's AbstractFlexibleItem (eu.davidea flexible-adapter): the
// library is served only as 5.1.0, built on AndroidX, and this app uses the support-library
// RecyclerView.
package eu.davidea.flexibleadapter.items;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Base row. Items name their layout either through getLayoutRes() or getLayoutId(); an item
 * that names none has view type 0 and is shown by an adapter that makes its own holders.
 */
public abstract class AbstractFlexibleItem<VH extends FlexibleViewHolder> implements IFlexible<VH> {

    @Override
    public int getLayoutRes() {
        return getLayoutId();
    }

    public int getLayoutId() {
        return 0;
    }

    @Override
    public VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        throw new UnsupportedOperationException(getClass().getName()
                + " makes no view holder; its adapter must create the holders");
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads) {
    }
}
