/*
 * Base service that gives subclasses Hibernate access through the current session of the injected
 * SessionFactory. Its save, update, delete and saveOrUpdate methods take any number of entities
 * and pass each one to EmptyPropertyClear.scanAndClear first. Variants of these methods persist a
 * DBLog record before the change, in the same transaction. createPageQuery hands out a PageQuery
 * wired to the same factory and to the pager from PagerFilter.
 */
package commons.hibernate;

import commons.tags.PagerFilter;

import java.io.Serializable;

import javax.annotation.Resource;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class DBService  {
	protected Logger log = LoggerFactory.getLogger(getClass());

	@Resource
	protected SessionFactory sessionFactory = null;
	
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * The pager comes from PagerFilter.getPager(), so list() on the returned query pages by
	 * whatever pager that filter holds for the current call.
	 */
	public PageQuery createPageQuery(){
		PageQuery pq = new PageQuery();
		pq.setSessionFactory(sessionFactory);
		pq.setPager(PagerFilter.getPager());
		return pq;
	}
	
	public Query createQuery(String hql){
		return getSession().createQuery(hql);
	}
	
	
	/**
	 * @return Hibernate Session
	 */
	public Session getSession() {
		// getCurrentSession needs a session bound to the current context, which the @Transactional
		// methods here provide.
		return sessionFactory.getCurrentSession();
	}

	@Transactional
	public void saveObject(Object... objArray){
		for(Object obj : objArray){
			EmptyPropertyClear.scanAndClear(obj);
			getSession().save(obj);
		}
	}
	
	@Transactional
	public void deleteObject(Object... objArray){
		for(Object obj : objArray){
			EmptyPropertyClear.scanAndClear(obj);
			getSession().delete(obj);
		}
	}
	
	@Transactional
	public void updateObject(Object... objArray){
		for(Object obj : objArray){
			EmptyPropertyClear.scanAndClear(obj);
			getSession().update(obj);
		}
	}

	@Transactional
	public void saveOrUpdateObject(Object... objArray){
		for(Object obj : objArray){
			EmptyPropertyClear.scanAndClear(obj);
			getSession().saveOrUpdate(obj);
		}
	}
	
	
	@Transactional
	public void deleteObject(DBLog log,Object... objArray){
		// The log row is saved first, so it commits or rolls back together with the deletion.
		getSession().save(log);
		deleteObject(objArray);
	}
	@Transactional
	public void updateObject(DBLog log,Object... objArray){
		getSession().save(log);
		updateObject(objArray);
	}
	@Transactional
	public void saveOrUpdateObject(DBLog log,Object... objArray){
		getSession().save(log);
		saveOrUpdateObject(objArray);
	}
	
	public Object getObject(Class<?> clazz,Serializable pk){
		return getSession().get(clazz, pk);
	}
	
	/**
	 * load may return an uninitialized proxy, whereas get returns null for a missing key.
	 */
	public Object loadObject(Class<?> clazz,Serializable pk){
		return getSession().load(clazz, pk);
	}
}
