/*
 * Checked exception with no message or extra state beyond a fixed serial version.
 */
package fm.xiami.exception;

public class RequestNeedAuthException extends Exception {

	private static final long serialVersionUID = 1L;
}
