/*
 * Loads environment.properties from the classpath once into a lazily created shared instance and
 * answers three settings. Each setting is looked up first as a Java system property and then in
 * the file, so launch flags or tests can override the file.
 */
package svc.common.environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Paramètres lus dans environment.properties du classpath ; une propriété
 * système de même clé est prioritaire.
 */
public class Environment {

	private static Environment instance;

	private Properties props = new Properties();

	private Environment() throws IOException {
		InputStream in = Environment.class.getClassLoader()
				.getResourceAsStream("environment.properties");
		if (in == null) {
			throw new IOException("environment.properties introuvable");
		}
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	public static synchronized Environment getInstance() throws IOException {
		if (instance == null) {
			instance = new Environment();
		}
		return instance;
	}

	/**
	 * Returns null when the key is in neither place.
	 */
	private String get(String key) {
		return System.getProperty(key, props.getProperty(key));
	}

	public String getDirectoryFinderCrlDownload() {
		return get("directory.finder.crl.download");
	}

	public String getSnmpManager() {
		return get("snmp.manager");
	}

	public String getSnmpOid() {
		return get("snmp.oid");
	}

}
