/*
 * Checked exception with no message or state; nothing shown throws it.
 */
package fm.xiami.exception;

public class RequestParseEcxeption extends Exception {

}
