/*
 * Resolves and caches, per entity class, the table name and the @Id getter with its return type,
 * as the key generator needs them. The name comes from PKTable when present and otherwise from
 * javax.persistence.Table. A class with neither, or with no public method carrying @Id, gets a
 * RuntimeException.
 */
package commons.hibernate;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Id;
import javax.persistence.Table;

public class TableMetaInfoManager {
	
	//缓存表数据
	public static class TableMetaInfo{
		public final String tableName;
		public final Method idGetter;
		public final Class<?> idClass;
		
		public TableMetaInfo(String tableName, Method idGetter, Class<?> idClass) {
			this.tableName = tableName;
			this.idClass = idClass;
			this.idGetter = idGetter;
		}
		
	}
	
	//缓存Table的相关元数据
	private static ConcurrentHashMap<Class<?>, TableMetaInfo> metaMap = new ConcurrentHashMap<Class<?>, TableMetaInfo>();
	
	public static TableMetaInfo getTableMetaInfo(Class<?> clz){
		//ConcurrentHashMap不允许空值，此处可以先get
		TableMetaInfo info = metaMap.get(clz);
		// Concurrent first lookups may each parse the class; the later put replaces the entry with
		// one built from the same annotations.
		if (info != null){
			return info;
		} else {
			info = parseTableMeta(clz);
			metaMap.put(clz, info);
			return info;
		}
	}
	
	//解析表名和主键元数据
	private static TableMetaInfo parseTableMeta(Class<?> clz){
		String tableName = null;
		PKTable pkTab = clz.getAnnotation(PKTable.class);
		if (pkTab != null){
			tableName = pkTab.value();
		} else {
			Table tab = clz.getAnnotation(Table.class);
			if (tab == null){
				throw new RuntimeException("Not found annotation ("+Table.class+") in "+clz);
			} else {
				tableName = tab.name();
			}
		}
		Method idGetter = null;
		Class<?> idClass = null;
		// Uses the first public @Id-annotated method found, and getMethods returns methods in no
		// fixed order.
		for (Method m : clz.getMethods()) {
			Id id = m.getAnnotation(Id.class);
			if (id != null) {
				idGetter = m;
				idClass = m.getReturnType();
				break;
			}
		}
		if (idGetter == null){ 
			throw new RuntimeException("Not found annotation ("+Table.class+", "+Id.class+") in "+clz);
		}
		return new TableMetaInfo(tableName, idGetter, idClass);
	}
}
