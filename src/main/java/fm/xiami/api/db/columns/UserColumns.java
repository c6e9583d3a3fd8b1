package fm.xiami.api.db.columns;

import android.provider.BaseColumns;

import fm.xiami.annotation.Column;

/**
 * Stored user accounts; user_id is unique, so each user has at most one row.
 */
public class UserColumns implements BaseColumns {

    @Column(type = Column.Type.INTEGER, unique = true)
    public static final String USER_ID = "user_id";

    /**
     * Column name is nickname.
     */
    @Column
    public static final String NICENAME = "nickname";

    @Column
    public static final String AVATAR_URL = "avatar_url";

    @Column
    public static final String EMAIL = "email";

    @Column
    public static final String AUTH_TOKEN = "auth_token";

    @Column
    public static final String LOCATION = "location";

    /**
     * Stored as an integer, not text.
     */
    @Column(type = Column.Type.INTEGER)
    public static final String REGISTER_TIME = "register_time";

}
