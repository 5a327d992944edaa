package app.core;

/** Told on the main thread when startUpdateCheck has the config; success is false when the backend didn't answer. */
public interface ConfigListener {
    void onLoaded(AppConfig cfg, boolean success);
}
