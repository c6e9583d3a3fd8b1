/*
 * Holds the database name and schema version as shared constants.
 */
package fm.xiami.bmamba.util;

public class DBConfig {
	final public static String DBName = "bmamba";
	final public static int DBVersion = 1;
}
