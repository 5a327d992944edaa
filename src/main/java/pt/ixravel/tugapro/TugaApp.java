/*
 * Runs once per process at startup, setting up NetworkGuard before the configuration is loaded
 * early.
 */
package pt.ixravel.tugapro;

import android.app.Application;

import app.core.MediaHelpers;
import app.core.NetworkGuard;

public class TugaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkGuard.init(this);
        // pré-carrega a configuração; erros são ignorados
        try { MediaHelpers.getConfig(this); } catch (Exception ignored) {}
    }
}
