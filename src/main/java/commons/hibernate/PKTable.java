/*
 * Names the table whose keys TablePrimaryKeyManager hands out for an entity class; it is read
 * before javax.persistence.Table.
 */
package commons.hibernate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PKTable {
	String value();
}
