/*
 * Long-click handler for BrowseActivity lists. Every mode takes the item at the clicked position
 * from activity.shown and passes it to toggleFav. It returns true to consume the long click, so no
 * normal click follows.
 */
package pt.ixravel.tugapro;

/** Long click on a BrowseActivity list item toggles it as favourite. */
final class FavoriteLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    final pt.ixravel.tugapro.BrowseActivity activity;
    public final int mode;
    public FavoriteLongClickListener(pt.ixravel.tugapro.BrowseActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public boolean onItemLongClick(android.widget.AdapterView<?> p, android.view.View v, int pos, long id) {
        if (mode == 0) {
        // pos indexes activity.shown, so that list must match what the adapter displays or the
        // wrong item gets toggled.
        activity.toggleFav((app.store.CatalogItem) activity.shown.get(pos)); return true; }
        if (mode == 1) {
        activity.toggleFav((app.store.CatalogItem) activity.shown.get(pos)); return true; }
        if (mode == 2) {
        activity.toggleFav((app.store.CatalogItem) activity.shown.get(pos)); return true; }
        // mode 3
        // Every mode other than 0-2 ends here.
        activity.toggleFav((app.store.CatalogItem) activity.shown.get(pos)); return true;
    }
}
