package ixtedex;

/**
 * Exception raised by the solver and the modeler.
 */
public class LSException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	LSException(int errorCode, String context, String method, String message, int line) {
		super(message);
	}
}
