package pt.ixravel.tugapro;

/** Long click on a BrowseActivity list item toggles it as favourite. */
final class FavoriteLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    final pt.ixravel.tugapro.BrowseActivity activity;
    public final int mode;
    public FavoriteLongClickListener(pt.ixravel.tugapro.BrowseActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public boolean onItemLongClick(android.widget.AdapterView<?> p, android.view.View v, int pos, long id) {
        if (mode == 0) { pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
        // Returning true consumes the long press, so no normal click follows. All four modes
        // toggle the shown item.
        act.toggleFav((app.store.CatalogItem) act.shown.get(pos)); return true; }
        if (mode == 1) { pt.ixravel.tugapro.BrowseActivity act0 = (pt.ixravel.tugapro.BrowseActivity) activity;
        act0.toggleFav((app.store.CatalogItem) act0.shown.get(pos)); return true; }
        if (mode == 2) { pt.ixravel.tugapro.BrowseActivity act1 = (pt.ixravel.tugapro.BrowseActivity) activity;
        act1.toggleFav((app.store.CatalogItem) act1.shown.get(pos)); return true; }
        // mode 3
        pt.ixravel.tugapro.BrowseActivity act2 = (pt.ixravel.tugapro.BrowseActivity) activity;
        // Every mode other than 0-2 ends here.
        act2.toggleFav((app.store.CatalogItem) act2.shown.get(pos)); return true;
    }
}
