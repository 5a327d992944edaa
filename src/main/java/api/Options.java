package api;

/** Plain data holder for source options — no behavior, just fields. */
public final class Options
{
	/**
	 * Fields default to false, 0 and empty strings.
	 */
	public boolean enabled;
	public boolean autoRetry;
	public int     port;

	public String username = "";
	public String password = "";
	public String server   = "";
}
