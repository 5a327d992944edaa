/*
 * Each mode writes option[1] under one preference key: subSize, subColor, lang, or liveSort for
 * any other mode. It then recreates the activity so the page rebuilds showing the new value. Only
 * the language mode also updates Localizer and shows a toast.
 */
package pt.ixravel.tugapro;

/** Applies a chosen settings option (option[1] is the value) and recreates the page. */
final class SettingsOptionClickListener implements android.view.View.OnClickListener {
    final pt.ixravel.tugapro.SettingsPageActivity activity;
    final String[] option;
    public final int mode;
    public SettingsOptionClickListener(pt.ixravel.tugapro.SettingsPageActivity activity, String[] option, int mode) { this.mode = mode; this.activity = activity; this.option = option; }
    @Override
    public void onClick(android.view.View v) {
        if (mode == 0) { pt.ixravel.tugapro.SettingsPageActivity act = (pt.ixravel.tugapro.SettingsPageActivity) activity; String[] opt = option;
                    // option needs at least two entries; index 0 is not read here.
                    app.store.SecureStore.setPrefString(act, "subSize", opt[1]); act.recreate(); return; }
        if (mode == 1) { pt.ixravel.tugapro.SettingsPageActivity act = (pt.ixravel.tugapro.SettingsPageActivity) activity; String[] opt = option;
                    app.store.SecureStore.setPrefString(act, "subColor", opt[1]); act.recreate(); return; }
        if (mode == 2) {
                    // UI language: persist, apply, confirm and recreate.
                    pt.ixravel.tugapro.SettingsPageActivity act = (pt.ixravel.tugapro.SettingsPageActivity) activity; String[] opt = option;
                    app.store.SecureStore.setPrefString(act, "lang", opt[1]);
                    // Localizer is set before recreate, so the rebuilt page renders in the new
                    // language.
                    app.core.Localizer.setLanguage(opt[1]);
                    // Any code other than pt or en gets the Spanish message.
                    act.toast(opt[1].equals("pt") ? "Idioma: Português" : opt[1].equals("en") ? "Language: English" : "Idioma: Español");
                    act.recreate();
                    return; }
        // any other mode: live channel sort order
        pt.ixravel.tugapro.SettingsPageActivity act = (pt.ixravel.tugapro.SettingsPageActivity) activity; String[] opt = option;
                    // Reached by every mode from 3 up.
                    app.store.SecureStore.setPrefString(act, "liveSort", opt[1]); act.recreate();
    }
}
