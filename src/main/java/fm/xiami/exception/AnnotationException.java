/*
 * Checked exception with no message or state; nothing in these files throws it.
 */
package fm.xiami.exception;

public class AnnotationException extends Exception {
	

}
