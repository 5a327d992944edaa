/*
 * Routes list clicks by mode. Modes 0 and 1 select the clicked category by id. Modes 2, 4, 5 and 6
 * hand the shown item and its position to onItemClicked. Mode 3 passes the sidebar entry to
 * onSidebarClick. Any other mode treats the activity as SearchActivity and calls onClicked with
 * its shown item.
 */
package pt.ixravel.tugapro;

/** List item clicks for BrowseActivity (modes 0-6) and SearchActivity (mode 7). */
final class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final android.app.Activity activity;
    public final int mode;
    public ItemClickListener(android.app.Activity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public void onItemClick(android.widget.AdapterView<?> p, android.view.View v, int pos, long id) {
        if (mode == 0) { pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
        // pos indexes act.categories, so that list has to be the one backing the clicked adapter.
        act.selectCategory(((app.store.CatalogItem) act.categories.get(pos)).id); return; }
        if (mode == 1) { pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
        act.selectCategory(((app.store.CatalogItem) act.categories.get(pos)).id); return; }
        if (mode == 2) { pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
        // The position is passed along with the item, so onItemClicked receives the index as well.
        act.onItemClicked((app.store.CatalogItem) act.shown.get(pos), pos);
                return; }
        if (mode == 3) { pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
        act.onSidebarClick((app.core.SidebarEntry) act.sidebar.get(pos)); return; }
        if (mode == 4) { pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
        act.onItemClicked((app.store.CatalogItem) act.shown.get(pos), pos); return; }
        if (mode == 5) { pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
        act.onItemClicked((app.store.CatalogItem) act.shown.get(pos), pos); return; }
        if (mode == 6) { pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
        act.onItemClicked((app.store.CatalogItem) act.shown.get(pos), pos); return; }
        // mode 7
        pt.ixravel.tugapro.SearchActivity act = (pt.ixravel.tugapro.SearchActivity) activity;
        // Every mode above 6 lands here, and the cast fails unless the activity is a
        // SearchActivity.
        act.onClicked(act.shown.get(pos));
    }
}
