/*
 * Runs one of several deferred actions chosen by mode. The target is cast to the type that mode
 * expects, so a target of the wrong type fails with ClassCastException. The actions are browse
 * reloads, a detail error message, recreating the home screen, player teardown, preview and
 * full-player media starts, a catalog gather for search, and a playlist refresh for settings.
 * Full-player starts compare the generation captured in the task with the activity's current
 * vlcGeneration and do nothing if a newer start has changed it.
 */
package pt.ixravel.tugapro;

import java.util.ArrayList;

import api.ApiClient;
import api.StatusInfo;
import app.core.ResponseParser;
import app.store.CatalogRepository;
import app.store.SecureStore;

final class DispatchTask implements Runnable {
    public final int mode;
    final Object target;

    public DispatchTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BrowseTask browseTask = (BrowseTask) this.target;
                browseTask.activity.freshEntry = false;
                BrowseActivity browseActivity = browseTask.activity;
                browseActivity.autoPortugalPending = false;
                String category = browseActivity.selectedCategory;
                // The reserved names "__fav" and "__recent" are saved lists and reload directly
                // through loadItems. Any other value, including null, goes through the category
                // reload.
                boolean savedList = "__fav".equals(category) || "__recent".equals(category);
                if (savedList) {
                    browseTask.activity.loadItems(browseTask.activity.selectedCategory);
                } else {
                    // An empty or null selection becomes a null presetCategory, so "" and null
                    // behave the same, while a name such as "Filmes" is passed on as the preset.
                    browseTask.activity.presetCategory = (browseTask.activity.selectedCategory == null || browseTask.activity.selectedCategory.isEmpty())
                            ? null : browseTask.activity.selectedCategory;
                    browseTask.activity.loadCategories();
                }
                return;
            case 1:
                ((DetailLoader) this.target).activity.plotView.setText("Erro a carregar a serie.");
                return;
            case 2:
                ((HomeTask) this.target).activity.recreate();
                return;
            case 3:
                PlayerHolder playerHolder = ((PlayerHolder) this.target);
                // Teardown order is listener removed, stop, views detached, player released, then
                // LibVLC released last. Each step has its own try, so one failing call does not
                // skip the steps after it.
                if (playerHolder.mediaPlayer != null) {
                    try {
                        ((PlayerHolder) this.target).mediaPlayer.setEventListener(null);
                    } catch (Exception exception) {}
                    try {
                        ((PlayerHolder) this.target).mediaPlayer.stop();
                    } catch (Exception exception) {}
                    try {
                        ((PlayerHolder) this.target).mediaPlayer.getVLCVout().detachViews();
                    } catch (Exception exception) {}
                    try {
                        ((PlayerHolder) this.target).mediaPlayer.release();
                    } catch (Exception exception) {}
                }
                if (playerHolder.libVlc != null) {
                    try {
                        ((PlayerHolder) this.target).libVlc.release();
                    } catch (Exception exception) {}
                }
                return;
            case 4:
                try {
                    // loadMedia uses the generation and URL captured in the task. The finally
                    // clears the recovering flag even if loadMedia throws, so the flag never stays
                    // set after this attempt.
                    PlaybackController previewPlayer = ((PreviewPlayerTask) this.target).player;
                    PlaybackController.loadMedia(((PreviewPlayerTask) this.target).generation, ((PreviewPlayerTask) this.target).url, previewPlayer);
                } finally {
                    ((PreviewPlayerTask) this.target).player.recovering.set(false);
                }
                return;
            case 5:
                PreviewVlcEventHandler releaseCheck = (PreviewVlcEventHandler) this.target;
                // When tryNextFormat returns false the controller is released; on true it is left
                // as it is.
                if (!PlaybackController.tryNextFormat(releaseCheck.controller)) {
                    releaseCheck.controller.release();
                }
                return;
            case 6:
                VlcEventHandler vlcEventHandler = (VlcEventHandler) this.target;
                vlcEventHandler.activity.fitVlcSurfaces();
                vlcEventHandler.activity.updatePipParams();
                return;
            case 7:
                try {
                    // A mismatch means vlcGeneration changed after this task was queued, so the
                    // stale start is dropped. recoveryInFlight is cleared in the finally either
                    // way.
                    boolean stillCurrent = ((PlayerStepRunnable) this.target).owner.generation == ((PlayerStepRunnable) this.target).owner.activity.vlcGeneration.get();
                    if (stillCurrent) {
                        ((PlayerStepRunnable) this.target).owner.activity.vlcStartMediaOnWorker(((PlayerStepRunnable) this.target).owner.mediaPath, ((PlayerStepRunnable) this.target).owner.generation);
                    }
                } finally {
                    ((PlayerStepRunnable) this.target).owner.activity.recoveryInFlight.set(false);
                }
                return;
            case 8:
                try {
                    // Resume state is reset before the restart: resumeMs 90000 leaves
                    // vlcResumeDone false, while 0 sets it true. Both auto-selection deadlines are
                    // set 12000 ms from now, and the no-video timer restarts at now.
                    if ((((PlaybackRetryRunnable) this.target).owner.generation == ((PlaybackRetryRunnable) this.target).owner.activity.vlcGeneration.get())) {
                        ((PlaybackRetryRunnable) this.target).owner.activity.vlcResumeMs = ((PlaybackRetryRunnable) this.target).owner.resumeMs;
                        ((PlaybackRetryRunnable) this.target).owner.activity.vlcResumeDone = !(((PlaybackRetryRunnable) this.target).owner.resumeMs > 0L);
                        ((PlaybackRetryRunnable) this.target).owner.activity.vlcSubAutoDeadline = System.currentTimeMillis() + 12000L;
                        ((PlaybackRetryRunnable) this.target).owner.activity.vlcAudioAutoDeadline = System.currentTimeMillis() + 12000L;
                        ((PlaybackRetryRunnable) this.target).owner.activity.noVideoMediaStartMs = System.currentTimeMillis();
                        ((PlaybackRetryRunnable) this.target).owner.activity.vlcStartMediaOnWorker(((PlaybackRetryRunnable) this.target).owner.source, ((PlaybackRetryRunnable) this.target).owner.generation);
                    }
                } finally {
                    ((PlaybackRetryRunnable) this.target).owner.activity.noVideoRetryInFlight = false;
                }
                return;
            case 9:
                // Same generation guard as mode 7, but with no flag to clear afterwards.
                boolean generationCurrent = ((PlayerTask) this.target).generation == ((PlayerTask) this.target).activity.vlcGeneration.get();
                if (generationCurrent) {
                    ((PlayerTask) this.target).activity.vlcStartMediaOnWorker(((PlayerTask) this.target).source, ((PlayerTask) this.target).generation);
                }
                return;
            case 10:
                ArrayList allItems = new ArrayList<>();
                // Each catalog type loads on its own, and an exception for one type is swallowed
                // so the others still contribute. The merged list, which may be empty, is posted
                // to the UI thread as UiTask mode 17.
                for (String type : new String[]{"live", "vod", "series"}) {
                    try {
                        allItems.addAll(CatalogRepository.loadItems((SearchActivity) this.target, ((SearchActivity) this.target).playlist, type));
                    } catch (Exception e) {}
                }
                ((SearchActivity) this.target).runOnUiThread(new UiTask(17, this, allItems));
                return;
            default:
                String message;
                try {
                    StatusInfo info = new ApiClient(((SettingsActivity) this.target).session).fetchPlaylist();
                    // The reply is checked in order. An M3U body is cached and the catalog caches
                    // are cleared so the next load reads the new list. A refused login or any
                    // other body only picks a message. Any exception from the fetch or the save
                    // picks the no-connection message. The chosen text is posted as UiTask mode
                    // 19.
                    if (ResponseParser.isM3u(info.message)) {
                        SecureStore.saveM3uCache((SettingsActivity) this.target, info.message);
                        CatalogRepository.clearCaches();
                        message = "Lista atualizada.";
                    } else if (ResponseParser.isLoginFailed(info.message)) {
                        message = "O servidor recusou a lista. Verifica a tua conta.";
                    } else {
                        message = "Resposta inesperada do servidor.";
                    }
                } catch (Exception exception) {
                    message = "Sem ligacao ao servidor. Tenta outra vez.";
                }
                ((SettingsActivity) this.target).runOnUiThread(new UiTask(19, this, message));
                return;
        }
    }
}
