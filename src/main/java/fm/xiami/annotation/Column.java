package fm.xiami.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the column constants can be read by reflection; each annotated field names
 * one table column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    
    public static enum Type {
        TEXT, INTEGER
    };

    /**
     * Storage type of the column; TEXT unless set.
     */
    public Type type() default Type.TEXT;
    
    public boolean notnull() default false;
    
    public boolean unique() default false;
}
