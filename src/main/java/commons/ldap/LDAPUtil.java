/*
 * Checks a user's LDAP password by attempting JNDI binds described by an LDAPAccount. login
 * rejects an empty password and then takes one of two paths. With a root user it binds as root,
 * searches the base DN subtree for an entry whose login attribute equals the user name, and binds
 * as that entry's full DN. Without a root user it builds the DN as attr=escapedUser,baseDN and
 * binds directly. A successfully constructed context is the success signal, and the contexts
 * opened are closed afterwards.
 */
package commons.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP相关<br/>
 */
public class LDAPUtil {

    protected static Logger log = LoggerFactory.getLogger(LDAPUtil.class);

    /**
     * 登陆验证<br/>
     * 
     * 配置了根用户时，先用根用户搜索登录用户的DN，再验证密码，防止用户重名<br/>
     * 
     * 其他情况直接拼接DN验证<br/>
     */
    public static boolean login(LDAPAccount acc) {

        // 空密码会被LDAP当作匿名绑定而成功，直接拒绝
        if (acc.getLoginPwd() == null || acc.getLoginPwd().length() == 0) {
            return false;
        }

        if (acc.getRootUser() != null && acc.getRootUser().length() > 0) {
            return login4search(acc);
        }

        /*
         * 拼接当前LDAP用户的DN并验证密码，用户名按RDN值转义
         */
        DirContext ctx = createDirContext(acc,
                acc.getLoginUserAttrName() + "=" + Rdn.escapeValue(acc.getLoginUser()) + "," + acc.getBaseDN(),
                acc.getLoginPwd());
        // createDirContext returns null on any bind failure, so a non-null context means the
        // server accepted the credentials; for example attr uid, user a,b and base dc=x bind as
        // uid=a\,b,dc=x.
        boolean res = ctx != null;
        closeDirContext(ctx);
        return res;
    }

    /**
     * 搜索用户，验证密码<br/>
     */
    private static boolean login4search(LDAPAccount acc) {
        // 根用户连接
        DirContext ctx = createDirContext(acc, acc.getRootUser(), acc.getRootPwd());
        // If the root bind fails, the check ends with false before any search.
        if (ctx == null)
            return false;
        try {
            // 按登录账号属性查询用户
            // 查询范围 SearchControls.SUBTREE_SCOPE 整颗树搜索
            SearchControls ctrl = new SearchControls();
            ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // The user name goes in as the filter argument {0}, so JNDI escapes it for filter
            // syntax instead of splicing it into the filter text.
            NamingEnumeration<SearchResult> enu = ctx.search(acc.getBaseDN(),
                    acc.getLoginUserAttrName() + "={0}", new Object[] { acc.getLoginUser() }, ctrl);
            // Only the first match is tried; with no match, control falls through to return false.
            if (enu.hasMore()) {
                SearchResult sr = enu.next();
                enu.close();
                // The search result's name is relative to the base DN, so the full DN is taken
                // here for the second bind.
                String currLoginUser = sr.getNameInNamespace();
                DirContext ctx2 = createDirContext(acc, currLoginUser, acc.getLoginPwd());
                boolean res = ctx2 != null;
                closeDirContext(ctx2);
                return res;
            }
        } catch (Exception e) {
            log.error("LDAP DN Search error.", e);
        } finally {
            // Closes the root context whether the search found a user, found nothing or threw.
            closeDirContext(ctx);
        }
        return false;
    }

    /**
     * 关闭连接
     */
    private static void closeDirContext(DirContext ctx) {
        try {
            ctx.close();
        } catch (Exception e) {
            log.error("LDAP Connection close error.", e);
        }
    }

    /**
     * 创建连接
     */
    private static DirContext createDirContext(LDAPAccount acc, String dn, String pwd) {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, acc.getContextFactory());
        env.put(Context.PROVIDER_URL, acc.getUrl());
        env.put(Context.SECURITY_AUTHENTICATION, acc.getAuthentication());
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, pwd);
        // ssl
        if (acc.isSsl()) {
            // The JDK LDAP provider loads the class named by this property to create its sockets.
            env.put("java.naming.ldap.factory.socket", LDAPSSLSocketFactory.class.getName());
        }
        try {
            // Constructing the context performs the bind; a wrong password or an unreachable
            // server raises an exception that is logged and turned into null.
            return new InitialDirContext(env);
        } catch (Exception e) {
            log.error("LDAP Check pwd error.", e);
            return null;
        }
    }

    /**
     * Exercises the direct-DN path (no root user) over SSL to port 636.
     */
    public static void main(String[] args) {
        LDAPAccount acc = new LDAPAccount();
        acc.setUrl("ldap://127.0.0.1:636/");
        acc.setSsl(true);
        acc.setBaseDN("ou=people,dc=example,dc=com");
        acc.setLoginUserAttrName("cn");
        acc.setLoginUser("testuser");
        acc.setLoginPwd("<password>");
        boolean res = LDAPUtil.login(acc);
        System.out.println(res);
    }
}
