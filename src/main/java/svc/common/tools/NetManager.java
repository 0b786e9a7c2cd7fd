/*
 * Fetches a CRL over HTTP and saves encoded CRL bytes to the configured download directory.
 * Failures reach the caller as plain Exceptions whose message is one of three status words.
 */
package svc.common.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;

public class NetManager {

	private static Logger logger = Logger.getLogger(NetManager.class);

	/**
	 * Télécharge la CRL en HTTP. Le message de l'exception donne le statut :
	 * ERROR SERVER, CONNECTION ERROR ou CRL INVALIDE.
	 */
	public static X509CRL getCRLFromHTTP(String url) throws Exception {
		byte[] body;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				logger.error("reponse HTTP " + code + " pour " + url);
				// This is thrown inside the try but is not an IOException, so it passes the catch
				// below and keeps its own message.
				throw new Exception("ERROR SERVER");
			}
			InputStream in = conn.getInputStream();
			try {
				body = in.readAllBytes();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new Exception("CONNECTION ERROR", e);
		}
		// A 200 reply with an empty body counts as a connection failure, not as an invalid CRL.
		if (body.length == 0) {
			throw new Exception("CONNECTION ERROR");
		}
		try {
			return (X509CRL) CertificateFactory.getInstance("X.509")
					.generateCRL(new ByteArrayInputStream(body));
		} catch (CRLException e) {
			throw new Exception("CRL INVALIDE", e);
		}
	}

	/**
	 * Enregistre la CRL dans le répertoire de téléchargement et rend le nom
	 * du fichier.
	 */
	public static String storeCrl(int idcrl, byte[] crlEncoded)
			throws IOException {
		File file = new File(Environment.getInstance()
				.getDirectoryFinderCrlDownload(), "crl_" + idcrl + ".crl");
		Files.write(file.toPath(), crlEncoded);
		return file.getPath();
	}

}
