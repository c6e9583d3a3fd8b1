package fm.xiami.api.db.columns;

import android.provider.BaseColumns;

import fm.xiami.annotation.Column;

/**
 * Bound share services; all fields are text except the integer binded flag.
 */
public class ShareServiceColumns implements BaseColumns {


    @Column
    public static final String SERVICE_ID = "service_id";

    @Column
    public static final String NAME = "name";

    @Column
    public static final String SERVICE_ICON = "service_icon";
    
    /**
     * A boolean flag stored as an integer.
     */
    @Column(type = Column.Type.INTEGER)
    public static final String BINDED = "binded";
    
    @Column
    public static final String NICKNAME = "nickname";

}
