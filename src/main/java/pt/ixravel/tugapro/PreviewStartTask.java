/*
 * Holds a preview request until it runs, then starts either the wide preview or the list preview
 * on the BrowseActivity.
 */
package pt.ixravel.tugapro;

import java.util.List;

import app.store.CatalogItem;

// Deferred preview start; skipped when a newer start request has been made since it was scheduled.
final class PreviewStartTask implements Runnable {
    final BrowseActivity browser;
    final int generation;
    final CatalogItem source;
    final String url;
    final List candidates;
    final int startIndex;

    PreviewStartTask(BrowseActivity browseActivity, int generation,
                     CatalogItem source, String url, List candidates, int startIndex) {
        this.browser = browseActivity;
        this.generation = generation;
        this.source = source;
        this.url = url;
        this.candidates = candidates;
        this.startIndex = startIndex;
    }

    @Override
    public final void run() {
        // pendingPreviewStart is cleared before the generation check, so it is null afterwards
        // even when this run is skipped as stale.
        browser.pendingPreviewStart = null;
        if (generation != browser.previewStartGen) return;
        if (browser.widePreview) {
            browser.startWidePreview(source, url);
        } else {
            browser.startPreview(source, candidates, startIndex);
        }
    }
}
