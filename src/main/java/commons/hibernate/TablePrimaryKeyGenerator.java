/*
 * Hibernate identifier generator that keeps an id already set on the entity and otherwise draws a
 * new one from TablePrimaryKeyManager, using the entity's cached table metadata.
 */
package commons.hibernate;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TablePrimaryKeyGenerator implements IdentifierGenerator {
	
	private static Logger log = LoggerFactory.getLogger(TablePrimaryKeyGenerator.class);
	
	private volatile TableMetaInfoManager.TableMetaInfo meta = null;
	
	@Override
	public Serializable generate(SessionImplementor sessImpl, Object entity) throws HibernateException {
		// Metadata is looked up once, from the first entity seen; later calls reuse it for any
		// entity class.
		if (meta == null){
			meta = TableMetaInfoManager.getTableMetaInfo(entity.getClass());
		}
		Serializable existVal = existValue(entity);
		if(log.isDebugEnabled())
			log.debug(meta.tableName + " -> Exist val -> "+existVal);
		if(existVal != null)
			return existVal;
		return TablePrimaryKeyManager.newId(meta);
	}
	
	private Serializable existValue(Object entity) {
		try {
			// Reads the current id through the @Id getter; null means a new id is needed.
			return (Serializable) meta.idGetter.invoke(entity, (Object[]) null);
		} catch(Exception e){
			throw new HibernateException("test id value error : " + e);
		}
	}

}
