/*
 * Extends Song with the private radio state that Database reads back from its table: listen count,
 * last sync and last play times in milliseconds, and the song type. A sync time of zero means the
 * song has never been synced.
 */
package fm.xiami.bmamba.data;

import fm.xiami.api.Song;

public class PrivateRadioSong extends Song{
    
    private static final long serialVersionUID = -2640587877146673276L;
    /**
     * Stored in the song_type column; savePrivateRadioSongs and getMostPlayedSongs reject any
     * other value.
     */
    public static final int SONG_TYPE_RECOMMEND = 1;
    public static final int SONG_TYPE_FAV = 2;
    
    private int listenCount = 0;
    private long lastSyncTimeMill = 0;

    
    private int songType;
    private long lastPlayTimeMill = 0;

    public long getLastPlayTimeMill() {
        return lastPlayTimeMill;
    }

    public void setLastPlayTimeMill(long lastPlayTimeMill) {
        this.lastPlayTimeMill = lastPlayTimeMill;
    }

    public long getLastSyncTimeMill() {
        return lastSyncTimeMill;
    }

    public void setLastSyncTimeMill(long lastSyncTime) {
        this.lastSyncTimeMill = lastSyncTime;
    }

    public int getListenCount() {
        return listenCount;
    }

    public void setListenCount(int listenCount) {
        this.listenCount = listenCount;
    }

    public int getSongType() {
        return songType;
    }

    public void setSongType(int songType) {
        this.songType = songType;
    }

    @Override
    public String getAudioPath() {
        return "";
    }
}
