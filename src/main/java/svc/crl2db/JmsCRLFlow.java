/*
 * Serializable carrier exchanged as a JMS ObjectMessage body. The sender fills the request fields,
 * and the reply brings the object back with status and crlFileName set, which is how the test
 * reads them. It has only plain getters and setters, with no checks and no defaults beyond Java's
 * zero and null.
 */
package svc.crl2db;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

/**
 * Demande de recherche d'une CRL envoyée au CRLFinder, et sa réponse.
 * Les délais sont en millisecondes.
 */
public class JmsCRLFlow implements Serializable {

	/**
	 * Kept fixed so that serialized instances stay readable across builds that keep the same
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	private int idca;
	private int idcrl;
	private String url;
	/**
	 * The test sends normal, or CRLParams.REQUEST_EXCEPTIONAL to have a CRL accepted even when it
	 * is not newer than thisupdate.
	 */
	private String reqtype;
	private int gracebefore;
	private int graceafter;
	private int sleepinterval;
	private Timestamp nextpoll;
	private Timestamp thisupdate;
	private X509Certificate certIssuer;
	/**
	 * Set to 0 in a successful reply; the test expects -1 to -5 for the failure cases it sets up.
	 */
	private int status;
	private String crlFileName;

	public int getIdca() {
		return idca;
	}

	public void setIdca(int idca) {
		this.idca = idca;
	}

	public int getIdcrl() {
		return idcrl;
	}

	public void setIdcrl(int idcrl) {
		this.idcrl = idcrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReqtype() {
		return reqtype;
	}

	public void setReqtype(String reqtype) {
		this.reqtype = reqtype;
	}

	public int getGracebefore() {
		return gracebefore;
	}

	public void setGracebefore(int gracebefore) {
		this.gracebefore = gracebefore;
	}

	public int getGraceafter() {
		return graceafter;
	}

	public void setGraceafter(int graceafter) {
		this.graceafter = graceafter;
	}

	public int getSleepinterval() {
		return sleepinterval;
	}

	public void setSleepinterval(int sleepinterval) {
		this.sleepinterval = sleepinterval;
	}

	public Timestamp getNextpoll() {
		return nextpoll;
	}

	public void setNextpoll(Timestamp nextpoll) {
		this.nextpoll = nextpoll;
	}

	public Timestamp getThisupdate() {
		return thisupdate;
	}

	public void setThisupdate(Timestamp thisupdate) {
		this.thisupdate = thisupdate;
	}

	public X509Certificate getCertIssuer() {
		return certIssuer;
	}

	public void setCertIssuer(X509Certificate certIssuer) {
		this.certIssuer = certIssuer;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCrlFileName() {
		return crlFileName;
	}

	public void setCrlFileName(String crlFileName) {
		this.crlFileName = crlFileName;
	}

}
