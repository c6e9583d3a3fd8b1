/*
 * Carries one song's ids, title, album and artist names, cover, lyric file, singers and audio url
 * as a serializable bean, so a song can be written out in serialized form. getAudioPath is where
 * playback reads its location from. By default it returns fileUrl, and a subclass may override it.
 */
package fm.xiami.api;

import java.io.Serializable;

/**
 * A song as the API and the song pool describe it.
 */
public class Song implements Serializable {

    /**
     * A fixed serial version lets serialized songs load again while the fields stay compatible.
     * Changing this number makes earlier serialized forms fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 5873402164519702319L;

    /**
     * Spare value for the caller; Database keeps the song type in it.
     */
    public int arg1;

    private int songId;
    private int albumId;
    private int artistId;
    private String name;
    private String cover;
    private String fileUrl;
    private String albumName;
    private String artistName;
    private String lrcFile;
    private String singers;

    public int getSongId() {
        return songId;
    }

    public void setSongId(int songId) {
        this.songId = songId;
    }

    /**
     * Decimal text of the id. For example, 1024 gives "1024", and a song whose id was never set
     * gives "0".
     */
    public String getSongIdString() {
        return String.valueOf(songId);
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public int getArtistId() {
        return artistId;
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getLrcFile() {
        return lrcFile;
    }

    public void setLrcFile(String lrcFile) {
        this.lrcFile = lrcFile;
    }

    public String getSingers() {
        return singers;
    }

    public void setSingers(String singers) {
        this.singers = singers;
    }

    /**
     * The location the audio plays from: the file url unless a subclass keeps it elsewhere.
     */
    public String getAudioPath() {
        return fileUrl;
    }
}
