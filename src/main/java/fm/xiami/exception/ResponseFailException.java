/*
 * Checked exception whose only state is the message passed to the superclass.
 */
package fm.xiami.exception;

public class ResponseFailException extends Exception {
	public ResponseFailException(String message)
	{
		super(message);
	}
}
