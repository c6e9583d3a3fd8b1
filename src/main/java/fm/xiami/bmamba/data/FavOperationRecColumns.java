/*
 * Column names for the queued favorite operation table; SONG_TYPE holds the favorite status, and
 * BaseColumns supplies _ID.
 */
package fm.xiami.bmamba.data;

import android.provider.BaseColumns;

import fm.xiami.annotation.Column;

public class FavOperationRecColumns implements BaseColumns {
    @Column(type = Column.Type.INTEGER)
    public static final String SONG_ID = "song_id";
    @Column(type = Column.Type.INTEGER)
    public static final String SONG_TYPE = "song_type";

}
