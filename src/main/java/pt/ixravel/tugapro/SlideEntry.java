/*
 * Plain holder that pairs a catalog item with a poster bitmap and a thumbnail bitmap.
 */
package pt.ixravel.tugapro;

import android.graphics.Bitmap;

import app.store.CatalogItem;

final class SlideEntry {
    CatalogItem item;
    Bitmap poster;
    Bitmap thumb;
}
