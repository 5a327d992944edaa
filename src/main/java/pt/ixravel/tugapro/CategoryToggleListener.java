/*
 * Flips one catalog row's membership in a stored id set. It copies the set read from SecureStore
 * under key, adds the row's id if absent or removes it if present, saves the result and sets the
 * checkbox to match.
 */
package pt.ixravel.tugapro;

/** Toggles the row's id in the id set stored under key and updates the checkbox. */
final class CategoryToggleListener implements android.view.View.OnClickListener {
    final app.store.CatalogItem row;
    final android.widget.CheckBox cb;
    final pt.ixravel.tugapro.SettingsPageActivity activity;
    final String key;
    CategoryToggleListener(pt.ixravel.tugapro.SettingsPageActivity activity, String key, app.store.CatalogItem row, android.widget.CheckBox cb) {
        this.activity = activity; this.key = key; this.row = row; this.cb = cb;
    }
    @Override
    public void onClick(android.view.View v) {
        // The edit happens on a LinkedHashSet copy, which keeps insertion order when it is saved
        // back.
        java.util.LinkedHashSet<String> set = new java.util.LinkedHashSet<>(app.store.SecureStore.getHiddenStreamIds(activity, key));
        if (set.contains(row.id)) set.remove(row.id); else set.add(row.id);
        app.store.SecureStore.setHiddenStreamIds(activity, key, set);
        // The checkbox follows the saved membership, not its own toggle.
        cb.setChecked(set.contains(row.id));
    }
}
