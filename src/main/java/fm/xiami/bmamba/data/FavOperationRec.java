package fm.xiami.bmamba.data;

/**
 * A queued fav change: the song and the type it had when the user toggled it.
 */
public class FavOperationRec {

	private int songId;
	private int songType;

	public int getSongId() {
		return songId;
	}

	public void setSongId(int songId) {
		this.songId = songId;
	}

	public int getSongType() {
		return songType;
	}

	public void setSongType(int songType) {
		this.songType = songType;
	}
}
