/*
 * Serves CRL download requests that arrive as a JmsCRLFlow inside an ObjectMessage, fetching the
 * CRL over HTTP or LDAP and retrying until it passes the checks or the grace period runs out. Each
 * attempt checks freshness against the database thisUpdate, the signature against the issuer
 * certificate, and that the download time falls inside the CRL's validity window. When an attempt
 * passes every check, the encoded CRL is stored, the flow gets status 0 and the file name, and it
 * is sent to the message's JMSReplyTo queue. On abandonment the flow is sent back with the last
 * negative status. ejbCreate opens the queue connection and session that sendReply reuses, and
 * ejbRemove closes them.
 */
package svc.crl2db.Finder.ejb.mdb;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.ldap.Ldap;
import svc.common.log.Loginitializer;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.NetManager;
import svc.crl2db.CRLParams;
import svc.crl2db.JmsCRLFlow;

public class JmsCRLFinder implements MessageDrivenBean, MessageListener {

	private MessageDrivenContext ctx = null;
	/**
	 * Opened once in setupPTP and shared by every sendReply call until ejbRemove closes it.
	 */
	private QueueConnection conn;
	private QueueSession session;
	private Logger logger;

	public void setMessageDrivenContext(MessageDrivenContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * A log4j init failure is only recorded so that a logger is still obtained. A JMS or directory
	 * failure is raised as EJBException, so no instance is created without a working reply session
	 * and download directory.
	 */
	public void ejbCreate() {
		Exception ex = null;
		try {
			Loginitializer.init("svc-crlfinder");
		} catch (Exception e) {
			ex = e;
		}
		logger = Logger.getLogger(this.getClass());

		if (ex != null && logger != null) {
			logger.error("log4j init failure", ex);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("CRLFinder.ejbCreate, this=" + this.hashCode());
		}
		try {
			setupPTP();
			this.checkDirectoryFinderCrlDownload();
			logger.info("SVC_CrlFinder OK");
		} catch (Exception e) {
			logger.fatal("SVC_CrlFinder n'a pas pu être initialisé", e);
			throw new EJBException("Failed to init CRLFinder", e);
		}
	}

	/**
	 * Each close sits in its own try, so a failing session close still lets the connection close.
	 * The fields are nulled in finally either way.
	 */
	public void ejbRemove() {
		if (logger.isDebugEnabled()) {
			logger.debug("CRLFinder.ejbRemove, this=" + this.hashCode());
		}
		ctx = null;
		try {
			if (session != null) {
				session.close();
			}
		} catch (JMSException ex) {
			logger.error("ejbRemove", ex);
		} finally {
			session = null;
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (JMSException ex) {
			logger.error("ejbRemove", ex);
		} finally {
			conn = null;
		}
	}

	/**
	 * JMS errors are logged and swallowed, so on the success path the caller still goes on to send
	 * the OK trap.
	 */
	public void responseProcess(Message msg, JmsCRLFlow jmsFlow) {

		if (logger.isDebugEnabled()) {
			logger.debug("response process.....");
		}
		try {
			sendReply(jmsFlow, (Queue) (msg.getJMSReplyTo()));
		} catch (JMSException j) {
			logger
					.error("ERROR responseProcess mdb " + getCaCrlId(jmsFlow),
							j);
		}
	}

	public void onMessage(Message msg) {
		// quand on recoit un message
		Date todaydate = new java.util.Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		sdf.format(todaydate);
		ObjectMessage om = (ObjectMessage) msg;
		JmsCRLFlow jmsFlow = null;
		try {
			jmsFlow = (JmsCRLFlow) om.getObject();
		} catch (JMSException e1) {
			logger.error("onMessage", e1);
		}

		if (logger.isInfoEnabled()) {
			logger.info("finding " + getCaCrlId(jmsFlow));
		}

		// Both grace values are added to or subtracted from epoch milliseconds, and the retry
		// interval goes to Thread.sleep, so all three are in milliseconds.
		int graceAfter = jmsFlow.getGraceafter();
		int graceBefore = jmsFlow.getGracebefore();
		int waitBetweenRetry = jmsFlow.getSleepinterval();
		X509Certificate certIssuer = jmsFlow.getCertIssuer();

		// parametre fonction de la demande
		if (logger.isDebugEnabled()) {
			logger.debug(getCaCrlId(jmsFlow) + "grace before : "
					+ sdf.format(new Timestamp(
							jmsFlow.getNextpoll().getTime() - graceBefore)));
			logger.debug(getCaCrlId(jmsFlow) + "next pol     : "
					+ sdf.format(jmsFlow.getNextpoll()));
			logger.debug(getCaCrlId(jmsFlow) + "grace after  : "
					+ sdf.format(new Timestamp(
							jmsFlow.getNextpoll().getTime() + graceAfter)));
		}

		long nextPoll = jmsFlow.getNextpoll().getTime();
		long currentDate = todaydate.getTime();

		long max_download_date = (nextPoll + graceAfter) - currentDate;
		int compteurErreur = 0;
		boolean reSend = true; // indicateur de nouvelle tentative
		Date dateFin = null;
		String errorMessage = "";
		long download_begin_date;
		Date date_download;
		// Status -4 survives to the reply when no attempt sets another status, for example when
		// every download is not newer than the database copy.
		jmsFlow.setStatus(-4);
		while (reSend) {
			compteurErreur++;
			if (logger.isInfoEnabled()) {
				logger.info("attempt " + compteurErreur + " to download"
						+ "for" + getCaCrlId(jmsFlow));
			}

			X509CRL crl = null;
			try {
				date_download = new java.util.Date();
				download_begin_date = date_download.getTime();
				if (logger.isDebugEnabled()) {
					logger.debug("BEGIN CRL DOWNLOAD at....: "
							+ sdf.format(date_download));
					logger.debug("CRL URL DOWNLOAD.........: " + jmsFlow.getUrl());
				}

				crl = getCRL(jmsFlow);

				date_download = new java.util.Date();
				dateFin = date_download;
				if (logger.isDebugEnabled()) {
					logger.debug("END CRL DOWNLOAD SUCCESFULLY at : "
							+ sdf.format(date_download));
					logger.debug("CRL DOWNLOADED in : "
							+ Long.toString(date_download.getTime()
									- download_begin_date) + " ms");
				}

				Date thisupdate_crl_download = crl.getThisUpdate();
				if (thisupdate_crl_download == null) {
					SnmpTrapper snmp = new SnmpTrapper();
					snmp.trap("CRLFinder", "finderbadthisupdate",
							1, String
									.valueOf(jmsFlow.getIdca()), crl
									.getIssuerDN().toString());
				}

				java.sql.Timestamp thisupdate_crl_DB = jmsFlow.getThisupdate();
				if (logger.isDebugEnabled()) {
					logger.debug("crl download : this update="
							+ thisupdate_crl_download.toString());
				}
				if (logger.isDebugEnabled()) {
					logger.debug("crl db : this update="
							+ thisupdate_crl_DB);
				}

				// Exceptional requests skip the freshness test. Normal ones accept the CRL only
				// when the database has no thisUpdate or the downloaded one is strictly later; an
				// equal date triggers a retry.
				if (!(jmsFlow.getReqtype()
						.equalsIgnoreCase(CRLParams.REQUEST_EXCEPTIONAL))) {
					if (logger.isDebugEnabled()) {
						logger.debug("demande normale...test sur thisupdate!");
					}
					// on vérifie que la crl récupérée est plus fraiche que
					// celle
					// déjà en base
					if (thisupdate_crl_DB == null
							|| thisupdate_crl_download.after(thisupdate_crl_DB)) {
						reSend = false;
						if (logger.isDebugEnabled()) {
							logger.debug("-->CRL ok, retour vers le process...");
						}
					} else {
						reSend = true;
						if (logger.isDebugEnabled()) {
							logger
									.debug("-->cette LCR n'est pas nouvelle, nouvelle tentative ...");
						}
					}
				} else {
					// pas de test sur thisupdate en cas d'exceptionnelle
					if (logger.isInfoEnabled()) {
						logger
								.info("demande exceptionelle...pas de test sur thisupdate!");
					}
					reSend = false;

				}
				// vérification signature crl
				if (crl.getSigAlgOID() == null) {
					logger.error("pas de signature de la crl");
					SnmpTrapper snmp = new SnmpTrapper();
					snmp.trap("CRLFinder", "findernosignaturealgorithm",
							1, String
									.valueOf(jmsFlow.getIdca()), crl
									.getIssuerDN().toString());
					jmsFlow.setStatus(-3);
					reSend = true;
				} else {
					try {
						crl.verify(certIssuer.getPublicKey());
					} catch (GeneralSecurityException e) {
						logger.error(getCaCrlId(jmsFlow)
								+ " crl signature invalide : "
								+ crl.getIssuerDN() + " issued:"
								+ crl.getThisUpdate() + " signer:"
								+ certIssuer.getSubjectDN() + "/sn="
								+ certIssuer.getSerialNumber().toString(16));
						SnmpTrapper snmp = new SnmpTrapper();
						snmp.trap("CRLFinder", "finderbadsignature",
								1, String.valueOf(jmsFlow
										.getIdca()), crl.getIssuerDN()
										.toString());
						jmsFlow.setStatus(-3);
						reSend = true;
					}
				}
				// dateFin is the end of the download and must lie within thisUpdate..nextUpdate.
				// Outside it the attempt is retried, but the status is left as it was.
				if (dateFin.before(crl.getThisUpdate())
						|| dateFin.after(crl.getNextUpdate())) {
					logger
							.error("date de recuperation crl en dehors de la plage "
									+ "ThisUpdate-NextUpdate");
					SnmpTrapper snmp = new SnmpTrapper();
					snmp.trap("CRLFinder", "finderbaddownloadtime",
							1, String.valueOf(jmsFlow
									.getIdca()), crl.getIssuerDN()
									.toString());
					reSend = true;
				}
				// Storage, the reply and the OK trap happen only when no check in this iteration
				// asked for a retry. A failure in storeCrl throws before status 0 is set.
				if (reSend == false) {
					byte[] crlEncoded = crl.getEncoded();
					String filenameCRL = NetManager.storeCrl(jmsFlow.getIdcrl(),
							crlEncoded);
					logger.debug("download OK, status 0: "
							+ getCaCrlId(jmsFlow));
					jmsFlow.setCrlFileName(filenameCRL);
					jmsFlow.setStatus(0);
					responseProcess(msg, jmsFlow);
					SnmpTrapper snmp = new SnmpTrapper();
					snmp.trap("CRLFinder", "CRLFinderOK", 0,
							String.valueOf(jmsFlow.getIdca()), crl
									.getIssuerDN().toString());
				}

			} catch (Exception ex) {
				// The exception text selects the status: -1 server, -2 connection, -3 invalid CRL,
				// -5 LDAP. Any other message keeps the previous status. reSend stays true here, so
				// the loop retries.
				errorMessage = ex.getMessage();
				logger.warn("ERROR DURING DOWNLOAD CRL: "
						+ getCaCrlId(jmsFlow) + errorMessage, ex);
				if ("ERROR SERVER".equalsIgnoreCase(errorMessage)) {
					jmsFlow.setStatus(-1);
				} else if ("CONNECTION ERROR".equalsIgnoreCase(errorMessage)) {
					jmsFlow.setStatus(-2);
				} else if ("CRL INVALIDE".equalsIgnoreCase(errorMessage)) {
					jmsFlow.setStatus(-3);
				} else if (errorMessage != null
						&& errorMessage.equalsIgnoreCase(Ldap.ERROR_LDAP)) {
					jmsFlow.setStatus(-5);
				}
			}

			// Sleeping happens only before a retry. An interrupt is logged, and the loop still
			// goes on to the grace check.
			try { // wait between retry
				if (reSend) {
					Thread.sleep(waitBetweenRetry);
				}
			} catch (InterruptedException ex) {
				logger.error("InterruptedException" + getCaCrlId(jmsFlow), ex);
			}

			if (reSend) {

				// gestion du delai de grace pour abandonner le download
				long now = (new Date()).getTime();
				max_download_date = (nextPoll + graceAfter) - now;
				if (max_download_date < 0) {
					logger
							.info("abandon du process, depassement du delai de grace.");
					// The reply is also sent on abandonment, so the requester hears back in both
					// outcomes. The continue then exits because reSend is now false.
					this.responseProcess(msg, jmsFlow);
					reSend = false; // on sort de la boucle pour emettre la
					// réponse
					continue;
				} else {
					if (logger.isInfoEnabled()) {
						logger.info(getCaCrlId(jmsFlow)
								+ " zone de grace....relancement du process "
								+ ", temps restant =" + max_download_date
								+ " milliseconde(s)");
					}
				}

			}
		}// while (reSend)

		if (logger.isInfoEnabled()) {
			logger.info(getCaCrlId(jmsFlow)
					+ "END THREAD (DownloadProcess): fin du traitement du download de la crl");
		}

	}

	/**
	 * The queue connection factory comes from the component's JNDI environment. The session is
	 * non-transacted with auto-acknowledge, so each reply is sent as soon as sendReply runs.
	 */
	private void setupPTP() throws JMSException, NamingException {
		// look up the ConnectionFactory and Queue
		InitialContext ic = new InitialContext();
		QueueConnectionFactory qcf = (QueueConnectionFactory) ic
				.lookup("java:comp/env/jms/QCF");
		conn = qcf.createQueueConnection();
		session = conn.createQueueSession(false, // not transacted
				QueueSession.AUTO_ACKNOWLEDGE);
		// start the connection
		conn.start();
		session.createStreamMessage();
	}

	/**
	 * Vérifie que le répertoire de téléchargement des CRL existe et est
	 * accessible en lecture et en écriture.
	 * 
	 * @throws IOException
	 */
	private void checkDirectoryFinderCrlDownload() throws IOException {

		// Runs from ejbCreate, so a missing or non read/write directory stops the bean from being
		// created.
		String dir = Environment.getInstance()
				.getDirectoryFinderCrlDownload();
		File dirfile = new File(dir);
		if (!dirfile.exists()) {
			logger.error("Impossible d'atteindre le repertoire:" + dirfile);
			throw new IOException("Impossible d'atteindre le repertoire:"
					+ dirfile);
		} else if (!dirfile.canRead() || !dirfile.canWrite()) {
			logger.error("Les droits rw sont necessaires sur:" + dirfile);
			throw new IOException("Les droits rw sont necessaires sur:"
					+ dirfile);
		}
	}

	/**
	 * The scheme test is case-insensitive and matches any URL starting with "http", https
	 * included. Every other URL is handled as LDAP.
	 */
	private X509CRL getCRL(JmsCRLFlow jmsFlow) throws Exception {
		X509CRL crl = null;

		if (jmsFlow.getUrl().toLowerCase().startsWith("http")) {
			crl = NetManager.getCRLFromHTTP(jmsFlow.getUrl());
		} else {
			crl = getCRLFromLDAP(jmsFlow);
		}

		return crl;
	}

	/**
	 * Any failure, including a malformed URL or a connection error, is rethrown as
	 * Ldap.ERROR_LDAP, which onMessage maps to status -5.
	 */
	private X509CRL getCRLFromLDAP(JmsCRLFlow jmsflow) throws Exception {
		try {
			X509CRL result = null;
			String url = jmsflow.getUrl();

			String beginurl = url.substring(0, 7);
			if (logger.isDebugEnabled()) {
				logger.debug("begin=" + beginurl);
			}

			String startHost = "";
			String host = "";
			int port = 389;
			int idxStartHostPath = 0;
			String totalHost = "";
			String totalPath = "";

			startHost = url.substring(beginurl.length());
			if (logger.isDebugEnabled()) {
				logger.debug("reste=" + startHost);
			}

			idxStartHostPath = startHost.indexOf("/");
			totalHost = startHost.substring(0, idxStartHostPath);
			if (logger.isDebugEnabled()) {
				logger.debug("totalhost=" + totalHost);
			}

			totalPath = startHost.substring(idxStartHostPath + 1);
			if (logger.isDebugEnabled()) {
				logger.debug("path=" + totalPath);
			}

			int idxPortSeparator = totalHost.indexOf(":");
			// Without a colon, the port keeps its default of 389. A non-numeric port makes
			// parseInt throw, which again ends as an LDAP error.
			if (idxPortSeparator == -1) {
				logger.info("pas de port spécifié");
				host = totalHost;
			} else {
				String portInString = totalHost
						.substring(idxPortSeparator + 1);
				port = Integer.parseInt(portInString);
				host = totalHost.substring(0, idxPortSeparator);
			}
			if (logger.isInfoEnabled()) {
				logger.info("host=" + host);
			}
			if (logger.isInfoEnabled()) {
				logger.info("port=" + port);
			}

			Ldap connector = new Ldap(host, port);
			connector.connect();
			X509CRL[] tabcrl = connector.getCRLs(totalPath);
			// Only the first CRL found under the path is used. An empty or null array leaves the
			// result null.
			if (tabcrl != null && tabcrl.length > 0) {
				result = tabcrl[0];
			}

			return result;
		} catch (Exception e) {
			throw new Exception(Ldap.ERROR_LDAP);
		}
	}

	/**
	 * A sender is created and closed for each reply on the shared session. That session is set
	 * only by setupPTP, so ejbCreate must have succeeded before this runs.
	 */
	private void sendReply(JmsCRLFlow flow, Queue queue) throws JMSException {
		if (logger.isDebugEnabled()) {
			logger.debug("CRLFinder.sendReply url, this=" + this.hashCode()
					+ ", dest=" + queue);
		}
		QueueSender sender = session.createSender(queue);
		sender.send(session.createObjectMessage(flow));
		sender.close();
	}

	/**
	 * This prefix is used to tag log lines with the CA and CRL ids.
	 */
	private String getCaCrlId(JmsCRLFlow jmsflow) {
		return "idCA:" + jmsflow.getIdca() + " idCRL:" + jmsflow.getIdcrl()
				+ " ";
	}

}
