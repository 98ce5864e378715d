package psoft.com.helper;

/**
 * Error raised by FTPUtility when connecting, logging in, opening a transfer or disconnecting
 * fails; the message tells which step failed and usually carries the server's reply.
 */
public class FTPException extends Exception {

	public FTPException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying IOException as the cause.
	 */
	public FTPException(String message, Throwable cause) {
		super(message, cause);
	}
}
