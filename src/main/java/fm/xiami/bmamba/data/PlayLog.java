package fm.xiami.bmamba.data;

/**
 * A queued play of a song, with the time stamp in seconds.
 */
public class PlayLog {

	private int songId;
	private long timeStamp;

	public int getSongId() {
		return songId;
	}

	public void setSongId(int songId) {
		this.songId = songId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
