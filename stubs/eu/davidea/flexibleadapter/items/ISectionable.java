// Stands in for FlexibleAdapter's ISectionable (eu.davidea flexible-adapter): the library is
// served only as 5.1.0, built on AndroidX, and this app uses the support-library RecyclerView.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A row that belongs to the section of a header.
 */
public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IHeader> extends IFlexible<VH> {

    H getHeader();
}
