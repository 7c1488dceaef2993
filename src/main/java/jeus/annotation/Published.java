package jeus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that code outside its module may call.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Published {
}
