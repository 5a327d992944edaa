/*
 * Fetches the short EPG for one live stream and returns one of two shapes, chosen by use. The
 * request is built from the client's source credentials, and the JSON reply's epg_listings array
 * feeds both branches. With use 0, the entries are joined into a single display line of start time
 * and title. Otherwise each entry becomes a Programme, and the list is handed to NowNext.forTime
 * along with the current epoch seconds. Titles and descriptions are Base64-decoded, and times are
 * cut and formatted the same way in both branches.
 */
package api;

import android.util.Base64;

import app.core.MediaHelpers;
import app.core.NowNext;
import app.core.Programme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch short EPG (get_short_epg) for a single live stream and return
 * either a compact "HH:MM title • HH:MM title" string (use 0) or the
 * now/next programmes picked from the parsed listing (any other use).
 */
final class EpgFetcher implements Loader
{
	public final int use;                 // 0 → return String; otherwise → now/next from programme list
	final ApiClient client;
	final String streamId;
	/**
	 * Passed to MediaHelpers.formatClockTime to pick 12- or 24-hour clock text.
	 */
	final boolean hour24;

	public EpgFetcher(ApiClient client, String streamId, boolean hour24, int use)
	{
		this.use      = use;
		this.client = client;
		this.streamId = streamId;
		this.hour24 = hour24;
	}

	@Override public final Object load(String base) throws JSONException
	{
		// limit=2 asks the server for at most two listings, enough for now and next.
		String url = MediaHelpers.buildPlayerApiUrl(base, client.source.username, client.source.password, "get_short_epg",
			"&stream_id=" + MediaHelpers.urlEncode(streamId) + "&limit=2");

		JSONObject json = new JSONObject(HttpUtil.fetchString(url));

		if (use == 0)
		{
			JSONArray epg = json.optJSONArray("epg_listings");
			// A missing or empty listing yields an empty string rather than an exception.
			if (epg == null || epg.length() == 0) return "";
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < epg.length(); i++)
			{
				JSONObject program = epg.getJSONObject(i);
				String title = program.optString("title", "");
				// Titles are decoded as Base64; if decoding fails, the raw text is kept.
				try { title = new String(Base64.decode(title, Base64.DEFAULT), "UTF-8"); }
				catch (Exception ignored) {}
				String start    = program.optString("start", "");

				// For a "YYYY-MM-DD HH:MM:SS" value, characters 11 to 16 give "HH:MM"; strings of
				// 11 characters or fewer are formatted as they stand.
				if (start.length() > 11) start = start.substring(11, 16);
				start = MediaHelpers.formatClockTime(start, hour24);
				// The separator goes only between entries, so a single entry has none.
				if (buffer.length() > 0) buffer.append("  •  ");
				buffer.append(start).append(" ").append(title);
			}
			return buffer.toString();
		}
		else // programme list → now/next
		{
			JSONArray epg = json.optJSONArray("epg_listings");
			java.util.ArrayList<Programme> programmes = new java.util.ArrayList<>();
			if (epg != null)
			{
				for (int i = 0; i < epg.length(); i++)
				{
					JSONObject event = epg.optJSONObject(i);
					if (event == null) continue;
					Programme program    = new Programme();
					String title  = event.optString("title", "");
					try { title = new String(Base64.decode(title, Base64.DEFAULT), "UTF-8"); }
					catch (Exception ignored) {}
					program.name       = title;
					String desc = event.optString("description", "");
					try { desc = new String(Base64.decode(desc, Base64.DEFAULT), "UTF-8"); }
					catch (Exception ignored) {}
					program.note        = desc;
					String start  = event.optString("start", "");
					if (start != null && start.length() > 11) start = start.substring(11, 16);
					else if (start == null) start = "";
					// name and note hold the decoded title and description.
					program.startClock  = MediaHelpers.formatClockTime(start, hour24);
					String stop   = event.optString("end", "");
					// Listings without an "end" value fall back to the "stop" key.
					if (stop.isEmpty()) stop = event.optString("stop", "");
					if (stop != null && stop.length() > 11) stop = stop.substring(11, 16);
					else if (stop == null) stop = "";
					program.stopClock    = MediaHelpers.formatClockTime(stop, hour24);
					String sStartTs = event.optString("start_timestamp", "");
					long startTime = 0L;
					// A missing or non-numeric timestamp leaves the value at 0.
					try { startTime = Long.parseLong(sStartTs.trim()); }
					catch (Exception ignored) {}
					program.startTime = startTime;
					String sStopTs = event.optString("stop_timestamp", "");
					long stopTime = 0L;
					try { stopTime = Long.parseLong(sStopTs.trim()); }
					catch (Exception ignored) {}
					program.endTime = stopTime;
					// Some servers use "end_timestamp" instead of "stop_timestamp"
					if (stopTime == 0L)
					{
						String sEndTs = event.optString("end_timestamp", "");
						long endTime = 0L;
						try { endTime = Long.parseLong(sEndTs.trim()); }
						catch (Exception ignored) {}
						program.endTime = endTime;
					}
					programmes.add(program);
				}
			}
			// Milliseconds are divided by 1000 to get seconds; an empty programme list is still
			// passed on.
			long nowSecs = System.currentTimeMillis() / 1000L;
			return NowNext.forTime(programmes, nowSecs);
		}
	}
}
