/*
 * Snapshot of a resource that sorts by display order, larger first, with null counting as 0; e.g.
 * this 1 against 3 gives 2, so this sorts after.
 */
package com.quareren.superapp.model;

public class BookingResourceComparable extends BookingResource implements Comparable<BookingResource> {

    public BookingResourceComparable(BookingResource resource) {
        resource.copyTo(this);
    }

    @Override
    public int compareTo(BookingResource o) {
        Long first = o.getDisplayOrder();
        Long second = this.getDisplayOrder();
        if (null == first) {
            first = 0L;
        }
        if (null == second) {
            second = 0L;
        }
        return (int) (first - second);
    }
}
