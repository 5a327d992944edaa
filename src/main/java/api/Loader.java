package api;

import java.io.IOException;

import org.json.JSONException;

/** One request against one base URL; ApiClient.run tries it on each base in turn. */
interface Loader
{
	Object load(String base) throws IOException, JSONException;
}
