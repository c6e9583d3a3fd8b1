/*
 * Lets the player pull song paths from a source, advance through it, and report plays, play time,
 * play state and errors back.
 */
package fm.xiami.media;

public interface AudioSource {

	public boolean isEmpty();

	/**
	 * 
	 * @return 可以是null,代表还没准备好
	 */
	public String getAudioPath();

	public boolean isWaiting();

	public void moveToNext();

	public void loadMoreAsync(boolean fromUser);

	public void reset();

	public void countPlay();

	public void clockTick(long increment);

	public void setPlaying(boolean isPlaying);

	public void onError(int what, int extra);

}
