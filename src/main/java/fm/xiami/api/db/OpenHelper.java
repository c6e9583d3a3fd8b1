/*
 * Builds an SQLite schema from the column classes passed to the constructor. On first creation,
 * each class becomes one CREATE TABLE statement built by createTableSql. On a version change, all
 * those tables are dropped and rebuilt empty, so their rows are lost. Column names come from the
 * values of public static @Column fields.
 */
package fm.xiami.api.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fm.xiami.annotation.Column;

import java.lang.reflect.Field;

/**
 * Creates one table per column class, named by the class's simple name, with an _id key and a
 * column for each @Column field the class has or inherits.
 */
public class OpenHelper extends SQLiteOpenHelper {

    private final Class<?>[] mColumnClasses;

    public OpenHelper(Context context, String name, int version, Class<?>... columnClasses) {
        super(context, name, null, version);
        mColumnClasses = columnClasses;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in the order the classes were given to the constructor.
        for (Class<?> c : mColumnClasses) {
            db.execSQL(createTableSql(c));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<?> c : mColumnClasses) {
            db.execSQL("DROP TABLE IF EXISTS " + c.getSimpleName());
        }
        onCreate(db);
    }

    static String createTableSql(Class<?> columnClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + columnClass.getSimpleName() + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        // getFields returns public fields only, inherited ones included, and in no guaranteed
        // order, so the column order is not fixed. An annotated field must be static and hold the
        // column name, or get(null) fails.
        for (Field field : columnClass.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            try {
                // Example: a field holding "key" with a type constant named TEXT appends ", key
                // TEXT".
                sql.append(", ").append(field.get(null)).append(' ').append(column.type().name());
            } catch (IllegalAccessException e) {
                // Turns the checked reflection failure into an unchecked one, so table creation
                // stops here.
                throw new IllegalStateException(e);
            }
            if (column.notnull()) {
                sql.append(" NOT NULL");
            }
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
        }
        return sql.append(')').toString();
    }
}
