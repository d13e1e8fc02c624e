package beldetia.standardizer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an action class: its name and the tokens that name it in action strings and XML
 * configurations (token lists are comma-separated).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StandardizerActionInfo {

    String name() default "";

    String description() default "";

    String actionStringToken() default "";

    String iconPath() default "";

    String editorClassName() default "";

    String xmlToken() default "";

    String tags() default "";

    String helpText() default "";
}
