package app.core;

/**
 * The update that showUpdateDialog offers: the address on the backend that the APK is downloaded
 * from.
 */
final class UpdateInfo {
    final String url;

    UpdateInfo(String url) {
        this.url = url;
    }
}
