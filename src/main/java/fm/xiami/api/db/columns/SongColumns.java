package fm.xiami.api.db.columns;

import android.provider.BaseColumns;

import fm.xiami.annotation.Column;

/**
 * Song table columns; the lyric column is named lrc_url.
 */
public interface SongColumns extends BaseColumns {

    @Column
    public static final String SONG_NAME = "song_name";

    @Column(type = Column.Type.INTEGER)
    public static final String SONG_ID = "song_id";

    @Column
    public static final String LYRIC_URL = "lrc_url";

    @Column
    public static final String MP3_URL = "mp3_url";

    @Column
    public static final String SINGERS = "singers";
}
