package api;

import app.core.MediaHelpers;
import app.core.NowNext;
import app.store.CatalogSource;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The line's panel API for one catalog source: each request runs through a Loader, first on the
 * resolved (IP) base and then on the configured server, and play URLs are built on the same base.
 */
public final class ApiClient
{
	final CatalogSource source;

	public ApiClient(CatalogSource source) { this.source = source; }

	/** Tries the loader on each base in turn; the last failure is rethrown. */
	Object run(Loader loader) throws IOException, JSONException
	{
		ArrayList<String> bases = new ArrayList<>();
		bases.add(HttpUtil.resolveUrl(source.server));
		if (source.server != null && !source.server.equals(bases.get(0))) bases.add(source.server);
		Exception last = null;
		for (String base : bases)
		{
			try { return loader.load(base); }
			catch (Exception e) { last = e; }
		}
		if (last instanceof JSONException) throw (JSONException) last;
		if (last instanceof IOException) throw (IOException) last;
		throw (RuntimeException) last;
	}

	public JSONArray fetchStreams(String kind, String categoryId) throws IOException, JSONException
	{
		return (JSONArray) run(new StreamListFetcher(this, kind, categoryId));
	}

	public JSONArray fetchCategories(String kind) throws IOException, JSONException
	{
		return (JSONArray) run(new ApiFetcher(this, kind, 1));
	}

	/** get.php as m3u_plus; the status is not checked and the body is in message. */
	public StatusInfo fetchPlaylist() throws IOException
	{
		try { return (StatusInfo) run(new ApiFetcher(this, "ts", 0)); }
		catch (JSONException e) { throw new IOException(e); }
	}

	public JSONObject fetchMovieInfo(String vodId) throws IOException, JSONException
	{
		return (JSONObject) run(new ApiFetcher(this, vodId, 2));
	}

	public JSONObject fetchSeriesInfo(String seriesId) throws IOException, JSONException
	{
		return (JSONObject) run(new ApiFetcher(this, seriesId, 3));
	}

	/** Now/next for one channel; any failure gives NowNext.empty(false). */
	public NowNext fetchEpg(String streamId, boolean hour24)
	{
		try { return (NowNext) run(new EpgFetcher(this, streamId, hour24, 1)); }
		catch (Exception e) { return NowNext.empty(false); }
	}

	/** "HH:MM title  •  HH:MM title" for one channel; any failure gives "". */
	public String fetchText(String streamId, boolean hour24)
	{
		try { return (String) run(new EpgFetcher(this, streamId, hour24, 0)); }
		catch (Exception e) { return ""; }
	}

	/**
	 * The account as player_api answers it. With user_info.auth 1, enabled is set, username holds
	 * the status and password the expiry (unix seconds); port always holds the HTTP status and
	 * server the body; autoRetry marks no response at all.
	 */
	public Options fetchAccount()
	{
		Options options = new Options();
		try
		{
			StatusInfo response = (StatusInfo) run(base -> HttpUtil.fetchResponse(
				MediaHelpers.buildPlayerApiUrl(base, source.username, source.password, null, null)));
			options.port = response.code;
			options.server = response.message;
			JSONObject user = new JSONObject(response.message).optJSONObject("user_info");
			if (user != null && user.optInt("auth", 0) == 1)
			{
				options.enabled = true;
				options.username = user.optString("status", "");
				options.password = user.optString("exp_date", "");
			}
		}
		catch (IOException e) { options.autoRetry = true; }
		catch (Exception ignored) {}
		return options;
	}

	public String buildLiveUrl(String id, String format) { return buildStreamUrl("live", id, format); }

	public String buildMovieUrl(String id, String ext) { return buildStreamUrl("movie", id, ext); }

	public String buildSeriesUrl(String id, String ext) { return buildStreamUrl("series", id, ext); }

	/** base/live|movie|series/USER/PASS/ID.EXT on the resolved base. */
	private String buildStreamUrl(String path, String id, String ext)
	{
		return MediaHelpers.stripTrailingSlashes(HttpUtil.resolveUrl(source.server)) + "/" + path + "/"
			+ source.username + "/" + source.password + "/" + id + "." + ext;
	}
}
