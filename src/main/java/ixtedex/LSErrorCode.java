package ixtedex;

/**
 * Error codes of {@link LSException}.
 */
public enum LSErrorCode {
	/** Misuse of the API. */
	Api,
	/** A file that cannot be read or written. */
	File
}
