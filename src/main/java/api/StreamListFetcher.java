package api;

import app.core.MediaHelpers;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One-shot fetch of a source's live/vod/series stream list from player_api
 * for a single base URL. Always returns a raw JSONArray.
 */
final class StreamListFetcher implements Loader
{
	final ApiClient client;
	final String streamType, categoryId;                 // "live"|"vod"|"series"; null = all

	StreamListFetcher(ApiClient client, String streamType, String categoryId)
	{
		this.client = client;
		this.streamType   = streamType;
		this.categoryId   = categoryId;
	}

	@Override public final Object load(String base) throws JSONException
	{
		// Any other value, null included, lists live streams.
		String action = "vod".equals(streamType) ? "get_vod_streams"
			: "series".equals(streamType) ? "get_series"
			: "get_live_streams";

		// A null category omits the parameter so all streams are requested; an empty string still
		// sends "&category_id=".
		String categoryParameter = categoryId == null ? "" : "&category_id=" + MediaHelpers.urlEncode(categoryId);

		String url = MediaHelpers.buildPlayerApiUrl(base, client.source.username, client.source.password, action, categoryParameter);
		// A body that is not a JSON array throws JSONException.
		return new JSONArray(HttpUtil.fetchString(url));
	}
}
