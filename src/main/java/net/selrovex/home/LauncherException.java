/*
 * Checked exception for launcher errors that can carry a message, a cause and an optional status
 * code.
 */
package net.selrovex.home;

/**
 * Signals that a launcher exception has occurred.
 */

public class LauncherException extends Exception {
	private static final long serialVersionUID = 1775675369128325180L;

	/**
	 * Stays -1 unless the constructor that takes a message and a code sets it.
	 */
	private int statusCode = -1;

	public LauncherException() {
	}

	public LauncherException(Exception cause) {
		super(cause);
	}

	public LauncherException(String message) {
		super(message);
	}

	public LauncherException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;

	}

	public LauncherException(String message, Throwable cause) {
		super(message, cause);
	}

	public LauncherException(Throwable cause) {
		super(cause);
	}
}
