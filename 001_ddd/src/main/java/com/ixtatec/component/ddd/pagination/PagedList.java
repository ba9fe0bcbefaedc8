package com.ixtatec.component.ddd.pagination;

import java.io.Serializable;
import java.util.List;

/**
 * Utility class to represent a paged list of items.
 */
public interface PagedList<T> extends Serializable {

    /**
     * Get current paged items.
     * @return Current paged items
     */
    List<T> getItems();

    /**
     * Get the total page count.
     * @return Total page count
     */
    int getTotalPageCount();

    /**
     * Get the total item count
     * @return Total item count
     */
    int getTotalItemCount();

    /**
     * Get the current page index.
     * @return Current page index
     */
    int getCurrentPageIndex();

    /**
     * Get the page size.
     * @return The page size
     */
    int getPageSize();

    /**
     * Get the next page index.
     * @return Next page index
     */
    int getNextPageIndex();

    /**
     * Get the previous page index.
     * @return Previous page index
     */
    int getPreviousPageIndex();
}
