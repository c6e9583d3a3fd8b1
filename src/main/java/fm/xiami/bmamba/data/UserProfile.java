/*
 * Extends User with listening-time totals and thumb-up, thumb-down and favourite counts, held as
 * plain fields with getters and setters; getTotalTime adds the server and local totals, so setting
 * either one changes the total it reports.
 */
package fm.xiami.bmamba.data;

import fm.xiami.api.User;

public class UserProfile extends User{
	
	private long serverTotalTime;
	private long localTotalTime;
	private int thumbUp;
	private int thumbDown;
	private int fav_count;

	/**
	 * Adds the two totals on each call; for example, server 3000 plus local 500 gives 3500.
	 */
	public long getTotalTime() {
		return serverTotalTime + localTotalTime;
	}
	public long getServerTotalTime() {
		return serverTotalTime;
	}
	public void setServerTotalTime(long serverTotalTime) {
		this.serverTotalTime = serverTotalTime;
	}
	public long getLocalTotalTime() {
		return localTotalTime;
	}
	public void setLocalTotalTime(long localTotalTime) {
		this.localTotalTime = localTotalTime;
	}
	public int getThumbUp() {
		return thumbUp;
	}
	public void setThumbUp(int thumbUp) {
		this.thumbUp = thumbUp;
	}
	public int getThumbDown() {
		return thumbDown;
	}
	public void setThumbDown(int thumbDown) {
		this.thumbDown = thumbDown;
	}
	public int getFav_count() {
		return fav_count;
	}
	public void setFav_count(int fav_count) {
		this.fav_count = fav_count;
	}
}
