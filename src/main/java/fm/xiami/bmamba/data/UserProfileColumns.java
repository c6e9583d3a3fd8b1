/*
 * Declares column names for a user profile table by extending the user columns with one constant
 * per stored value. Every constant carries @Column, and most are INTEGER-typed, including the time
 * totals and the thumb and favourite counts.
 */
package fm.xiami.bmamba.data;

import fm.xiami.annotation.Column;
import fm.xiami.api.db.columns.UserColumns;

public class UserProfileColumns extends UserColumns{
	
	@Column(type = Column.Type.INTEGER) public static final String SERVER_TOTAL_TIME = "server_total_time";
	@Column(type = Column.Type.INTEGER) public static final String LOCAL_TOTAL_TIME = "local_total_time";
	@Column(type = Column.Type.INTEGER) public static final String THUMB_UP_COUNT = "thumb_up";
	@Column(type = Column.Type.INTEGER) public static final String THUMB_DOWN_COUNT = "thumb_down";
	@Column(type = Column.Type.INTEGER) public static final String FAV_COUNT = "fav_count";
	@Column public static final String BACKUP1 = "backup1";
	@Column public static final String BACKUP2 = "backup2";
	@Column(type = Column.Type.INTEGER) public static final String BACKUP_INT1 = "backup_int1";
	@Column(type = Column.Type.INTEGER) public static final String BACKUP_INT2 = "backup_int2";

}
