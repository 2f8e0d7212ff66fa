/*
 * Runs LDAPUtil.login against an in-memory directory server that has a plain listener and a TLS
 * listener. The tests cover direct binds, a root account that searches for the user, and a
 * self-signed LDAPS connection. The server is started once before all tests, shared through a
 * static field and shut down after them.
 */
package commons.ldap;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LDAPUtilTest {
	static InMemoryDirectoryServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Lets cn=admin bind without any directory entry, so rootUserSearchesTheLoginUser can use
		// it as the root user.
		config.addAdditionalBindCredentials("cn=admin", "adminpw");
		// The certificate is self-signed, which is why the LDAPS login succeeds only after
		// setSsl(true).
		ObjectPair<File, char[]> cert = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "JKS");
		SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(cert.getFirst(), cert.getSecond(), "JKS", null), null);
		// Port 0 lets the system pick free ports; account() reads the real port back by listener
		// name.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", null, 0, serverSSL.createSSLServerSocketFactory(),
						new SSLUtil(new TrustAllTrustManager()).createSSLSocketFactory()));
		server = new InMemoryDirectoryServer(config);
		// Entries are added parent first, because the directory rejects an entry whose parent does
		// not exist.
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
				"cn: Alice", "sn: Smith", "userPassword: alicepw");
		// The escaped comma in this DN checks that login copes with a login value containing a
		// comma.
		server.add("dn: cn=Smith\\, John,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Smith, John",
				"sn: Smith", "userPassword: johnpw");
		server.startListening();
	}

	@AfterClass
	public static void stopServer() {
		server.shutDown(true);
	}

	/**
	 * Targets the named listener, ldap or ldaps, and logs in alice by uid under ou=people.
	 */
	private LDAPAccount account(String listener, String pwd) {
		LDAPAccount acc = new LDAPAccount();
		acc.setUrl("ldap://localhost:" + server.getListenPort(listener) + "/");
		acc.setBaseDN("ou=people,dc=example,dc=com");
		acc.setLoginUserAttrName("uid");
		acc.setLoginUser("alice");
		acc.setLoginPwd(pwd);
		return acc;
	}

	@Test
	public void directBindChecksThePassword() {
		assertTrue(LDAPUtil.login(account("ldap", "alicepw")));
		assertFalse(LDAPUtil.login(account("ldap", "wrong")));
		// An empty password must be refused, because an LDAP simple bind with a DN and an empty
		// password is an unauthenticated bind that a server may accept.
		assertFalse(LDAPUtil.login(account("ldap", "")));
		LDAPAccount john = account("ldap", "johnpw");
		john.setLoginUserAttrName("cn");
		john.setLoginUser("Smith, John");
		assertTrue(LDAPUtil.login(john));
	}

	@Test
	public void rootUserSearchesTheLoginUser() {
		LDAPAccount acc = account("ldap", "alicepw");
		// Widening the base DN to the whole suffix means alice must be found by the root user's
		// search.
		acc.setBaseDN("dc=example,dc=com");
		acc.setRootUser("cn=admin");
		acc.setRootPwd("adminpw");
		assertTrue(LDAPUtil.login(acc));
		acc.setLoginPwd("wrong");
		assertFalse(LDAPUtil.login(acc));
		acc.setLoginUser("bob");
		acc.setLoginPwd("alicepw");
		// An unknown user fails even when given a valid password that belongs to someone else.
		assertFalse(LDAPUtil.login(acc));
	}

	@Test
	public void sslLogsInToASelfSignedServer() {
		LDAPAccount acc = account("ldaps", "alicepw");
		// A plain connection to the TLS port fails until SSL is switched on.
		assertFalse(LDAPUtil.login(acc));
		acc.setSsl(true);
		assertTrue(LDAPUtil.login(acc));
	}
}
