/*
 * Exposes the Spring ApplicationContext through static methods so code outside Spring can fetch
 * beans by id. When this class is declared as a bean, Spring calls setApplicationContext, which
 * stores the context in a static field shared by all callers. Until then every lookup throws
 * NullPointerException. The session factory and data source are looked up under the fixed ids
 * "sessionFactory" and "dataSource".
 */
package commons.spring;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring相关工具类
 */
public class ApplicationContextUtil implements ApplicationContextAware {

    // Spring上下文
    protected static ApplicationContext applicationContext = null;

    // bean id, 会话工厂
    public static final String BEAN__SESSION_FACTORY = "sessionFactory";

    // bean id, 数据源
    public static final String BEAN__DATA_SOURCE = "dataSource";

    public void setApplicationContext(ApplicationContext ac) throws BeansException {
        ApplicationContextUtil.applicationContext = ac;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        // Unchecked cast: a wrong T surfaces as a ClassCastException at the caller's assignment,
        // not here.
        return (T) applicationContext.getBean(name);
    }

    /**
     * 获取当前事务管理会话
     */
    public static Session getCurrentSession() {
        SessionFactory sf = getSessionFactory();
        // A null factory yields null instead of an exception; otherwise the current session comes
        // from Hibernate's current-session handling.
        return sf != null ? sf.getCurrentSession() : null;
    }

    /**
     * 获取会话工厂
     */
    public static SessionFactory getSessionFactory() {
        return getBean(ApplicationContextUtil.BEAN__SESSION_FACTORY);
    }

    /**
     * 获取当前数据源
     */
    public static DataSource getDataSource() {
        return getBean(ApplicationContextUtil.BEAN__DATA_SOURCE);
    }
}
