package api;

import android.content.Context;

import app.store.SecureStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Shared low-level HTTP helpers. Also hosts the DNS hostname → IP resolver
 * used at play-time.
 */
public abstract class HttpUtil
{
	/** Application context used to persist the DNS cache. */
	private static volatile Context appContext = null;

	/**
	 * Stores the application context so the DNS cache can persist across
	 * app restarts. Safe to call more than once.
	 */
	public static void setContext(Context context)
	{
		// Keeps only the application context, so this static field never holds an Activity; a null
		// argument leaves the earlier context in place.
		if (context != null) appContext = context.getApplicationContext();
	}

	/**
	 * In-memory DNS cache for a single host, also persisted through SecureStore
	 * when a context is set.
	 */
	private static volatile String cachedHost = "";
	private static volatile String resolvedAddress = ""; // Address for cachedHost
	/**
	 * Stays 0 until a lookup or a persisted entry sets it, so the cache starts out stale.
	 */
	private static volatile long cacheExpiry = 0; // ms epoch, from DNS TTL
	/** Held while the three fields above are read together or written, so no reader mixes two hosts. */
	private static final Object cacheLock = new Object();

	/** True if the cached resolvedAddress is valid and still fresh for `hostname`. */
	private static boolean isCachedHost(String hostname)
	{
		// A hit needs all three: the same host, a non-empty address, and an expiry still in the
		// future.
		return hostname.equals(cachedHost)
			&& !resolvedAddress.isEmpty()
			&& System.currentTimeMillis() < cacheExpiry;
	}

	/** Builds scheme://host[:port] from the scheme and numeric port of `url`. */
	private static String buildUrlWithHost(String url, String host)
	{
		String scheme = app.core.MediaHelpers.extractScheme(url);
		// A URL with no scheme is rebuilt as http.
		if (scheme.isEmpty()) scheme = "http";

		// The port stays empty unless the authority ends in ':' followed only by digits, so
		// "host:" and "host:abc" lose the suffix.
		String port = "";
		if (url != null)
		{
			String trimmed = url.trim();
			int schemeEnd = trimmed.indexOf("://");
			// Skips past "://" so the scheme's own colon is not taken for a port separator.
			if (schemeEnd >= 0) trimmed = trimmed.substring(schemeEnd + 3);

			int slash = trimmed.indexOf('/');
			// Cuts at the first slash so a colon in the path or query cannot be read as a port.
			if (slash >= 0) trimmed = trimmed.substring(0, slash);

			int colon = trimmed.lastIndexOf(':');
			if (colon >= 0)
			{
				String portStr = trimmed.substring(colon + 1);
				boolean allDigits = true;
				for (int i = 0; i < portStr.length(); i++)
				 if (!Character.isDigit(portStr.charAt(i))) { allDigits = false; break; }
				if (allDigits && !portStr.isEmpty())
				 port = ":" + portStr;
			}
		}

		return scheme + "://" + host + port;
	}

	/**
	 * Replace the host portion of a URL with a cached IP address.
	 * Input: "http://tv.example:8080/movie/u/p/id.mkv"
	 * Output: "http://203.0.113.6:8080"
	 *
	 * https://* URLs are passed through untouched — their cert was issued for
	 * the hostname, so rewriting to an IP would break TLS validation.
	 */
	public static String resolveUrl(String url)
	{
		if (url == null || url.isEmpty()) return url;

		// https:// cert covers the hostname, not the resolved IP — leave as-is.
		String scheme = app.core.MediaHelpers.extractScheme(url);
		if ("https".equalsIgnoreCase(scheme)) return url;

		String host = app.core.MediaHelpers.extractHost(url);
		// There is nothing to rewrite when no host is found or the host is already an IPv4
		// literal.
		if (host.isEmpty() || app.core.MediaHelpers.isValidIpv4(host)) return url;

		// Check cache
		synchronized (cacheLock)
		{
			if (isCachedHost(host))
			{
				return buildUrlWithHost(url, resolvedAddress);
			}
		}

		// Try persisted cache
		Context context = appContext;
		if (context != null)
		{
			// The persisted entry is read as [address, expiry in ms, host]. A non-numeric expiry or
			// a short array throws below and counts as a miss.
			String[] cached = SecureStore.getDnsEntry(context);
			if (cached != null)
			{
				try
				{
					long expiry = Long.parseLong(cached[1]);
					// Only an unexpired entry for this host with a valid IPv4 address is adopted into
					// the memory cache.
					if (host.equals(cached[2]) && System.currentTimeMillis() < expiry && app.core.MediaHelpers.isValidIpv4(cached[0]))
					{
						synchronized (cacheLock)
						{
							resolvedAddress = cached[0];
							cacheExpiry = expiry;
							cachedHost = host;
							return buildUrlWithHost(url, resolvedAddress);
						}
					}
				}
				catch (Exception e) { /* corrupt cache, fall through */ }
			}
		}

		// Return URL as-is without blocking DNS lookup.
		return url;
	}

	/** GET a URL with short 4s timeouts and no Referer. Returns null on any error. */
	public static String fetchJson(String urlStr)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(urlStr).openConnection();
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("User-Agent", "TugaPRO/4.7 Android");
			connection.setRequestProperty("Accept", "application/json");

			// Any status other than 200, including other 2xx codes, gives null without the body
			// being read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder response = new StringBuilder();
			String line;

			// readLine strips line ends, so each line gets '\n' back; CRLF comes out as LF.
			while ((line = reader.readLine()) != null)
				response.append(line).append('\n');

			reader.close();

			String result = response.toString().trim();

			// A whitespace-only body also maps to null, so callers cannot tell failure from empty.
			return result.isEmpty() ? null : result;
		}
		catch (Exception e) { return null; }
		finally { if (connection != null) connection.disconnect(); }
	}

	/**
	 * Standard GET returning the body as a string. Throws on HTTP 400+ or an
	 * empty body; checked exceptions are rethrown undeclared.
	 */
	public static String fetchString(String urlStr)
	{
		try
		{
			StatusInfo response = requestWithTimeout(30000, urlStr);

			// 3xx statuses pass; only 400 and above are rejected.
			if (response.code >= 400) throw new Exception("HTTP " + response.code);
			// message keeps the reader's trailing '\n', so a body of one blank line passes this
			// check.
			if (response.message.isEmpty()) throw new Exception("HTTP " + response.code);

			return response.message;
		}
		catch (Throwable t) { throw sneakyThrow(t); }
	}

	/** GET returning both status code and body. Uses 30s read timeout. */
	public static StatusInfo fetchResponse(String urlStr) throws IOException
	{
		return requestWithTimeout(30000, urlStr);
	}

	/** GET with (connect=10s, read=15s) asking for a DNS-JSON response. */
	public static StatusInfo fetchDnsResponse(String urlStr) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();

		// Pinning is applied before any connect-time setting or request is made.
		SslPinning.applyPinning(connection);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(15000);
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("User-Agent", "TugaPRO/2.0 Android");
		connection.setRequestProperty("Accept", "application/dns-json");

		try
		{
			int code = connection.getResponseCode();
			// 2xx and 3xx read the normal stream and the rest the error stream. A null error stream
			// leaves the body "".
			InputStream stream = (code >= 200 && code < 400) ? connection.getInputStream() : connection.getErrorStream();
			String body = "";

			if (stream != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				StringBuilder buffer = new StringBuilder();
				String line;

				while ((line = reader.readLine()) != null) buffer.append(line).append('\n');

				reader.close();

				body = buffer.toString();
			}

			return new StatusInfo(code, body);
		}
		// Also after a timeout or read error; disconnecting closes the stream with the connection.
		finally { connection.disconnect(); }
	}

	/** Like fetchResponse but with a 60s read timeout, for slow endpoints. */
	public static StatusInfo fetchLongResponse(String urlStr) throws IOException
	{
		return requestWithTimeout(60000, urlStr);
	}

	/** GET with a 15s connect timeout and the given read timeout; error bodies are read too. */
	private static StatusInfo requestWithTimeout(int readTimeout, String urlStr) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();

		SslPinning.applyPinning(connection);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("User-Agent", "TugaPRO/2.0 Android");
		connection.setRequestProperty("Accept", "application/json, text/plain, */*");

		try
		{
			int code = connection.getResponseCode();
			// 2xx and 3xx read the normal stream and the rest the error stream. A null error stream
			// leaves the body "".
			InputStream stream = (code >= 200 && code < 400) ? connection.getInputStream() : connection.getErrorStream();
			String body = "";

			if (stream != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				StringBuilder buffer = new StringBuilder();
				String line;

				while ((line = reader.readLine()) != null) buffer.append(line).append('\n');

				reader.close();

				body = buffer.toString();
			}

			return new StatusInfo(code, body);
		}
		// Also after a timeout or read error; disconnecting closes the stream with the connection.
		finally { connection.disconnect(); }
	}

	/**
	 * Resolve an http:// host URL to IP form (https:// is returned unchanged).
	 * Returns null if the host cannot be resolved.
	 */
	public static synchronized String resolveHostUrl(String url)
	{
		if (url == null || url.isEmpty()) return null;

		// https URLs and raw IP hosts are returned as-is
		String scheme = app.core.MediaHelpers.extractScheme(url);
		if ("https".equalsIgnoreCase(scheme)) return url;

		String host = app.core.MediaHelpers.extractHost(url);
		if (host.isEmpty() || app.core.MediaHelpers.isValidIpv4(host)) return url;

		// Try to resolve
		String ip = lookupHost(host);
		if (ip != null) return buildUrlWithHost(url, ip);

		// Already cached?
		synchronized (cacheLock)
		{
			if (isCachedHost(host)) return buildUrlWithHost(url, resolvedAddress);
		}

		// Returns null when unresolvable, unlike resolveUrl, which hands back its input.
		return null;
	}

	/** Follow one HTTP 3xx redirect to get the destination URL */
	public static String resolveRedirect(String url)
	{
		if (!isHttpUrl(url)) return url;

		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			SslPinning.applyPinning(connection);
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			// Redirects are off so the 3xx response and its Location header are seen here.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("User-Agent", "TugaPRO/2.0 Android");

			int status = connection.getResponseCode();
			// Only these five codes count; 300, 304 and everything else leave the URL unchanged.
			if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308)
			{
				String location = connection.getHeaderField("Location");
				if (location != null && !location.trim().isEmpty())
				{
					URL base = new URL(url);
					// Location may be relative; resolving it against the request URL handles forms
					// like "/path" and "../x".
					URL redirected = new URL(base, location.trim());
				return app.core.MediaHelpers.replaceBalancerHost(redirected.toExternalForm());
				}
			}
		}
		catch (Exception ignored) {}
		finally
		{
			if (connection != null)
			{
				try { connection.disconnect(); }
				catch (Exception ignored) {}
			}
		}
		// Any exception, a non-redirect status or a blank Location returns the input unchanged.
		return url;
	}

	private static String lookupHost(String host)
	{
		String resolvedIp = null;
		// Default TTL of 300 s, used when no parsed TTL replaces it.
		long ttlSeconds = 5 * 60;

		// Try Google DNS JSON API
		try
		{
			// Goes through requestWithTimeout, so each provider can take up to 15 s to connect
			// plus 30 s per read.
			StatusInfo response = fetchResponse("https://dns.google/resolve?name=" + app.core.MediaHelpers.urlEncode(host) + "&type=A");
			resolvedIp = app.core.MediaHelpers.extractDataField(response.message);
			// The TTL is taken only from the response that supplied the address.
			if (resolvedIp != null) ttlSeconds = app.core.MediaHelpers.parseTtlSeconds(response.message);
		}
		catch (Exception ignored) {}

		// Fallback to Cloudflare DNS JSON API
		if (resolvedIp == null)
		{
			try
			{
				StatusInfo response = fetchDnsResponse("https://cloudflare-dns.com/dns-query?name=" + app.core.MediaHelpers.urlEncode(host) + "&type=A");
				resolvedIp = app.core.MediaHelpers.extractDataField(response.message);
				if (resolvedIp != null) ttlSeconds = app.core.MediaHelpers.parseTtlSeconds(response.message);
			}
			catch (Exception ignored) {}
		}

		// Last resort: system DNS resolver (gives a single A record, no TTL — default 5min cache)
		if (resolvedIp == null)
		{
			try
			{
				String sys = InetAddress.getByName(host).getHostAddress();
				// getHostAddress can return an IPv6 literal; only IPv4 is accepted.
				if (app.core.MediaHelpers.isValidIpv4(sys))
				{
					resolvedIp = sys;
					ttlSeconds = 5 * 60;
				}
			}
			catch (Exception ignored) {}
		}

		if (resolvedIp == null) return null;

		// Clamps the TTL to 60..3600 s. A TTL of 30 becomes 60, 86400 becomes 3600, and zero or
		// negative becomes 60.
		if (ttlSeconds < 60) ttlSeconds = 60;
		if (ttlSeconds > 3600) ttlSeconds = 3600;

		synchronized (cacheLock)
		{
			resolvedAddress = resolvedIp;
			cachedHost = host;
			// For example, a TTL of 300 gives an expiry of now + 300 000 ms.
			cacheExpiry = System.currentTimeMillis() + ttlSeconds * 1000L;
			Context context = appContext;
			// Persisted so resolveUrl can reuse the address after a restart without any network
			// access.
			if (context != null) SecureStore.saveDnsEntry(context, host, resolvedIp, cacheExpiry);
		}

		return resolvedIp;
	}

	// ====================================================================
	// Connection — streaming HTTP helpers returning the open connection.
	// ====================================================================

	/**
	 * Open a GET connection, following up to 6 relative redirects,
	 * with optional Range header. Returns the connection, the final URL
	 * and the status code.
	 */
	public static ConnectionInfo openFollowingRedirects(String startUrl, long rangeStart, long rangeEnd) throws IOException
	{
		String current = startUrl;
		int redirects = 0;

		while (true)
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
			SslPinning.applyPinning(connection);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(false); // we follow manually to resolve relative Location
			connection.setRequestProperty("User-Agent", "TugaPRO/2.0 Android");
			// The Range header is sent only when rangeStart >= 0 and is re-sent on every hop. A
			// negative rangeEnd leaves the range open: 1000 and -1 give "bytes=1000-".
			if (rangeStart >= 0)
			 connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (rangeEnd >= 0 ? Long.toString(rangeEnd) : ""));

			int status = connection.getResponseCode();
			boolean isRedirect = (status == 301 || status == 302 || status == 303 || status == 307 || status == 308);

			// At most six redirects are followed; the seventh response comes back even if it is
			// 3xx, so callers must check status. The returned connection is open and the caller
			// must disconnect it.
			if (!isRedirect || redirects >= 6) return new ConnectionInfo(connection, current, status);

			String next = connection.getHeaderField("Location");
			// A redirect without a Location header is returned with its 3xx status.
			if (next == null || next.trim().isEmpty()) return new ConnectionInfo(connection, current, status);

			URL base = new URL(current);
			URL resolved = new URL(base, next.trim());
			current = resolved.toExternalForm();
			redirects++;

			// The old connection is closed only after its Location header has been read.
			try { connection.disconnect(); } catch (Exception ignored) {}
		}
	}

	// ====================================================================
	// Bytes — binary fetch. String-based helpers can't be used for binary
	// data because the BufferedReader round-trip corrupts byte sequences.
	// ====================================================================

	/** GET a URL and return the body as raw bytes. Throws on any IO error. */
	public static byte[] fetchBytes(String urlStr) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
		SslPinning.applyPinning(connection);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		connection.setRequestProperty("User-Agent", "TugaPRO/2.0 Android");

		try
		{
			// getInputStream throws on 4xx/5xx statuses, so error bodies are never returned.
			InputStream in = connection.getInputStream();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;

			// Stops at -1. A blocking read into a non-empty buffer does not return 0.
			while ((n = in.read(chunk)) > 0)
				out.write(chunk, 0, n);

			in.close();

			return out.toByteArray();
		}
		// Also after an HTTP error or a timeout; disconnecting closes the stream with the connection.
		finally { connection.disconnect(); }
	}

	// ====================================================================
	// Content — string body reads, redirect-following.
	// ====================================================================

	/** GET a URL as a string body, following up to 6 redirects. Throws on HTTP 400+ or an empty body. */
	public static String fetchContent(String url) throws IOException
	{
		// -1, -1 sends no Range header.
		ConnectionInfo info = openFollowingRedirects(url, -1, -1);
		HttpURLConnection connection = info.connection;
		int status = info.status;

		try
		{
			// A 3xx still left after six hops passes this check.
			if (status >= 400) throw new IOException("HTTP " + status);

			InputStream stream = connection.getInputStream();
			if (stream == null) throw new IOException("HTTP " + status);

			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			StringBuilder content = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null)
				content.append(line).append('\n');

			reader.close();

			if (content.length() == 0) throw new IOException("HTTP " + status);

			return content.toString();
		}
		finally
		{
			// This method owns the connection from openFollowingRedirects and closes it on every
			// path, including the throws above.
			try { connection.disconnect(); } catch (Exception ignored) {}
		}
	}

	// ====================================================================
	// Misc — URL predicates and context/DNS cache update.
	// ====================================================================

	/** True when `url` starts with http:// or https:// (case-insensitive). */
	public static boolean isHttpUrl(String url)
	{
		if (url == null) return false;
		// Locale.US keeps case folding independent of the device locale.
		String lower = url.trim().toLowerCase(java.util.Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * If `newContext` is non-null, set it as the appContext used by future
	 * DNS cache lookups. Then, if `url` has a host name, prime the cache from
	 * persistent storage or, failing that, a blocking DNS lookup.
	 */
	public static synchronized void updateUrlHost(final Context newContext, final String url)
	{
		// A null newContext keeps the previously stored context.
		setContext(newContext); // store context for future use

		if (url == null || url.isEmpty()) return;

		// https URLs cannot be rewritten to IP — skip.
		String scheme = app.core.MediaHelpers.extractScheme(url);
		if ("https".equalsIgnoreCase(scheme)) return;

		// If already a raw IP address, no host to resolve.
		String host = app.core.MediaHelpers.extractHost(url);
		if (host.isEmpty() || app.core.MediaHelpers.isValidIpv4(host)) return;

		// Check cache
		if (isCachedHost(host))
		{
			buildUrlWithHost(url, resolvedAddress);
			return;
		}

		// Try persisted cache
		Context context = newContext != null ? newContext : appContext;
		if (context != null)
		{
			String[] cached = SecureStore.getDnsEntry(context);
			if (cached != null)
			{
				try
				{
					// This local shadows the static field, hence the qualified
					// HttpUtil.cacheExpiry below.
					long cacheExpiry = Long.parseLong(cached[1]);
					if (host.equals(cached[2]) && System.currentTimeMillis() < cacheExpiry && app.core.MediaHelpers.isValidIpv4(cached[0]))
					{
						// Populate memory cache, then build URL with resolved address.
						synchronized (cacheLock)
						{
							resolvedAddress = cached[0];
							HttpUtil.cacheExpiry = cacheExpiry;
							cachedHost = host;
						}
						buildUrlWithHost(url, cached[0]);
						return;
					}
				}
				catch (Exception ignored) { /* corrupt cache, fall through */ }
			}
		}

		// Fallback: synchronous lookup (network operation)
		String resolved = lookupHost(host);
		if (resolved != null)
		{
			buildUrlWithHost(url, resolved);
			return;
		}
		resolveUrl(url);
	}

	// ====================================================================
	// Outbound — POST helpers.
	// ====================================================================

	public static void postJson(String urlStr, String body)
	{
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection) new URL(urlStr).openConnection();
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", "TugaPRO/4.7 Android");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			// A null body throws here; the exception is swallowed and nothing is sent.
			byte[] payload = body.getBytes("UTF-8");
			// The length is in UTF-8 bytes, not chars: "é" counts as 2.
			connection.setFixedLengthStreamingMode(payload.length);

			OutputStream stream = connection.getOutputStream();
			stream.write(payload);
			stream.close();

			// Reading the status completes the request; the code itself and every failure are
			// ignored.
			connection.getResponseCode();
		}
		catch (Exception ignored) {}
		finally { if (connection != null) connection.disconnect(); }
	}

	/** POST a JSON body and return the status code + response body. Redirects disabled. */
	public static ApiResponse postJsonResponse(String urlStr, String body)
	{
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection) new URL(urlStr).openConnection();
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// A 3xx is returned as its status and not followed.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("User-Agent", "TugaPRO/4.7 Android");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");

			byte[] payload = body.getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(payload.length);

			OutputStream stream = connection.getOutputStream();
			stream.write(payload);
			stream.close();

			int status = connection.getResponseCode();
			// Only 2xx reads the normal stream. 3xx and errors read the error stream, which may be
			// null and leave the body "".
			InputStream inputStream = (status >= 200 && status < 300) ? connection.getInputStream() : connection.getErrorStream();
			String response = "";

			if (inputStream != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder buffer = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) buffer.append(line).append('\n');
				reader.close();
				// Trimmed, unlike the bodies from requestWithTimeout.
				response = buffer.toString().trim();
			}

			return new ApiResponse(status, response);
		}
		catch (Exception e)
		{
			// -1 marks any exception, whether it happens before the status arrives or while
			// reading the body.
			return new ApiResponse(-1, "");
		}
		finally { if (connection != null) connection.disconnect(); }
	}

	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
	{
		// The cast to E is erased. E is inferred as RuntimeException at the call site, so checked
		// exceptions pass without a throws clause.
		throw (E) thrown;
	}
}
