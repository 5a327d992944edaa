/*
 * Runnable whose mode selects a home-screen job: refreshing the M3U playlist cache and handing
 * back to the UI thread, fitting the poster area, loading slides, starting the slideshow or
 * stepping it. The slide modes share slides and slideIndex with HomeActivity and lock slides while
 * touching them.
 */
package pt.ixravel.tugapro;

import api.ApiClient;
import api.StatusInfo;
import app.core.ResponseParser;
import app.store.CatalogRepository;
import app.store.SecureStore;

import java.util.Collections;
import java.util.Random;

final class HomeTask implements Runnable {
    final HomeActivity activity;
    public final int mode;
    public HomeTask(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // avanca para o slide seguinte; no fim da lista baralha e recomeca
    private void advanceSlide() {
        // Holding the list's lock means other code that also locks slides cannot change it between
        // the size check, the index step and the get.
        synchronized (activity.slides) {
            if (activity.slides.size() > 1) {
                if (activity.slideIndex + 1 < activity.slides.size()) {
                    activity.slideIndex++;
                    activity.showSlide(activity.slides.get(activity.slideIndex));
                } else if (activity.poolDone) {
                    Collections.shuffle(activity.slides, new Random());
                    activity.slideIndex = 0;
                    activity.showSlide(activity.slides.get(0));
                }
            }
        }
        // This reposts on every run, even when nothing changed, so the 6-second cycle continues
        // until this runnable is removed from the handler.
        activity.ui.postDelayed(this, 6000L);
    }

    public final void run(){
        switch (mode) {
            case 0:
                HomeActivity a = activity;
                // Only M3U sessions refetch. A failed fetch, or a reply that is not M3U, leaves
                // the saved cache as it was.
                if (CatalogRepository.isM3u(a.active)) {
                    try {
                        StatusInfo info = new ApiClient(a.active).fetchPlaylist();
                        if (ResponseParser.isM3u(info.message)) SecureStore.saveM3uCache(a, info.message);
                    } catch (Exception ignored) {}
                }
                // Caches are cleared whether or not the fetch worked, then work goes back to the
                // UI thread through DispatchTask mode 2.
                CatalogRepository.clearCaches();
                a.runOnUiThread(new DispatchTask(this, 2));
                return;
            case 1:
                activity.fitPosterZone();
                return;
            case 2:
                activity.loadSlides();
                return;
            case 3:
                synchronized (activity.slides) {
                    if (!activity.slides.isEmpty()) {
                        activity.slideIndex = 0;
                        activity.showSlide(activity.slides.get(0));
                    }
                }
                activity.startSlides();
                return;
            default:
                advanceSlide();
                return;
        }
    }
}
