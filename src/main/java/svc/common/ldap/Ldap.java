/*
 * Opens an anonymous JNDI connection to an LDAP server, reads the binary CRL values of one entry
 * and parses each one as an X.509 CRL. connect must run again before each getCRLs call, because
 * getCRLs closes the context whether it succeeds or fails.
 */
package svc.common.ldap;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class Ldap {

	public static final String ERROR_LDAP = "ERROR LDAP";

	private String host;
	private int port;
	private DirContext ctx;

	public Ldap(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Connexion anonyme à l'annuaire.
	 */
	public void connect() throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
		ctx = new InitialDirContext(env);
	}

	/**
	 * Rend les CRL de l'entrée. path : le DN encodé comme dans une URL LDAP,
	 * suivi le cas échéant de ?attribut. Ferme ensuite la connexion.
	 */
	public X509CRL[] getCRLs(String path) throws Exception {
		Attribute attr;
		try {
			// Plus signs become %2B first so that URLDecoder keeps them literal instead of turning
			// them into spaces. For example, cn=Test%20CA,o=test decodes to cn=Test CA,o=test, and
			// a trailing ?attr is split off as the attribute name.
			String[] parts = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
					.split("\\?");
			String attrName = parts.length > 1 && parts[1].length() > 0 ? parts[1]
					: "certificateRevocationList;binary";
			// Without this setting, JNDI returns the attribute values as strings rather than byte
			// arrays, and the byte[] cast below would fail.
			ctx.addToEnvironment("java.naming.ldap.attributes.binary", attrName);
			attr = ctx.getAttributes(parts[0], new String[] { attrName })
					.get(attrName);
		} finally {
			ctx.close();
		}
		if (attr == null) {
			return new X509CRL[0];
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509CRL[] crls = new X509CRL[attr.size()];
		for (int i = 0; i < crls.length; i++) {
			crls[i] = (X509CRL) cf.generateCRL(new ByteArrayInputStream(
					(byte[]) attr.get(i)));
		}
		return crls;
	}

}
