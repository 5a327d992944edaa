/*
 * Fetches a title's details through activity.client, turns the JSON into plain strings and posts
 * every result to the activity's UI thread as its own runnable. The movie branch posts either one
 * DetailUiUpdater or a PlotTextRunnable. The series branch posts a MetaUpdater first. It then
 * posts, for each season, a UiTask followed by one EpisodeRowAdder per episode. Because each post
 * comes from the same worker thread, the UI thread receives them in exactly that order.
 */
package pt.ixravel.tugapro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches details off the UI thread and hands every result over through runOnUiThread. Mode 0
 * loads movie info, and any other mode loads series info plus its episode lists.
 */
final class DetailLoader implements Runnable {
    /**
     * Supplies client, id, year and rating. The posted runnables reach it again through this
     * loader.
     */
    final DetailActivity activity;
    /**
     * The value 0 selects the movie branch, and every other value falls through to default.
     */
    public final int mode;

    public DetailLoader(DetailActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    JSONObject resp = activity.client.fetchMovieInfo(activity.id);
                    JSONObject info = resp.optJSONObject("info");
                    if (info == null) {
                        activity.runOnUiThread(new PlotTextRunnable(this, 0));
                        return;
                    }
                    // The date falls back through release_date, then releasedate, then the year
                    // the activity already holds, then "". For example, with neither key present
                    // and activity.year null, the date is "".
                    String date = info.optString("release_date", info.optString("releasedate", activity.year == null ? "" : activity.year));
                    String ratingVal = info.optString("rating", activity.rating == null ? "" : activity.rating);
                    String durationVal = info.optString("duration", "");
                    String genreVal = info.optString("genre", "");
                    String plotVal = info.optString("plot", info.optString("description", ""));
                    String castVal = info.optString("cast", "");
                    String directorVal = info.optString("director", "");
                    // backdrop_path may be an array or a plain string, and optJSONArray returns
                    // null for a string. So the first array entry is tried first and the plain
                    // string read is the fallback: ["a.jpg","b.jpg"] gives "a.jpg", while "b.jpg"
                    // gives "b.jpg".
                    JSONArray backdrops = info.optJSONArray("backdrop_path");
                    String backdropVal = "";
                    if (backdrops != null && backdrops.length() > 0) {
                        backdropVal = backdrops.optString(0, "");
                    }
                    if (backdropVal.isEmpty()) {
                        backdropVal = info.optString("backdrop_path", "");
                    }
                    activity.runOnUiThread(new DetailUiUpdater(this, date, ratingVal, durationVal, genreVal, plotVal, castVal, directorVal, backdropVal));
                    return;
                } catch (Exception e) {
                    // Any failure while fetching or reading posts PlotTextRunnable with 1, which
                    // is distinct from the 0 posted when the info object is missing.
                    activity.runOnUiThread(new PlotTextRunnable(this, 1));
                    return;
                }
            default:
                try {
                    JSONObject info = activity.client.fetchSeriesInfo(activity.id);
                    // basicInfo may be null. Every metadata string then becomes "", and the null
                    // state goes to MetaUpdater as a separate flag, while episodes are still
                    // processed.
                    JSONObject basicInfo = info.optJSONObject("info");

                    // Unlike the movie branch, releaseDate is tried before release_date, and there
                    // is no fallback to the activity's year.
                    String date = basicInfo == null ? "" : basicInfo.optString("releaseDate", basicInfo.optString("release_date", ""));
                    String ratingVal = basicInfo == null ? "" : basicInfo.optString("rating", "");
                    String genreVal = basicInfo == null ? "" : basicInfo.optString("genre", "");
                    String plotVal = basicInfo == null ? "" : basicInfo.optString("plot", "");
                    String castVal = basicInfo == null ? "" : basicInfo.optString("cast", "");
                    String directorVal = basicInfo == null ? "" : basicInfo.optString("director", "");

                    String backdropVal = "";
                    if (basicInfo != null) {
                        JSONArray backdrops = basicInfo.optJSONArray("backdrop_path");
                        if (backdrops != null && backdrops.length() > 0) {
                            backdropVal = backdrops.optString(0, "");
                        }
                        if (backdropVal.isEmpty()) {
                            backdropVal = basicInfo.optString("backdrop_path", "");
                        }
                    }

                    // Queued before any episode work, so the metadata reaches the UI first. If a
                    // later episode read throws, this update has already been posted.
                    activity.runOnUiThread(new MetaUpdater(this, date, ratingVal, genreVal, basicInfo == null, plotVal, castVal, directorVal, backdropVal));

                    JSONObject episodesData = info.optJSONObject("episodes");
                    if (episodesData != null) {
                        ArrayList<String> seasonKeys = new ArrayList<>();
                        Iterator<String> keys = episodesData.keys();
                        while (keys.hasNext()) {
                            seasonKeys.add(keys.next());
                        }
                        // The keys are copied into a list and sorted with NumericStringComparator.
                        // Season order therefore comes from that comparator, not from the JSON
                        // object's key iteration order.
                        Collections.sort(seasonKeys, new NumericStringComparator());

                        for (String sKey : seasonKeys) {
                            JSONArray epArray = episodesData.optJSONArray(sKey);
                            // A season whose value is not an array is skipped entirely and gets no
                            // UiTask.
                            if (epArray == null) continue;

                            // The season's UiTask is queued before its episode rows. runOnUiThread
                            // called from this worker thread queues them in call order.
                            activity.runOnUiThread(new UiTask(5, this, sKey));
                            for (int i = 0; i < epArray.length(); i++) {
                                // getJSONObject throws when an entry is not an object. That ends
                                // every remaining season in the catch below, but seasons and rows
                                // already posted stay.
                                JSONObject ep = epArray.getJSONObject(i);
                                String epId = ep.optString("id");
                                String epExt = ep.optString("container_extension", "mp4");
                                // Missing fields fall back on position. The third entry (i = 2)
                                // with no title or episode_num becomes "Episodio 3" with number 3,
                                // and a missing extension becomes mp4.
                                String epTitle = ep.optString("title", "Episodio " + (i + 1));
                                int epNum = ep.optInt("episode_num", i + 1);
                                JSONObject epInfo = ep.optJSONObject("info");
                                String epDuration = epInfo == null ? "" : epInfo.optString("duration", "");

                                activity.runOnUiThread(new EpisodeRowAdder(this, sKey, epId, epExt, epTitle, epNum, epDuration));
                            }
                        }
                    }
                } catch (Exception e) {
                    // On failure, DispatchTask with 1 is posted. The MetaUpdater and any rows
                    // posted earlier are not withdrawn.
                    activity.runOnUiThread(new DispatchTask(this, 1));
                }
                return;
        }
    }
}
