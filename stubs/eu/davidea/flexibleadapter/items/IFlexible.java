// Stands in for FlexibleAdapter's IFlexible (eu.davidea flexible-adapter): the library is served
// only as 5.1.0, built on AndroidX, and this app uses the support-library RecyclerView.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * One row of a FlexibleAdapter. Its layout resource is also its view type.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    int getLayoutRes();

    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);
}
