/*
 * Runs UI-thread continuations for many screens, each picked by kind and fed a target, usually the
 * task or screen that posted it, and a payload result. Several branches compare a sequence number
 * captured when work began with the screen's current counter (loadGen, generation, radioLogoSeq,
 * resolveSeq, vlcGeneration) and drop stale results. Kind 0 finishes a BrowseActivity category
 * load: it stores the items, filters, sets the status and may autoplay, focus or fetch the guide.
 * Other kinds refresh adapters, move focus, show errors, time engine tasks, apply login results,
 * draw PIN dots and fill search and settings lists.
 */
package pt.ixravel.tugapro;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

import app.core.MediaHelpers;
import api.VpnManager;
import app.store.CatalogItem;
import app.store.SecureStore;

final class UiTask implements Runnable {
    final Object target;
    public final int kind;
    final Object payload;

    public UiTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Builds the kind 13 task: payload is the typed PIN digits and target the TextView that shows
     * them as dots.
     */
    public UiTask(StringBuilder builder, TextView textView) {
        this.kind = 13;
        this.payload = builder;
        this.target = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0: {
                LoadItemsTask task = (LoadItemsTask) target;
                BrowseActivity activity = (BrowseActivity) task.owner;
                // Results from an older load are dropped once loadGen has moved on.
                if (task.generation == activity.loadGen) {
                    // hasQuery is read before the preset query is put in the box and cleared
                    // below, so the focus checks still see that a query came with the entry.
                    boolean hasQuery = activity.presetQuery != null && !activity.presetQuery.isEmpty();
                    List list = (List) payload;
                    activity.allItems = list;
                    String categoryKey = (String) task.categoryKey;
                    String type = activity.nameForCategory(categoryKey);
                    // An item with no group gets the category name, e.g. a blank-group item loaded
                    // under a category named News gets group News; an empty name leaves all groups
                    // as they are.
                    if (!type.isEmpty()) {
                        for (CatalogItem item : (List<CatalogItem>) activity.allItems) {
                            if (item.group == null || item.group.isEmpty()) {
                                item.group = type;
                            }
                        }
                    }
                    // The filter runs on the current search text before any preset query is
                    // written into the box.
                    activity.applyFilter(activity.searchBox.getText().toString());
                    activity.noteContentDataDelivered();
                    if (activity.presetQuery != null && !activity.presetQuery.isEmpty()) {
                        activity.searchBox.setText(activity.presetQuery);
                        activity.presetQuery = null;
                    }
                    // Initial focus runs once per fresh entry and only without a preset query:
                    // non-live modes focus the content, and live mode focuses the channel list
                    // when it exists, has rows and is not portrait.
                    if (!"live".equals(activity.mode) && activity.freshEntry && !hasQuery && !activity.initialFocusDone) {
                        activity.initialFocusDone = true;
                        activity.focusInitialContent();
                    }
                    if ("live".equals(activity.mode) && !activity.portraitLive && activity.channelList != null
                            && !activity.shown.isEmpty() && activity.freshEntry && !activity.initialFocusDone) {
                        activity.initialFocusDone = true;
                        activity.focusLiveList();
                    }
                    // An empty result picks its message by key: favourites, recent or any other
                    // category.
                    if (list.isEmpty()) {
                        activity.status.setText("__fav".equals(categoryKey)
                                ? "Ainda nao tens canais favoritos. Toque longo num canal para adicionar."
                                : "__recent".equals(categoryKey) ? "Ainda nao viste canais nesta conta."
                                : "Sem conteudos nesta categoria.");
                    } else {
                        // Otherwise the status shows the mode title and item count, e.g. a title
                        // followed by " · 42".
                        activity.status.setText(activity.titleForMode() + " \u00b7 " + list.size());
                    }
                    // The pending entry autoplay is consumed here whether or not anything plays.
                    if (activity.autoPortugalPending) {
                        activity.autoPortugalPending = false;
                        // externalPlayer is true when the live engine chosen from prefs is extapp;
                        // in that case the first row is selected and focused instead of played.
                        boolean externalPlayer = "extapp".equals(MediaHelpers.chooseEngine(
                                SecureStore.getPrefString(activity, "playerEngineLive", null),
                                SecureStore.getPrefString(activity, "playerEngine", null),
                                SecureStore.getPrefString(activity, "playerMode", null),
                                SecureStore.getPrefBoolean(activity, "extPlayer", false), "live"));
                        if (!activity.autoPortugalBlocked && !externalPlayer && activity.shown.size() > 0) {
                            // Playback starts only if nothing is previewed, the user started no
                            // playback and autoplay has not fired; autoplayFired is set first so
                            // this fires once.
                            if (activity.previewItem == null && !activity.userPlaybackStarted && !activity.autoplayFired
                                    && activity.shown.size() > 0) {
                                activity.autoplayFired = true;
                                activity.playFirstChannelOnEntry();
                            }
                        } else if (!activity.autoPortugalBlocked && externalPlayer && activity.shown.size() > 0
                                && activity.channelList != null) {
                            activity.channelList.setSelection(0);
                            activity.channelList.requestFocus();
                        }
                    }
                    // Wide preview uses the same once-only guard and starts the first shown item
                    // with its resolved URL.
                    if (activity.widePreview && activity.preview != null && activity.preview.isSupportedEngine()
                            && !activity.autoPortugalBlocked) {
                        if (activity.freshEntry && activity.previewItem == null && !activity.userPlaybackStarted
                                && !activity.autoplayFired && activity.shown.size() > 0) {
                            activity.autoplayFired = true;
                            CatalogItem first = (CatalogItem) activity.shown.get(0);
                            activity.startWidePreview(first, PlayerLauncher.resolveUrl(activity, activity.playlist, first));
                        }
                    }
                    // entrySelectionApplied limits applyEntrySelection to one run per live entry.
                    if ("live".equals(activity.mode) && activity.freshEntry && !activity.entrySelectionApplied
                            && activity.shown.size() > 0) {
                        activity.entrySelectionApplied = true;
                        activity.applyEntrySelection();
                    }
                    // The guide is fetched for live lists except in m3u mode.
                    if ("live".equals(activity.mode) && !activity.m3uMode) {
                        activity.fetchEpg(list);
                    }
                }
                return;
            }
            case 1: {
                // Both channel adapters are refreshed; payload is a channel id, and the wide
                // preview or expanded info is updated only when it matches the previewed item.
                BackgroundTask loadTask = (BackgroundTask) target;
                BrowseActivity browseActivity = (BrowseActivity) loadTask.target;
                if (browseActivity.channelAdapter != null) {
                    browseActivity.channelAdapter.notifyDataSetChanged();
                }
                if (browseActivity.portraitChannelAdapter != null) {
                    browseActivity.portraitChannelAdapter.notifyDataSetChanged();
                }
                if (browseActivity.widePreview && browseActivity.previewItem != null) {
                    String channelId = (String) payload;
                    if (channelId != null && channelId.equals(browseActivity.previewItem.id)) {
                        browseActivity.updateWidePreviewInfo();
                    }
                }
                if (browseActivity.liveExpanded && browseActivity.previewItem != null) {
                    String channelId = (String) payload;
                    if (channelId != null && channelId.equals(browseActivity.previewItem.id)) {
                        browseActivity.updateExpandInfo();
                    }
                }
                return;
            }
            // Kinds 2, 4, 18 and 20 all just request focus for the payload view.
            case 2:
                ((View) payload).requestFocus();
                return;
            case 3: {
                BrowseActivity browseActivity = (BrowseActivity) target;
                // On a load failure the status shows a generic error and a long toast carries the
                // exception message.
                browseActivity.status.setText("Erro ao carregar. Verifica a ligacao e tenta outra vez.");
                Toast.makeText(browseActivity, "Erro: " + ((Exception) payload).getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            case 4:
                ((View) payload).requestFocus();
                return;
            case 5: {
                // Adds a season header in the accent colour with an 18 top margin to the detail
                // content; payload is the season label.
                DetailLoader seasonLoader = (DetailLoader) target;
                TextView header = UiStyles.createTitle(seasonLoader.activity, "Temporada " + (String) payload, 17.0F);
                header.setTextColor(UiStyles.colorAccent);
                DetailActivity detailActivity = seasonLoader.activity;
                detailActivity.content.addView(header, UiStyles.topMarginParams(detailActivity, 18));
                return;
            }
            case 6: {
                DetailActivity detailActivity = (DetailActivity) target;
                View currentFocus = detailActivity.getCurrentFocus();
                // The payload layout takes focus only when nothing has focus or the favourite
                // button holds it.
                if (currentFocus == null || currentFocus == detailActivity.favBtn) {
                    ((LinearLayout) payload).requestFocus();
                }
                return;
            }
            case 7: {
                PlaybackController player = (PlaybackController) target;
                // Start and finish times are stamped around the runnable; any Throwable from it is
                // dropped, so the finish time is always set.
                player.engineTaskStartedMs.set(System.currentTimeMillis());
                try {
                    ((Runnable) payload).run();
                } catch (Throwable unused) {
                }
                player.engineTaskFinishedMs.set(System.currentTimeMillis());
                return;
            }
            case 8: {
                PreviewVlcEventHandler listener = (PreviewVlcEventHandler) target;
                // The controller is started with the payload status only while it is active.
                if (listener.controller.active) {
                    String status = (String) payload;
                    PlaybackController player = listener.controller;
                    player.start(status);
                }
                return;
            }
            case 9:
                // Only a MediaPlayer the controller still holds is stopped, and errors from stop
                // are ignored.
                if (((PlaybackController) target).mediaPlayer == (MediaPlayer) payload) {
                    try {
                        ((MediaPlayer) payload).stop();
                    } catch (Exception unused) {
                    }
                }
                return;
            case 10: {
                PreviewPlayerTask resolveTask = (PreviewPlayerTask) target;
                int seq = resolveTask.generation;
                PlaybackController player = resolveTask.player;
                // A resolved URL is used only if its generation still matches and the controller
                // is active; it is saved as currentUrl before playback starts.
                if (seq == player.generation.get() && player.active) {
                    String url = (String) payload;
                    player.currentUrl = url;
                    player.startPlayback(url);
                }
                return;
            }
            case 11: {
                AuthTask loginTask = (AuthTask) target;
                if (!loginTask.activity.isFinishing()) {
                    AuthResult result = (AuthResult) payload;
                    String error = result.message;
                    MainActivity mainActivity = loginTask.activity;
                    // A null message means success. A message with success set clears the VPN and
                    // stored sessions and shows the login with message and name; a message without
                    // it goes home.
                    if (error == null) {
                        mainActivity.onLoginSuccess(loginTask.credentials, result);
                    } else if (result.success) {
                        VpnManager.clearSession(mainActivity);
                        SecureStore.clearSession(mainActivity);
                        mainActivity.buildLogin(result.message, result.name);
                    } else {
                        mainActivity.goHome();
                    }
                }
                return;
            }
            case 12: {
                AuthTask loginTask = (AuthTask) target;
                // loginInFlight is cleared before the finishing check, so it resets even when the
                // result is not shown.
                loginTask.activity.loginInFlight = false;
                MainActivity mainActivity = loginTask.activity;
                if (!mainActivity.isFinishing()) {
                    AuthResult result = (AuthResult) payload;
                    if (result.message == null) {
                        mainActivity.onLoginSuccess(loginTask.credentials, result);
                    } else {
                        mainActivity.status.setText(result.message);
                        String detail = result.name;
                        // A null name leaves the detail line empty.
                        mainActivity.detail.setText(detail == null ? "" : detail);
                    }
                }
                return;
            }
            case 13: {
                // Four PIN dots, filled for each digit typed so far
                StringBuilder dots = new StringBuilder();
                // E.g. with 2 digits typed the text reads ● ● ○ ○, and 5 or more digits still show
                // four filled dots.
                for (int i = 0; i < 4; i++) {
                    if (i > 0) {
                        dots.append(' ');
                    }
                    dots.append(i < ((StringBuilder) payload).length() ? '\u25cf' : '\u25cb');
                }
                ((TextView) target).setText(dots.toString());
                return;
            }
            case 14: {
                PlayerActivity playerActivity = (PlayerActivity) target;
                // Applies the same timing wrapper as kind 7, stamped on the PlayerActivity.
                playerActivity.engineTaskStartedMs.set(System.currentTimeMillis());
                try {
                    ((Runnable) payload).run();
                } catch (Throwable unused) {
                }
                playerActivity.engineTaskFinishedMs.set(System.currentTimeMillis());
                return;
            }
            case 15: {
                PlayerTask logoTask = (PlayerTask) target;
                int seq = logoTask.generation;
                PlayerActivity playerActivity = logoTask.activity;
                // A logo applies only to the newest logo request in radio mode; a null bitmap
                // leaves the initials showing.
                if (seq == playerActivity.radioLogoSeq && playerActivity.radio) {
                    Bitmap bitmap = (Bitmap) payload;
                    if (bitmap != null) {
                        playerActivity.radioLogo.setImageBitmap(bitmap);
                        playerActivity.radioLogo.setVisibility(View.VISIBLE);
                        playerActivity.radioInitials.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 16: {
                StreamResolveTask resolveTask = (StreamResolveTask) target;
                int seq = resolveTask.seq;
                PlayerActivity playerActivity = resolveTask.activity;
                // Both resolveSeq and vlcGeneration must still match, and the player must not be
                // finishing, before the URL is stored and the engine started.
                if (seq == playerActivity.resolveSeq && !playerActivity.isFinishing()) {
                    int generation = playerActivity.vlcGeneration.get();
                    if (resolveTask.generation == generation) {
                        String url = (String) payload;
                        playerActivity.playUrl = url;
                        playerActivity.startEngineWithUrl(url);
                    }
                }
                return;
            }
            case 17: {
                DispatchTask screenTask = (DispatchTask) target;
                SearchActivity searchActivity = (SearchActivity) screenTask.target;
                // Replaces the search catalogue and marks it loaded; the status asks to check the
                // connection when empty or shows the title count.
                searchActivity.all.clear();
                List items = (List) payload;
                searchActivity.all.addAll(items);
                searchActivity.loaded = true;
                searchActivity.status.setText(items.isEmpty() ? "Sem catalogo disponivel. Verifica a ligacao."
                        : "Escreve para pesquisar em " + items.size() + " titulos.");
                return;
            }
            case 18:
                ((View) payload).requestFocus();
                return;
            case 19:
                // Shows the payload text as a long toast on the SettingsActivity.
                Toast.makeText((SettingsActivity) ((DispatchTask) target).target, (String) payload, Toast.LENGTH_LONG).show();
                return;
            case 20:
                ((View) payload).requestFocus();
                return;
            default: {
                BackgroundTask loadTask = (BackgroundTask) target;
                SettingsPageActivity page = (SettingsPageActivity) loadTask.target;
                // Removes the placeholder label held in loadTask.extra before the rows or the
                // note are added.
                page.content.removeView((TextView) loadTask.extra);
                List categories = (List) payload;
                // An empty list gives a connection note; otherwise each category gets a hide row
                // checked against the hidden ids saved for the section in loadTask.arg, and page
                // focus is set afterwards.
                if (categories.isEmpty()) {
                    page.note("Sem categorias para mostrar (verifica a ligacao).");
                } else {
                    page.note("Marca as categorias que queres ESCONDER nesta seccao. As marcadas deixam de aparecer na navegacao.");
                    String section = (String) loadTask.arg;
                    LinkedHashSet hidden = SecureStore.getHiddenStreamIds(page, section);
                    for (CatalogItem item : (List<CatalogItem>) categories) {
                        page.hideRow(item, hidden, section);
                    }
                    page.deliverPageFocus();
                }
                return;
            }
        }
    }
}
