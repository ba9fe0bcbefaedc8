package com.ixtatec.component.ddd.pagination;

import java.util.List;

/**
 * Extending the {@link PagedList}, provide method to inject items collection.
 */
public interface MutablePagedList<T> extends PagedList<T> {

    /**
     * Set current paged items.
     * @param items
     *            Paged items
     */
    void setItems(List<T> items);
}
