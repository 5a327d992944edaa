/*
 * Orders CatalogItem objects by name, passing the two name fields to the wrapped comparator so any
 * string ordering can sort catalog items; non-CatalogItem arguments fail the cast.
 */
package pt.ixravel.tugapro;

import java.util.Comparator;

import app.store.CatalogItem;

final class KeyComparator implements Comparator {
    final Comparator delegate;

    KeyComparator(Comparator comparator) {
        this.delegate = comparator;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        CatalogItem left = (CatalogItem) first;
        CatalogItem right = (CatalogItem) second;
        return this.delegate.compare(left.name, right.name);
    }
}
