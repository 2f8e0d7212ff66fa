/*
 * Runtime method annotation naming the column a setter fills; the default sentinel means the name
 * is derived from the setter.
 */
package commons.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBField {
	
	static final String AUTO_RESOLVE="auto.resolve.value";
	
	String value() default AUTO_RESOLVE;
	
	boolean isPk() default false;
}
