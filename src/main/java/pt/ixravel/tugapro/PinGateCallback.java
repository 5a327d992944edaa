/*
 * Serves as both a PIN-entry callback and a config-load callback. onSelected acts on an entered
 * PIN by action code: 2 toggles the parental lock, 3 starts choosing a new PIN, 4 removes the PIN,
 * and any other code asks for the PIN again to confirm it. Codes 2 to 4 expect a
 * SettingsClickListener target and the default expects a SettingsPageActivity. onLoaded expects a
 * LicenseChecker and sends the user to BlockedActivity when the config blocks the app or requires
 * a newer version. onSelectionCleared does nothing.
 */
package pt.ixravel.tugapro;

import android.content.Intent;

import org.json.JSONObject;

import app.core.AppConfig;
import app.core.ConfigListener;
import app.core.MediaHelpers;
import app.store.SecureStore;

final class PinGateCallback implements ListenerTarget, ConfigListener, SelectionListener {
    public final int action;
    final Object target;

    public PinGateCallback(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onSelected(String pin) {
        int action = this.action;
        Object target = this.target;
        switch (action) {
            // Codes 2 to 4 each verify the PIN first; a wrong PIN only shows the same toast and
            // changes nothing.
            case 2: {
                SettingsClickListener settingsClickListener = (SettingsClickListener) target;
                boolean correct = settingsClickListener.activity.verifyPin(pin);
                SettingsPageActivity settingsPageActivity = settingsClickListener.activity;
                if (correct) {
                    // Writes the opposite of the current lock state, then recreate rebuilds the
                    // page so it shows the new state.
                    SecureStore.setPrefBoolean(settingsPageActivity, "pinEnabled", !SecureStore.isPinLockEnabled(settingsPageActivity));
                    settingsPageActivity.recreate();
                    return;
                }
                settingsPageActivity.toast("PIN incorreto.");
                return;
            }
            case 3: {
                SettingsClickListener settingsClickListener = (SettingsClickListener) target;
                boolean correct = settingsClickListener.activity.verifyPin(pin);
                SettingsPageActivity settingsPageActivity = settingsClickListener.activity;
                if (!correct) {
                    settingsPageActivity.toast("PIN incorreto.");
                    return;
                }
                // The old PIN must be correct before the new-PIN flow starts.
                settingsPageActivity.newPinFlow("Escolhe o novo PIN");
                return;
            }
            case 4: {
                SettingsClickListener settingsClickListener = (SettingsClickListener) target;
                boolean correct = settingsClickListener.activity.verifyPin(pin);
                SettingsPageActivity settingsPageActivity = settingsClickListener.activity;
                if (correct) {
                    // Hash, salt and the enabled flag are changed in one saved object; a failure
                    // anywhere in this block is swallowed, and the toast and recreate still run.
                    try {
                        JSONObject prefs = SecureStore.getPrefs(settingsPageActivity);
                        prefs.remove("pinHash");
                        prefs.remove("pinSalt");
                        prefs.put("pinEnabled", false);
                        SecureStore.savePrefs(settingsPageActivity, prefs);
                    } catch (Exception ignored) {
                    }
                    settingsPageActivity.toast("PIN removido. Controlo dos pais desligado.");
                    settingsPageActivity.recreate();
                    return;
                }
                settingsPageActivity.toast("PIN incorreto.");
                return;
            }
            default:
                ((SettingsPageActivity) target).askPin("Repete o PIN para confirmar", new AuthCallback(2, this, pin));
                return;
        }
    }

    @Override
    public final void onLoaded(AppConfig appConfig, boolean success) {
        Object target = this.target;
        // Nothing happens when the activity is already finishing or the load reported failure, so
        // a failed load leaves the app running.
        if (!((LicenseChecker) target).activity.isFinishing() && success) {
            int appVersionCode = MediaHelpers.getAppVersionCode(((LicenseChecker) target).activity);
            // block kind: 1 when the config flag is set, 2 when this version is older than the required one
            int blockKind = 1;
            // A blocked config gives 1. Otherwise the result is 2 only when minVersionCode is
            // positive and above the app version: 120 with version 115 gives 2, and version 120
            // gives 0. A null config always gives 0, so blockMessage is read only from a non-null
            // config.
            if (appConfig == null || !appConfig.blocked) {
                int requiredVersion;
                if (appConfig != null && (requiredVersion = appConfig.minVersionCode) > 0 && appVersionCode < requiredVersion) {
                    blockKind = 2;
                } else {
                    blockKind = 0;
                }
            }
            // The activity is finished right after starting BlockedActivity, so it does not stay
            // in the back stack.
            if (blockKind != 0) {
                Intent intent = new Intent(((LicenseChecker) target).activity, BlockedActivity.class);
                intent.putExtra("block_kind", blockKind);
                intent.putExtra("block_msg", appConfig.blockMessage);
                ((LicenseChecker) target).activity.startActivity(intent);
                ((LicenseChecker) target).activity.finish();
            }
        }
    }

    @Override
    public final void onSelectionCleared() {
    }
}
