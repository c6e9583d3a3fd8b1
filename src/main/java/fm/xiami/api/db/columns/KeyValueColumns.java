package fm.xiami.api.db.columns;

import android.provider.BaseColumns;

import fm.xiami.annotation.Column;

/**
 * Generic key and value store, with spare text and integer columns.
 */
public class KeyValueColumns implements BaseColumns {

    /**
     * Unique, so each key holds at most one row.
     */
    @Column(unique = true)
    public static final String KEY = "_key";

    @Column
    public static final String VAULE = "_value";

    @Column
    public static final String BACKUP1 = "backup1";

    @Column(type = Column.Type.INTEGER)
    public static final String BACKUP_INT1 = "backup_int1";

}
