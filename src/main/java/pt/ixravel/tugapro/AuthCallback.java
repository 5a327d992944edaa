/*
 * Routes callbacks from a PIN prompt and from a config load to the screen each instance was built
 * for, chosen by kind. Kind 0 targets BrowseActivity: a correct PIN unlocks the category in
 * payload and selects it, while a wrong PIN or a cleared prompt redraws the chips and lists. Any
 * other kind confirms a new PIN against the first entry in payload and, on a match, saves a fresh
 * salted hash through the SettingsPageActivity reached via a PinGateCallback. onLoaded ignores
 * kind, expects a MainActivity target, and picks the blocked screen, a saved-session check or the
 * login form.
 */
package pt.ixravel.tugapro;

import android.content.Intent;
import android.widget.Toast;

import java.security.SecureRandom;

import org.json.JSONObject;

import app.core.AppConfig;
import app.core.ConfigListener;
import app.core.MediaHelpers;
import app.store.CatalogSource;
import app.store.SecureStore;

final class AuthCallback implements SelectionListener, ConfigListener {
    final Object target;
    public final int kind;
    final Object payload;

    public AuthCallback(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // pt.ixravel.tugapro.SelectionListener
    public final void onSelectionCleared() {
        // Only kind 0 reacts to a cleared prompt; other kinds do nothing here.
        switch (this.kind) {
            case 0:
                BrowseActivity browseActivity = (BrowseActivity) this.target;
                // Redraws the chips and both lists; each adapter is checked for null because
                // either may be absent.
                browseActivity.rebuildChips();
                if (browseActivity.categoryAdapter != null) {
                    browseActivity.categoryAdapter.notifyDataSetChanged();
                }
                if (browseActivity.sidebarAdapter != null) {
                    browseActivity.sidebarAdapter.notifyDataSetChanged();
                    break;
                }
                break;
        }
    }

    @Override // pt.ixravel.tugapro.SelectionListener
    public final void onSelected(String pin) {
        switch (kind) {
            case 0:
                BrowseActivity browseActivity = (BrowseActivity) target;
                // The PIN is checked against the stored hash and salt pair, and a null pair counts
                // as a wrong PIN.
                String[] pinHashAndSalt = SecureStore.getPinHashAndSalt(browseActivity);
                if (pinHashAndSalt != null && MediaHelpers.verifyHashMatches(pin, pinHashAndSalt[1], pinHashAndSalt[0])) {
                    browseActivity.unlockedCats.add((String) payload);
                    browseActivity.doSelectCategory((String) payload);
                    break;
                } else {
                    Toast.makeText(browseActivity, "PIN incorreto.", Toast.LENGTH_SHORT).show();
                    browseActivity.rebuildChips();
                    if (browseActivity.categoryAdapter != null) {
                        browseActivity.categoryAdapter.notifyDataSetChanged();
                    }
                    if (browseActivity.sidebarAdapter != null) {
                        browseActivity.sidebarAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
            default:
                // Here payload holds the first PIN typed and pin the repeat, and only an exact
                // string match saves it.
                if (((String) payload).equals(pin)) {
                    // A new 16-byte random salt is made on every save and stored as hex; the hash
                    // is computed from the PIN and that hex string.
                    byte[] salt = new byte[16];
                    new SecureRandom().nextBytes(salt);
                    String hex = MediaHelpers.toHex(salt);
                    PinGateCallback pinGateCallback = (PinGateCallback) target;
                    SettingsPageActivity settingsPageActivity = (SettingsPageActivity) pinGateCallback.target;
                    String firstPin = (String) payload;
                    String hashWithSalt = MediaHelpers.hashWithSalt(firstPin, hex);
                    // pinHash, pinSalt and pinEnabled go into one prefs object and are saved
                    // together; if reading or saving throws, the error is dropped and the success
                    // toast and recreate still follow.
                    try {
                        JSONObject prefs = SecureStore.getPrefs(settingsPageActivity);
                        prefs.put("pinHash", hashWithSalt);
                        prefs.put("pinSalt", hex);
                        prefs.put("pinEnabled", true);
                        SecureStore.savePrefs(settingsPageActivity, prefs);
                    } catch (Exception unused) {
                    }
                    settingsPageActivity = (SettingsPageActivity) pinGateCallback.target;
                    settingsPageActivity.toast("PIN guardado e controlo dos pais ativo.");
                    settingsPageActivity.recreate();
                    break;
                } else {
                    ((SettingsPageActivity) ((PinGateCallback) target).target).toast("Os PINs nao coincidem. Tenta outra vez.");
                    break;
                }
        }
    }

    @Override // app.core.ConfigListener
    public final void onLoaded(AppConfig appConfig, boolean updated) {
        MainActivity mainActivity = (MainActivity) this.target;
        // Nothing happens once the MainActivity is finishing, so a late config result starts no
        // other screen.
        if (!mainActivity.isFinishing()) {
            int appVersionCode = MediaHelpers.getAppVersionCode(mainActivity);
            // 1 = blocked by the config, 2 = app version too old, 0 = allowed
            int blockKind;
            // A blocked config wins over the version check. Otherwise minVersionCode is the lowest
            // app version code allowed, and zero or less turns that check off. For example,
            // minVersionCode 120 with version 118 gives blockKind 2.
            if (appConfig != null && appConfig.blocked) {
                blockKind = 1;
            } else if (appConfig != null && appConfig.minVersionCode > 0 && appVersionCode < appConfig.minVersionCode) {
                blockKind = 2;
            } else {
                blockKind = 0;
            }
            if (blockKind != 0) {
                Intent intent = new Intent(mainActivity, BlockedActivity.class);
                intent.putExtra("block_kind", blockKind);
                // blockKind is nonzero only when appConfig is non-null, so blockMessage can be
                // read here.
                intent.putExtra("block_msg", appConfig.blockMessage);
                mainActivity.startActivity(intent);
                // finish() removes MainActivity after BlockedActivity is launched, and the return
                // skips the login path.
                mainActivity.finish();
                return;
            }
            // payload holds the saved catalog source, if any: with one the stored session is
            // validated, and without one an empty login form is built.
            CatalogSource catalogSource = (CatalogSource) this.payload;
            if (catalogSource != null) {
                mainActivity.status.setText("A entrar com a tua conta guardada...");
                mainActivity.validateSession(catalogSource);
            } else {
                mainActivity.buildLogin(null, null);
            }
        }
    }
}
