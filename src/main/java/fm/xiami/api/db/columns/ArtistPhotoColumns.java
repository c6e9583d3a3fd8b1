package fm.xiami.api.db.columns;

import android.provider.BaseColumns;

import fm.xiami.annotation.Column;

/**
 * Artist photo table; rows can be found by url hash code or by artist id.
 */
public class ArtistPhotoColumns implements BaseColumns {

    @Column(type = Column.Type.INTEGER)
    public static final String URL_HASH_CODE = "url_hash_code";

    @Column(type = Column.Type.INTEGER)
    public static final String ARTIST_ID = "artist_id";

    @Column(type = Column.Type.TEXT)
    public static final String IMAGE_URL = "image_url";

    @Column(type = Column.Type.TEXT)
    public static final String ARG0 = "arg0";
}
