// Stands in for FlexibleAdapter's IHeader (eu.davidea flexible-adapter): the library is served
// only as 5.1.0, built on AndroidX, and this app uses the support-library RecyclerView.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A section header row. The adapter puts it in front of the section items that name it.
 */
public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
