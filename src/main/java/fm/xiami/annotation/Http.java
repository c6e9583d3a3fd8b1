package fm.xiami.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so a request's url, parameters and method can be read by reflection from the
 * type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Http {
    
    public static enum Method {
        GET, POST
    };
    
    public String url();
    
    public String[] params();
    
    /**
     * Empty by default, so only the names in params apply unless more are listed.
     */
    public String[] optionalParams() default {};
    
    public Method method() default Method.GET;
    
    public boolean needAuth() default false;
    
}
