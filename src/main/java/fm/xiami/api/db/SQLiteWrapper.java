/*
 * Gives access to the helper's writable database for queries, inserts, updates, deletes and
 * counts. On top of that it keeps a string key/value store in the table named after
 * KeyValueColumns. setKeyValue saves values as text, and the typed getters parse them back. Each
 * getter returns its default only when the stored value is null.
 */
package fm.xiami.api.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fm.xiami.api.db.columns.KeyValueColumns;

/**
 * Table access over an open helper, and a key/value store on the KeyValueColumns table.
 */
public class SQLiteWrapper {

    /**
     * Uses the class's simple name, which matches the table name OpenHelper gives that class.
     */
    private static final String KEY_VALUE_TABLE = KeyValueColumns.class.getSimpleName();

    private final SQLiteOpenHelper mHelper;

    public SQLiteWrapper(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    protected SQLiteDatabase getDb() {
        // getWritableDatabase may open or create the file, so an early call can be slow and can
        // run the helper's onCreate or onUpgrade.
        return mHelper.getWritableDatabase();
    }

    public void setKeyValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(KeyValueColumns.KEY, key);
        values.put(KeyValueColumns.VAULE, value);
        // CONFLICT_REPLACE overwrites an existing row only when the key column has a UNIQUE
        // constraint that clashes. Without one, each call adds another row.
        getDb().insertWithOnConflict(KEY_VALUE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getKeyValueString(String key) {
        Cursor c = query(KEY_VALUE_TABLE, new String[] { KeyValueColumns.VAULE },
                KeyValueColumns.KEY + "=?", new String[] { key });
        try {
            // Only the first matching row is read. No row gives null, and so does a stored null
            // value.
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public boolean getKeyValueBoolean(String key, boolean defaultValue) {
        String value = getKeyValueString(key);
        // Any text other than "true", ignoring case, parses as false rather than falling back to
        // the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getKeyValueInt(String key, int defaultValue) {
        String value = getKeyValueString(key);
        // Text that is not a whole number throws NumberFormatException instead of returning the
        // default. The long and float getters behave the same way.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getKeyValueLong(String key, long defaultValue) {
        String value = getKeyValueString(key);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public float getKeyValueFloat(String key, float defaultValue) {
        String value = getKeyValueString(key);
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    /**
     * Deletes every key except the ones given.
     */
    public void clearKeyValueExpect(String[] keys) {
        // Adds one placeholder per key. For example, two keys give a NOT IN (?,?) clause, with the
        // keys bound as its arguments.
        StringBuilder where = new StringBuilder(KeyValueColumns.KEY + " NOT IN (");
        for (int i = 0; i < keys.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        delete(KEY_VALUE_TABLE, where.append(')').toString(), keys);
    }

    public Cursor query(String table, String selection, String[] selectionArgs) {
        return query(table, null, selection, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs, null, null, null, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        // A limit such as " 10 " is trimmed before it is handed to the database.
        return getDb().query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit == null ? null : limit.trim());
    }

    public long insert(String table, ContentValues values) {
        return getDb().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getDb().update(table, values, whereClause, whereArgs);
    }

    /**
     * Updates with a raw set clause, such as "count = count+1", that ContentValues cannot express.
     */
    public void update(String table, String setClause, String whereClause) {
        // Both clauses are inserted into the SQL exactly as written, with no argument binding. Any
        // values in them must already be valid SQL literals. A null whereClause updates every row.
        getDb().execSQL("UPDATE " + table + " SET " + setClause
                + (whereClause == null ? "" : " WHERE " + whereClause));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getDb().delete(table, whereClause, whereArgs);
    }

    /**
     * A null whereClause counts every row in the table.
     */
    public int count(String table, String whereClause) {
        Cursor c = getDb().query(table, new String[] { "COUNT(1)" }, whereClause, null, null,
                null, null);
        try {
            // COUNT(1) returns one row; the 0 fallback covers only an empty cursor.
            return c.moveToNext() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
