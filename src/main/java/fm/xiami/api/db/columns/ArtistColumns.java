package fm.xiami.api.db.columns;

import android.provider.BaseColumns;

import fm.xiami.annotation.Column;

/**
 * Artist table columns; the image is stored under the column name artist_logo.
 */
public interface ArtistColumns extends BaseColumns {

    @Column
    public static final String ARTIST_NAME = "artist_name";

    @Column(type = Column.Type.INTEGER)
    public static final String ARTIST_ID = "artist_id";

    @Column
    public static final String ARTIST_IMAGE = "artist_logo";
}
