/*
 * Checked exception that declares nothing beyond Exception, so callers must catch or declare it.
 */
package fm.xiami.bmamba.exception;

public class UnKnowSongTypeException extends Exception {

}
