/*
 * Holds the settings for one LDAP password check: the JNDI context factory and authentication
 * mechanism (defaulting to the JDK LDAP factory and "simple"), the server URL, an optional root DN
 * and password, the base DN, the attribute that names a user, an SSL flag, and the user's name and
 * password. LDAPUtil reads these through the getters when it builds each JNDI environment. A
 * non-empty rootUser switches it from building the DN directly to searching for it. The bean is
 * mutable and does no validation.
 */
package commons.ldap;

/**
 * LDAP相关<br/>
 */
public class LDAPAccount {

    /** context factory */
    private String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

    /** SECURITY_AUTHENTICATION */
    private String authentication = "simple";

    /** LDAP URL */
    private String url;

    /** LDAP 根用户 */
    private String rootUser;

    /** LDAP 根用户密码 */
    private String rootPwd;

    /** LDAP Base DN */
    private String baseDN;

    /** LDAP 登陆使用的账号属性名 (列如：用户登陆使用的是UID,这里就填UID) */
    private String loginUserAttrName;

    /** ssl */
    private boolean ssl = false;

    /** 用户名  */
    private String loginUser;
    
    /** 密码  */
    private String loginPwd;
    
    public String getContextFactory() {
        return contextFactory;
    }

    public void setContextFactory(String contextFactory) {
        this.contextFactory = contextFactory;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRootUser() {
        return rootUser;
    }

    public void setRootUser(String rootUser) {
        this.rootUser = rootUser;
    }

    public String getRootPwd() {
        return rootPwd;
    }

    public void setRootPwd(String rootPwd) {
        this.rootPwd = rootPwd;
    }

    public String getBaseDN() {
        return baseDN;
    }

    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    public String getLoginUserAttrName() {
        return loginUserAttrName;
    }

    /**
     * Used as the left side of the search filter attr={0}, or of the first RDN, so "uid" with user
     * jdoe gives uid=jdoe,<baseDN>.
     */
    public void setLoginUserAttrName(String loginUserAttrName) {
        this.loginUserAttrName = loginUserAttrName;
    }

    public String getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(String loginUser) {
        this.loginUser = loginUser;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public boolean isSsl() {
        return ssl;
    }

    /**
     * When true, LDAPUtil installs LDAPSSLSocketFactory as the socket factory; the URL is not
     * changed, so its port must be one that expects TLS.
     */
    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }
}
