// Stands in for FlexibleAdapter's AbstractSectionableItem (eu.davidea flexible-adapter): the
// library is served only as 5.1.0, built on AndroidX, and this app uses the support-library
// RecyclerView.
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Base row that belongs to the section of the header given at construction.
 */
public abstract class AbstractSectionableItem<VH extends FlexibleViewHolder, H extends IHeader>
        extends AbstractFlexibleItem<VH> implements ISectionable<VH, H> {

    protected H header;

    public AbstractSectionableItem(H header) {
        this.header = header;
    }

    @Override
    public H getHeader() {
        return header;
    }
}
