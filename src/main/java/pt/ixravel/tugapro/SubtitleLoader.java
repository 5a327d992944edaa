/*
 * Finds text subtitle tracks in a remote media source and keeps feeding their cues to a Handler
 * while playback runs. start() launches a daemon worker thread that runs a ProbeRunnable.
 * loadSource chooses Matroska, MP4 or HLS handling from the URL extension, and the container
 * detected in the first 512 bytes overrides that choice. Each branch fills the shared
 * SubtitleScanState (track labels, active track, cue count, state code) and posts the track list.
 * It then loops while running is set, watching requestedTrack, which selectTrack sets from other
 * threads; stop() clears running, interrupts the worker and cancels the current download.
 */
package pt.ixravel.tugapro;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import api.HttpUtil;
import api.SubtitleDownload;
import app.core.CachedDataSource;
import app.core.Cue;
import app.core.HlsSubtitleTrack;
import app.core.MatroskaCueReader;
import app.core.MatroskaInfo;
import app.core.MatroskaTrack;
import app.core.MediaHelpers;
import app.core.Mp4Sample;
import app.core.Mp4Track;
import app.core.Playlist;
import app.core.Segment;
import app.core.SubtitleScanState;
import app.core.WebVttDocument;
import app.io.StreamUtils;

public final class SubtitleLoader {
  private final String uri;
  private final String language;
  private final File cacheDir;
  /**
   * The Matroska loop reads this playback position to pick its prefetch window; a null reference
   * counts as position 0.
   */
  private final AtomicInteger position;
  final ListenerMarker listener;
  private final Handler handler;
  /**
   * Volatile because stop() clears it from another thread; every cue loop checks it on each pass.
   */
  private volatile boolean running;
  private Thread worker;
  /**
   * Shared with readers on other threads; its tracks list is rebuilt only while holding the list's
   * own lock.
   */
  final SubtitleScanState state = new SubtitleScanState();
  /**
   * Index of a track asked for by selectTrack, or -1 for none. A loop takes it only when it is in
   * range and differs from the current track, and then resets it to -1; any other value is left as
   * it is.
   */
  private volatile int requestedTrack = -1;
  /**
   * The download in use, kept so stop() can cancel it.
   */
  private volatile SubtitleDownload currentSource;

  public SubtitleLoader(Context context, String uri, AtomicInteger position, ListenerMarker listener, Handler handler, String language) {
    this.uri = uri;
    // Normalised once here; every track pick compares against this value.
    this.language = MediaHelpers.normalizeLanguage(language);
    // With no context, downloads get a null cache directory.
    this.cacheDir = context == null ? null : context.getCacheDir();
    this.position = position;
    this.listener = listener;
    this.handler = handler;
  }

  /**
   * Runs on the worker thread. It classifies the source and then hands off to the matching loader;
   * once that loader has found a track, it does not return until running is false. Type codes: 1
   * Matroska/WebM, 2 MP4/M4V/MOV, 3 HLS playlist, 0 unknown.
   */
  static void loadSource(SubtitleLoader loader) throws IOException {
    String url = loader.uri;
    int type = 0;
    if (url != null) {
      // Query and fragment are cut so the extension test sees only the path: "v.mkv?t=1#x" becomes
      // "v.mkv" and gives type 1.
      int q = url.indexOf('?');
      if (q >= 0) url = url.substring(0, q);
      int h = url.indexOf('#');
      if (h >= 0) url = url.substring(0, h);
      String lower = url.toLowerCase();
      if (lower.endsWith(".mkv") || lower.endsWith(".webm")) type = 1;
      else if (lower.endsWith(".mp4") || lower.endsWith(".m4v") || lower.endsWith(".mov")) type = 2;
      else if (lower.endsWith(".m3u8")) type = 3;
    }
    // Detecta por magic bytes; sobrescreve extensão (pode estar errada)
    SubtitleDownload probe = null;
    try {
      probe = new SubtitleDownload(loader.cacheDir, loader.uri);
      // Published before the read so stop() can cancel the header download too.
      loader.currentSource = probe;
      byte[] head = StreamUtils.readFully(probe, 0, 512);
      int detected = MediaHelpers.detectContainerType(head, head.length);
      // A detected value of 0 means unrecognised and keeps the extension's type; any failure above
      // also keeps it.
      if (detected != 0) type = detected;
    } catch (Exception ignored) {
    }
    if (type == 1) {
      loader.state.engineName = "MKV";
      if (probe == null)
        loader.currentSource = probe = new SubtitleDownload(loader.cacheDir, loader.uri);
      CachedDataSource source = new CachedDataSource(probe);
      MatroskaInfo matroska = MediaHelpers.parseMatroska(source);
      // Faixas de legenda (tipo 17) com codec de texto
      List<MatroskaTrack> subTracks = new ArrayList<>();
      for (MatroskaTrack track : (ArrayList<MatroskaTrack>) matroska.tracks) {
        if (track.type != 17 || track.codecId == null) continue;
        String codec = track.codecId.trim().toUpperCase();
        if (codec.equals("S_TEXT/UTF8") || codec.equals("S_TEXT/ASCII") || codec.equals("S_TEXT/ASS")
            || codec.equals("S_TEXT/SSA") || codec.equals("S_TEXT/WEBVTT")) subTracks.add(track);
      }
      // Encoded tracks stay in subTracks but are never offered for selection.
      List<MatroskaTrack> plainTracks = new ArrayList<>();
      for (MatroskaTrack track : subTracks)
        if (!track.encoded) plainTracks.add(track);
      if (plainTracks.isEmpty()) {
        if (!subTracks.isEmpty()) {
          // State 6 means text tracks exist but every one of them is flagged encoded.
          loader.state.state = 6;
        } else {
          // Sem faixas de texto: o estado depende do codec da faixa de legenda que seria escolhida
          boolean textPicked = false;
          List<MatroskaTrack> bmpTracks = new ArrayList<>();
          for (MatroskaTrack track : (ArrayList<MatroskaTrack>) matroska.tracks)
            if (track.type == 17) bmpTracks.add(track);
          if (!bmpTracks.isEmpty()) {
            String[] bmpLabels = new String[bmpTracks.size()];
            String[] bmpCodecs = new String[bmpTracks.size()];
            boolean[] bmpForced = new boolean[bmpTracks.size()];
            for (int i = 0; i < bmpTracks.size(); i++) {
              bmpLabels[i] = bmpTracks.get(i).language;
              bmpCodecs[i] = bmpTracks.get(i).name;
              bmpForced[i] = bmpTracks.get(i).forced || MediaHelpers.isForcedTrack(bmpTracks.get(i).name);
            }
            // This is the same language pick used for text tracks, run over every track of the
            // subtitle type, and here it only decides the state code.
            int bmpIdx = MediaHelpers.pickIndexByLanguage(bmpLabels, bmpCodecs, bmpForced, loader.language);
            if (bmpIdx >= 0) {
              MatroskaTrack picked = bmpTracks.get(bmpIdx);
              if (picked.type == 17 && SubtitleScanState.isBitmapCodec(picked.codecId)) textPicked = true;
            }
          }
          // With no text track, state 3 is used only when the language pick lands on an image codec.
          // Otherwise the state is 2.
          loader.state.state = textPicked ? 3 : 2;
        }
        // These early outcomes post only the state; no track list is sent.
        loader.postStateUpdate();
        return;
      }
      String[] labels = new String[plainTracks.size()];
      String[] codecs = new String[plainTracks.size()];
      boolean[] forced = new boolean[plainTracks.size()];
      for (int i = 0; i < plainTracks.size(); i++) {
        labels[i] = plainTracks.get(i).language;
        codecs[i] = plainTracks.get(i).name;
        forced[i] = plainTracks.get(i).forced || MediaHelpers.isForcedTrack(plainTracks.get(i).name);
      }
      // Index into plainTracks of the track that best matches the preferred language.
      int bestIndex = MediaHelpers.pickIndexByLanguage(labels, codecs, forced, loader.language);
      // The lock is taken on the list itself, so a reader holding the same lock never sees it half
      // rebuilt.
      synchronized (loader.state.tracks) {
        loader.state.tracks.clear();
        for (int i = 0; i < plainTracks.size(); i++) loader.state.tracks.add(
            MediaHelpers.appendForcedSuffix(
                SubtitleScanState.describeTrack(
                    plainTracks.get(i).language, plainTracks.get(i).name, plainTracks.get(i).codecId),
                i < forced.length && forced[i]));
      }
      loader.state.activeTrack = bestIndex >= 0 ? MediaHelpers.appendForcedSuffix(
          SubtitleScanState.normalizeLanguage(plainTracks.get(bestIndex).language, plainTracks.get(bestIndex).name),
          bestIndex < forced.length && forced[bestIndex]) : "";
      // cueCount stays -1 until the loop posts the first cues.
      loader.state.cueCount = -1;
      loader.state.state = 1;
      // The track list goes out before any cues, with bestIndex marked as selected.
      loader.postTracks(labels, codecs, forced, bestIndex);

      MatroskaTrack track = plainTracks.get(bestIndex);
      MatroskaCueReader reader = new MatroskaCueReader(source, matroska, track);
      int lastBlocks = -1;
      long lastEnd = -1;
      while (loader.running) {
        int nextRequest = loader.requestedTrack;
        // A switch replaces the reader and resets lastBlocks and lastEnd, so the new track's first
        // cues are always posted.
        if (nextRequest >= 0 && nextRequest < plainTracks.size() && nextRequest != bestIndex) {
          bestIndex = nextRequest;
          track = plainTracks.get(bestIndex);
          loader.requestedTrack = -1;
          loader.state.activeTrack = MediaHelpers.appendForcedSuffix(
              SubtitleScanState.normalizeLanguage(labels[bestIndex], codecs[bestIndex]),
              forced[bestIndex]);
          loader.state.cueCount = -1;
          reader = new MatroskaCueReader(source, matroska, track);
          // An empty list is posted at once, so the previous track's cues are replaced straight
          // away.
          loader.postCues(bestIndex, new ArrayList<Cue>());
          lastBlocks = -1;
          lastEnd = -1;
        }

        int currentPos = loader.position == null ? 0 : loader.position.get();
        try {
          // Blocks are read from 10000 before the position to 120000 after it: position 30000
          // gives 20000 to 150000, and near the start the lower bound is held at 0. Prefetch
          // errors are ignored and retried on the next pass.
          reader.prefetch(Math.max(0, currentPos - 10000), currentPos + 120000L);
        } catch (Exception ignored) {
        }
        ArrayList<Cue> blocks = reader.getCues();
        long endMs = blocks.isEmpty() ? -1 : blocks.get(blocks.size() - 1).endMs;
        // Cues are reposted only when their count or the last cue's end changes (endMs is -1 for
        // an empty list), so an idle pass sends nothing.
        if (blocks.size() != lastBlocks || endMs != lastEnd) {
          lastBlocks = blocks.size();
          loader.state.cueCount = blocks.size();
          loader.postCues(bestIndex, blocks);
          lastEnd = endMs;
        }
        try {
          // Polls every 450 ms; an interrupt from stop() ends the sleep early, and the loop
          // condition then sees running false.
          Thread.sleep(450);
        } catch (InterruptedException ignored) {
        }
      }
      return;
    }
    if (type == 2) {
      loader.state.engineName = "MP4";
      loader.loadMp4(probe);
      return;
    }
    if (type == 3) {
      loader.state.engineName = "HLS";
      // HLS data is fetched through HttpUtil, so the header download is cancelled and dropped
      // here.
      if (probe != null) {
        try {
          probe.cancel();
        } catch (Exception ignored) {
        }
        // Cleared only if currentSource still holds this probe.
        if (loader.currentSource == probe) loader.currentSource = null;
      }
      loader.loadHls();
    } else {
      // Any other container is reported as state 4, and the worker ends.
      loader.state.state = 4;
      loader.postStateUpdate();
    }
  }

  private void postCues(int selected, ArrayList<Cue> cues) {
    // A copy is posted: HLS refreshes go on adding to and sorting the worker's own list.
    handler.post(new VlcEventTask(this, selected, new ArrayList<>(cues), 3));
  }

  final void postStateUpdate() {
    handler.post(new ProbeRunnable(this, 1));
  }

  private void postTracks(String[] labels, String[] codecs, boolean[] forced, int selected) {
    handler.post(new LoadItemsTask(this, labels, codecs, forced, selected, 1));
  }

  /**
   * Fetches the media playlist at probe.url and downloads only segments whose URI is not yet in
   * segmentUrls. It shifts each fragment's cues onto the playback timeline and appends them to
   * probe.items. Returns true only when new cues were added; a failure to fetch or parse the
   * playlist returns false.
   */
  private static boolean fetchSegments(ProbeState probe) {
    boolean updated = false;
    try {
      String content = HttpUtil.fetchContent(probe.url);
      Playlist playlist = MediaHelpers.parseHlsPlaylist(content, probe.url);
      // probe.active takes the playlist's complete flag; loadHls stops refreshing once it is true.
      probe.active = playlist.complete;
      for (int i = 0; i < playlist.segments.size(); i++) {
        Segment segment = (Segment) playlist.segments.get(i);
        if (!probe.segmentUrls.contains(segment.uri)) {
          // The URI is recorded before the download, so a segment whose fetch fails is skipped
          // from then on and not retried.
          probe.segmentUrls.add(segment.uri);
          String fragmentContent;
          try {
            fragmentContent = HttpUtil.fetchContent(segment.uri);
          } catch (Exception fetchError) {
            continue;
          }
          WebVttDocument fragment = MediaHelpers.parseWebVtt(fragmentContent);
          // The offset is taken once, from the first fragment with an MPEGTS time. For example,
          // mpegTsMs 65000 with 60000 of segments before it gives a timestamp of 5000.
          if (fragment.mpegTsMs >= 0 && probe.timestamp < 0) {
            probe.timestamp = fragment.mpegTsMs - playlist.durationUntil(i);
          }
          // Without MPEGTS timing, a fragment starts at the summed duration of the segments before
          // it.
          long fragmentStart = playlist.durationUntil(i);
          long fragmentEnd = fragment.mpegTsMs;
          if (fragmentEnd >= 0 && probe.timestamp >= 0) {
            // Example with timestamp 5000: a fragment with mpegTsMs 75000 and localMs 2000 starts
            // at 75000 - 5000 - 2000 = 68000.
            fragmentStart = fragmentEnd - probe.timestamp - Math.max(0, fragment.localMs);
          }
          for (Cue cue : (ArrayList<Cue>) fragment.cues) {
            probe.items.add(new Cue(cue.startMs + fragmentStart, cue.endMs + fragmentStart, cue.text));
          }
          if (!fragment.cues.isEmpty()) updated = true;
        }
      }
      // items is sorted by start only when new cues arrived.
      if (updated) MediaHelpers.sortByStart(probe.items);
    } catch (Exception ignored) {
      return false;
    }
    return updated;
  }

  /**
   * Reads the master playlist, collects subtitle renditions and narrows them to the group named by
   * the first variant stream. It picks one by language and keeps refreshing its cues. A null
   * manifest, or no usable entries, ends with state 2.
   */
  private void loadHls() throws IOException {
    String manifest = HttpUtil.fetchContent(uri);
    String name = uri;
    List<HlsSubtitleTrack> tracks = new ArrayList<>();
    if (manifest != null)
      for (String line : manifest.replace("\r", "").split("\n")) {
        line = line.trim();
        // Only SUBTITLES entries with a non-empty URI are kept.
        if (line.startsWith("#EXT-X-MEDIA:") && "SUBTITLES".equals(MediaHelpers.extractHeaderAttribute(line, "TYPE"))) {
          String uri = MediaHelpers.extractHeaderAttribute(line, "URI");
          if (uri != null && !uri.isEmpty()) {
            HlsSubtitleTrack media = new HlsSubtitleTrack();
            String groupId = MediaHelpers.extractHeaderAttribute(line, "GROUP-ID");
            media.groupId = groupId != null ? groupId : "";
            String trackName = MediaHelpers.extractHeaderAttribute(line, "NAME");
            media.name = trackName != null ? trackName : "";
            String language = MediaHelpers.extractHeaderAttribute(line, "LANGUAGE");
            media.language = language != null ? language : "";
            // The rendition URI is resolved against the master playlist's URL.
            media.uri = MediaHelpers.resolveUrl(name, uri);
            boolean def = "YES".equals(MediaHelpers.extractHeaderAttribute(line, "DEFAULT"));
            media.forced = "YES".equals(MediaHelpers.extractHeaderAttribute(line, "FORCED"));
            tracks.add(media);
          }
        }
      }
    if (tracks.isEmpty()) {
      state.state = 2;
      postStateUpdate();
      return;
    }
    // Se houver EXT-X-STREAM-INF:SUBTITLES="xxx", filtrar por esse GROUP-ID
    String targetGroup = null;
    if (manifest != null) {
      for (String line : manifest.replace("\r", "").split("\n")) {
        line = line.trim();
        if (line.startsWith("#EXT-X-STREAM-INF:")) {
          String subGroup = MediaHelpers.extractHeaderAttribute(line, "SUBTITLES");
          if (subGroup != null && !subGroup.isEmpty()) {
            targetGroup = subGroup;
            break;
          }
        }
      }
    }
    // When no rendition belongs to the target group, the full list is kept instead of an empty
    // one.
    if (targetGroup != null && !targetGroup.isEmpty()) {
      List<HlsSubtitleTrack> filtered = new ArrayList<>();
      for (HlsSubtitleTrack media : tracks) {
        if (targetGroup.equals(media.groupId)) filtered.add(media);
      }
      if (!filtered.isEmpty()) tracks = filtered;
    }
    String[] labels = new String[tracks.size()];
    String[] codecs = new String[tracks.size()];
    boolean[] forced = new boolean[tracks.size()];
    for (int i = 0; i < tracks.size(); i++) {
      labels[i] = tracks.get(i).language;
      codecs[i] = tracks.get(i).name;
      forced[i] = tracks.get(i).forced || MediaHelpers.isForcedTrack(tracks.get(i).name);
    }
    int bestIndex = MediaHelpers.pickIndexByLanguage(labels, codecs, forced, language);
    synchronized (state.tracks) {
      state.tracks.clear();
      // "WEBVTT" is passed as the codec for every HLS track.
      for (int i = 0; i < tracks.size(); i++) state.tracks.add(
          MediaHelpers.appendForcedSuffix(
              SubtitleScanState.describeTrack(labels[i], codecs[i], "WEBVTT"),
              forced[i]));
    }
    state.activeTrack = bestIndex >= 0 ? MediaHelpers.appendForcedSuffix(
        SubtitleScanState.normalizeLanguage(labels[bestIndex], codecs[bestIndex]),
        forced[bestIndex]) : "";
    state.cueCount = -1;
    state.state = 1;
    postTracks(labels, codecs, forced, bestIndex);

    HlsSubtitleTrack active = tracks.get(bestIndex);
    ProbeState playlist = new ProbeState();
    playlist.url = active.uri;
    // The first fetch is posted even when it found nothing, so cueCount leaves -1.
    fetchSegments(playlist);
    state.cueCount = playlist.items.size();
    postCues(bestIndex, playlist.items);
    while (running) {
      int nextRequest = requestedTrack;
      if (nextRequest >= 0 && nextRequest < tracks.size() && nextRequest != bestIndex) {
        bestIndex = nextRequest;
        active = tracks.get(bestIndex);
        requestedTrack = -1;
        state.activeTrack = MediaHelpers.appendForcedSuffix(
            SubtitleScanState.normalizeLanguage(labels[bestIndex], codecs[bestIndex]),
            forced[bestIndex]);
        playlist = new ProbeState();
        playlist.url = active.uri;
        fetchSegments(playlist);
        state.cueCount = playlist.items.size();
        postCues(bestIndex, playlist.items);
        continue;
      }
      // A playlist reported complete is not fetched again; the loop then only checks for track
      // switches every 600 ms.
      if (playlist.active) {
        try {
          Thread.sleep(600);
        } catch (InterruptedException ignored) {
        }
        continue;
      }
      try {
        // Otherwise the playlist is refreshed every 12000 ms.
        Thread.sleep(12000);
      } catch (InterruptedException ignored) {
      }
      // running is checked again because stop() may have ended the long sleep early.
      if (running && fetchSegments(playlist)) {
        state.cueCount = playlist.items.size();
        postCues(bestIndex, playlist.items);
      }
    }
  }

  /**
   * Lê as faixas de legenda de um MP4/MOV e publica os cues da faixa escolhida
   * à medida que as respetivas amostras ficam disponíveis no stream.
   */
  private void loadMp4(SubtitleDownload download) throws IOException {
    // download is null when loadSource could not create the probe.
    if (download == null) {
      download = new SubtitleDownload(cacheDir, uri);
      currentSource = download;
    }
    CachedDataSource source = new CachedDataSource(download);
    List<Mp4Track> tracks = MediaHelpers.parseMp4Tracks(source);
    List<Mp4Track> subTracks = new ArrayList<>();
    for (Mp4Track t : tracks) if (t.isSubtitle()) subTracks.add(t);
    if (subTracks.isEmpty()) {
      state.state = 2;
      postStateUpdate();
      return;
    }
    String[] labels = new String[subTracks.size()];
    String[] names = new String[subTracks.size()];
    boolean[] forced = new boolean[subTracks.size()];
    for (int i = 0; i < subTracks.size(); i++) {
      labels[i] = subTracks.get(i).language;
      names[i] = subTracks.get(i).name;
      // Forced status here comes only from the track name.
      forced[i] = MediaHelpers.isForcedTrack(subTracks.get(i).name);
    }
    int selected = MediaHelpers.pickIndexByLanguage(labels, names, forced, language);
    synchronized (state.tracks) {
      state.tracks.clear();
      for (int i = 0; i < subTracks.size(); i++) {
        state.tracks.add(MediaHelpers.appendForcedSuffix(
            SubtitleScanState.describeTrack(labels[i], names[i], subTracks.get(i).codec),
            forced[i]));
      }
    }
    state.activeTrack = selected >= 0 ? MediaHelpers.appendForcedSuffix(
        SubtitleScanState.normalizeLanguage(labels[selected], names[selected]),
        forced[selected]) : "";
    state.cueCount = -1;
    state.state = 1;
    postTracks(labels, names, forced, selected);
    // Acumulador de cues parsados — re-extraído por faixa quando mudamos.
    ArrayList<Cue> accumulated = new ArrayList<>();
    // Index of the next sample not yet read; samples below it are already in accumulated.
    int cuesIndexReadAt = 0;
    boolean doneWithTrack = false;
    while (running) {
      int nextRequest = requestedTrack;
      if (nextRequest >= 0 && nextRequest < subTracks.size() && nextRequest != selected) {
        selected = nextRequest;
        requestedTrack = -1;
        state.activeTrack = MediaHelpers.appendForcedSuffix(
            SubtitleScanState.normalizeLanguage(labels[selected], names[selected]),
            forced[selected]);
        state.cueCount = -1;
        accumulated = new ArrayList<>();
        cuesIndexReadAt = 0;
        doneWithTrack = false;
        postCues(selected, new ArrayList<Cue>());
      }
      if (!doneWithTrack) {
        Mp4Track track = subTracks.get(selected);
        // Limite conhecido do stream; amostras além dele ficam para a próxima volta.
        long streamSize;
        // Falls back to getEnd() when the size is unknown; -1 from both means no limit.
        try { streamSize = source.getSize(); } catch (Exception e) { streamSize = -1; }
        if (streamSize < 0) {
          try {
            streamSize = source.getEnd();
          } catch (Exception e) { streamSize = -1; }
        }
        int firstNewIdx = Math.max(0, cuesIndexReadAt);
        // Conta quantas amostras ficaram para ler sem ultrapassar o stream disponível.
        int endIdx;
        // endIdx stops at the first sample beyond the available data, so later samples wait for a
        // later pass even if their own bytes are present.
        for (endIdx = firstNewIdx; endIdx < track.samples.size(); endIdx++) {
          Mp4Sample entry = (Mp4Sample) track.samples.get(endIdx);
          // A sample is read only once offset + size fits within streamSize. With an unknown
          // size (-1), every sample is read.
          if (streamSize >= 0 && entry.offset + entry.size > streamSize) break;
        }
        if (endIdx > firstNewIdx) {
          // Reads samples from firstNewIdx up to but not including endIdx, with accumulated as the
          // target list.
          MediaHelpers.readSubtitleSamples(source, track, firstNewIdx, endIdx, accumulated);
          // Reordena e propaga.
          ArrayList<Cue> sorted = new ArrayList<>(accumulated);
          MediaHelpers.sortByStart(sorted);
          // Fixa endMs vazio: próxima amostra marca o fim; útima ganha +2500ms
          for (int i = 0; i < sorted.size(); i++) {
            Cue source_cue = sorted.get(i);
            if (source_cue.endMs <= source_cue.startMs) {
              long next = (i + 1 < sorted.size()) ? sorted.get(i + 1).startMs : source_cue.startMs + 2500;
              // The gap is held between 800 and 8000. Start 10000 with the next cue at 10300 gives
              // max(10300, 10800) = 10800. A last cue at 10000 gets 12500, and a next cue at 30000
              // is capped at 18000.
              long fixed = Math.min(Math.max(next, source_cue.startMs + 800), source_cue.startMs + 8000);
              sorted.set(i, new Cue(source_cue.startMs, fixed, source_cue.text));
            }
          }
          state.cueCount = sorted.size();
          postCues(selected, sorted);
          cuesIndexReadAt = endIdx;
        }
        // Once every sample is read, the loop only watches for track switches every 300 ms.
        if (cuesIndexReadAt >= track.samples.size()) {
          // Leu todas as amostras da faixa.
          doneWithTrack = true;
        }
      }
      try { Thread.sleep(300); } catch (InterruptedException ignored) {}
    }
  }

  public final void start() {
    running = true;
    // A daemon thread does not keep the JVM alive on its own; the name labels it in thread dumps.
    worker = new Thread(new ProbeRunnable(this, 0), "tugapro-subs");
    worker.setDaemon(true);
    worker.start();
  }

  public final SubtitleScanState getState() {
    return state;
  }

  public final void stop() {
    running = false;
    Thread thread = worker;
    // The interrupt cuts short the worker's sleep between polls.
    if (thread != null) thread.interrupt();
    // Aborta o download ativo para destravar o worker
    SubtitleDownload source = currentSource;
    if (source != null) {
      try {
        source.cancel();
      } catch (Exception ignored) {
      }
      currentSource = null;
    }
  }

  public final void selectTrack(int track) {
    // Takes effect on the worker's next pass; out-of-range values and the current index are
    // ignored by the loops.
    requestedTrack = track;
  }
}
