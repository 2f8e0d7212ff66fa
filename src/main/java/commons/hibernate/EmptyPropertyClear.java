/*
 * Before an entity is saved, updated or deleted, sets to null each property that holds another
 * entity (a class marked @Entity) whose @Id getter returns null or an empty string, as a form
 * leaves a blank reference. Hibernate then stores no association instead of following a
 * transient object. Lazy proxies are not entity-marked classes and are left alone.
 */
package commons.hibernate;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.persistence.Entity;
import javax.persistence.Id;

public class EmptyPropertyClear {

	public static void scanAndClear(Object obj) {
		if (obj == null) {
			return;
		}
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(obj.getClass()).getPropertyDescriptors()) {
				if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
					continue;
				}
				Object value = pd.getReadMethod().invoke(obj);
				if (value != null && value.getClass().isAnnotationPresent(Entity.class) && isEmptyId(value)) {
					pd.getWriteMethod().invoke(obj, (Object) null);
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException("Clear empty properties of " + obj.getClass() + " error.", ex);
		}
	}

	private static boolean isEmptyId(Object entity) throws Exception {
		for (Method m : entity.getClass().getMethods()) {
			if (m.isAnnotationPresent(Id.class)) {
				Object id = m.invoke(entity);
				return id == null || "".equals(id);
			}
		}
		return false;
	}
}
