// Stands in for FlexibleAdapter's AbstractHeaderItem (eu.davidea flexible-adapter): the library
// is served only as 5.1.0, built on AndroidX, and this app uses the support-library RecyclerView.
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Base section header row.
 */
public abstract class AbstractHeaderItem<VH extends FlexibleViewHolder> extends AbstractFlexibleItem<VH>
        implements IHeader<VH> {
}
