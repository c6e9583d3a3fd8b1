/*
 * Holds a radio channel's id, name, logo and song list as plain fields. Only the song list can be
 * read back, and getSongs returns the same list object that was set.
 */
package fm.xiami.api;

import java.util.List;

/**
 * A radio channel and the songs it plays.
 */
public class Radio {

    private int id;
    private String name;
    private String logo;
    private List<Song> songs;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }
}
