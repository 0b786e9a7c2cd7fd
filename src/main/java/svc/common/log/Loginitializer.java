/*
 * Points log4j at appName.properties on the classpath; if that file is absent, it throws
 * FileNotFoundException naming the file and configures nothing.
 */
package svc.common.log;

import java.io.FileNotFoundException;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

public class Loginitializer {

	/**
	 * Configure log4j avec le fichier appName.properties du classpath.
	 */
	public static void init(String appName) throws FileNotFoundException {
		URL config = Loginitializer.class.getClassLoader().getResource(
				appName + ".properties");
		if (config == null) {
			throw new FileNotFoundException(appName + ".properties");
		}
		PropertyConfigurator.configure(config);
	}

}
