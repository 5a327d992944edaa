package api;

/**
  A status code with a message; a null message is stored as an empty string.
 */
public final class StatusInfo {
	public final int code;
	public final String message;

	public StatusInfo(int code, String message) {
		this.code = code;
		// message is never null after construction.
		this.message = message != null ? message : "";
	}

}
