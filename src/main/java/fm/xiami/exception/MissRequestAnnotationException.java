/*
 * Checked exception with an empty constructor and no message or state.
 */
package fm.xiami.exception;

public class MissRequestAnnotationException extends Exception {
	
	public MissRequestAnnotationException()
	{
		
	}
}
