package api;

import app.core.MediaHelpers;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot fetch from a source's player_api.php or get.php, parameterized
 * by what to load: 0 = M3U playlist, 1 = categories, 2 = VOD info,
 * anything else = series info.
 */
final class ApiFetcher implements Loader
{
	public final int kind;
	final ApiClient client;
	final String id;                                    // cat type, vod id, series id, or playlist fmt

	public ApiFetcher(ApiClient client, String id, int kind) { this.kind = kind; this.client = client; this.id = id; }

	/** Loads VOD info (kind 2) or series info (any other kind) as raw JSON. */
	public final JSONObject fetchInfo(String base) throws JSONException
	{
		// Only kind 2 selects VOD; any other kind, 0 and 1 included, fetches series info when
		// called directly.
		switch (kind)
		{
			case 2: {
				String url = MediaHelpers.buildPlayerApiUrl(base, client.source.username, client.source.password, "get_vod_info", "&vod_id=" + MediaHelpers.urlEncode(id));
				// fetchString throws on HTTP 400+ or an empty body. A body that is not a JSON
				// object throws JSONException.
				return new JSONObject(HttpUtil.fetchString(url));
			}
			default: {
				// series info
				String url = MediaHelpers.buildPlayerApiUrl(base, client.source.username, client.source.password, "get_series_info", "&series_id=" + MediaHelpers.urlEncode(id));
				return new JSONObject(HttpUtil.fetchString(url));
			}
		}
	}

	@Override public final Object load(String base) throws IOException, JSONException
	{
		// Result type depends on kind: 0 gives StatusInfo, 1 gives JSONArray, and anything else
		// gives JSONObject.
		switch (kind)
		{
			case 0: {
				// M3U playlist
				String format = "m3u8".equals(id) ? "m3u8" : "ts";
				String url    = MediaHelpers.stripTrailingSlashes(base) + "/get.php?username=" + MediaHelpers.urlEncode(client.source.username) + "&password=" + MediaHelpers.urlEncode(client.source.password) + "&type=m3u_plus&output=" + format;
				// Returns a StatusInfo, not parsed JSON, with the status unchecked here; it uses
				// the 60 s read timeout.
				return HttpUtil.fetchLongResponse(url);
			}

			case 1: {
				// categories
				String action = "vod".equals(id) ? "get_vod_categories"
					: "series".equals(id) ? "get_series_categories"
					: "get_live_categories";
				String url = MediaHelpers.buildPlayerApiUrl(base, client.source.username, client.source.password, action, null);
				return new JSONArray(HttpUtil.fetchString(url));
			}

			case 2:
			default:
				return fetchInfo(base);
		}
	}
}
