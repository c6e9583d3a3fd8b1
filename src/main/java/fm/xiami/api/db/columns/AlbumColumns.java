package fm.xiami.api.db.columns;

import android.provider.BaseColumns;

import fm.xiami.annotation.Column;

/**
 * Album table columns; ALBUM_ID is stored as an integer.
 */
public interface AlbumColumns extends BaseColumns {
    
    @Column
    public static final String ALBUM_NAME = "album_name";
    
    @Column
    public static final String ALBUM_COVER = "album_cover";
    
    @Column(type = Column.Type.INTEGER)
    public static final String ALBUM_ID = "album_id";
}
