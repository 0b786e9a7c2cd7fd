/*
 * Integration test that deploys the CRL finder in an embedded EJB container and drives it through
 * the CRLFinder queue. Its peers are a local HTTP server, an in-memory LDAP directory and a UDP
 * socket. start builds all of them once and sets system properties before the container starts,
 * because Environment gives those priority over its file. Each test sends JmsCRLFlow requests and
 * checks the reply statuses and side effects: the stored file, the SNMP trap and the closed LDAP
 * connection.
 */
package svc.crl2db.Finder.ejb.mdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import svc.crl2db.CRLParams;
import svc.crl2db.JmsCRLFlow;

/**
 * Le CRLFinder déployé dans OpenEJB embarqué, interrogé par la file
 * CRLFinder, avec un serveur HTTP, un annuaire LDAP et un manager SNMP
 * locaux.
 */
public class JmsCRLFinderTest {

	private static X509Certificate ca;
	private static X509Certificate other;
	private static X509CRL crl;
	private static byte[] der;
	private static String http;
	private static String ldap;
	/**
	 * The directory access log is captured in memory so that a test can look for the DISCONNECT
	 * record of the finder's LDAP session.
	 */
	private static ByteArrayOutputStream access = new ByteArrayOutputStream();
	private static StreamHandler accessLog = new StreamHandler(access, new SimpleFormatter());
	/**
	 * Loopback address of a port that was bound and then released, so a connection to it should be
	 * refused.
	 */
	private static String closed;
	private static DatagramSocket manager;
	private static EJBContainer container;
	private static Connection conn;

	@BeforeClass
	public static void start() throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		ca = (X509Certificate) cf.generateCertificate(resource("ca.pem"));
		other = (X509Certificate) cf.generateCertificate(resource("other.pem"));
		crl = (X509CRL) cf.generateCRL(resource("crl.pem"));
		der = crl.getEncoded();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/crl", ex -> reply(ex, der));
		// Returns 200 with a body that is not a CRL, which gives the invalid-CRL case.
		server.createContext("/bad", ex -> reply(ex, "no crl".getBytes()));
		server.start();
		http = "http://127.0.0.1:" + server.getAddress().getPort();

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
		// With no schema, the pkiCA entry and its binary attribute are accepted without schema
		// checks.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getLoopbackAddress(), 0, null));
		config.setAccessLogHandler(accessLog);
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: o=test", "objectClass: organization", "o: test");
		directory.add(new Entry("cn=Test CA,o=test", new Attribute("objectClass", "pkiCA"),
				new Attribute("certificateRevocationList;binary", der)));
		directory.startListening();
		ldap = "ldap://127.0.0.1:" + directory.getListenPort();

		ServerSocket socket = new ServerSocket(0);
		closed = "127.0.0.1:" + socket.getLocalPort();
		socket.close();

		manager = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The 10 second timeout makes receive throw instead of blocking forever when no trap
		// arrives.
		manager.setSoTimeout(10000);
		System.setProperty("snmp.manager", "udp:127.0.0.1/" + manager.getLocalPort());
		System.setProperty("directory.finder.crl.download",
				Files.createTempDirectory("crl").toString());
		// ActiveMQ deserializes ObjectMessage bodies only from listed packages; java and svc cover
		// JmsCRLFlow and its field types.
		System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java,svc");
		container = EJBContainer.createEJBContainer();
		// create=false attaches to the broker the container has already started instead of
		// creating a separate one.
		conn = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
		conn.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		conn.close();
		container.close();
	}

	@Test
	public void httpCrlIsStoredAndTrapped() throws Exception {
		JmsCRLFlow reply = send(flow(1, http + "/crl", ca)).get(1);
		assertEquals(0, reply.getStatus());
		assertArrayEquals(der,
				Files.readAllBytes(Paths.get(reply.getCrlFileName())));

		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		String trap;
		// Other datagrams are skipped until one holds the CRLFinderOK text. ISO-8859-1 maps each
		// byte to one char, so decoding cannot hide the text.
		do {
			manager.receive(packet);
			trap = new String(packet.getData(), 0, packet.getLength(),
					StandardCharsets.ISO_8859_1);
		} while (!trap.contains("CRLFinderOK"));
	}

	@Test
	public void ldapCrlIsStoredAndConnectionClosed() throws Exception {
		assertEquals(0, send(flow(2, ldap + "/cn=Test%20CA,o=test", ca)).get(2)
				.getStatus());
		// Polls up to 50 times at 100 ms, about 5 seconds in all. The flush is needed because
		// StreamHandler buffers its output.
		for (int i = 0; i < 50 && !access.toString().contains("DISCONNECT"); i++) {
			Thread.sleep(100);
			accessLog.flush();
		}
		assertTrue(access.toString().contains("DISCONNECT"));
	}

	@Test
	public void crlNotNewerIsRefusedUnlessExceptional() throws Exception {
		JmsCRLFlow normal = flow(3, http + "/crl", ca);
		// thisupdate is set equal to the CRL's own thisUpdate, so the downloaded CRL is not newer:
		// the normal request expects -4 and the exceptional one expects 0.
		normal.setThisupdate(new Timestamp(crl.getThisUpdate().getTime()));
		JmsCRLFlow exceptional = flow(4, http + "/crl", ca);
		exceptional.setThisupdate(normal.getThisupdate());
		exceptional.setReqtype(CRLParams.REQUEST_EXCEPTIONAL);
		Map<Integer, JmsCRLFlow> replies = send(normal, exceptional);
		assertEquals(-4, replies.get(3).getStatus());
		assertEquals(0, replies.get(4).getStatus());
	}

	@Test
	public void failuresAreAnsweredAfterGrace() throws Exception {
		// The cases, in order: a path with no HTTP context (404), a closed port, a non-CRL body, a
		// CRL checked against a different issuer certificate, and an LDAP URL on a closed port.
		Map<Integer, JmsCRLFlow> replies = send(flow(5, http + "/missing", ca),
				flow(6, "http://" + closed + "/crl", ca), flow(7, http + "/bad", ca),
				flow(8, http + "/crl", other), flow(9, "ldap://" + closed + "/o=test", ca));
		assertEquals(-1, replies.get(5).getStatus());
		assertEquals(-2, replies.get(6).getStatus());
		assertEquals(-3, replies.get(7).getStatus());
		assertEquals(-3, replies.get(8).getStatus());
		assertEquals(-5, replies.get(9).getStatus());
	}

	private static JmsCRLFlow flow(int idcrl, String url, X509Certificate issuer) {
		JmsCRLFlow flow = new JmsCRLFlow();
		flow.setIdca(1);
		flow.setIdcrl(idcrl);
		flow.setUrl(url);
		flow.setReqtype("normal");
		// A one second grace and a 300 ms interval, well under the 30 second wait in send.
		flow.setGraceafter(1000);
		flow.setSleepinterval(300);
		flow.setNextpoll(new Timestamp(System.currentTimeMillis()));
		flow.setCertIssuer(issuer);
		return flow;
	}

	private static Map<Integer, JmsCRLFlow> send(JmsCRLFlow... flows) throws Exception {
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Replies come back on a temporary queue owned by this session. All requests go out before
		// any reply is read, and replies are keyed by idcrl because their order is not fixed.
		Queue replyTo = session.createTemporaryQueue();
		MessageConsumer consumer = session.createConsumer(replyTo);
		MessageProducer producer = session.createProducer(session.createQueue("CRLFinder"));
		for (JmsCRLFlow flow : flows) {
			ObjectMessage msg = session.createObjectMessage(flow);
			msg.setJMSReplyTo(replyTo);
			producer.send(msg);
		}
		Map<Integer, JmsCRLFlow> replies = new HashMap<Integer, JmsCRLFlow>();
		for (int i = 0; i < flows.length; i++) {
			// Waits up to 30 seconds for each reply; a null here fails the test.
			ObjectMessage reply = (ObjectMessage) consumer.receive(30000);
			assertNotNull(reply);
			JmsCRLFlow flow = (JmsCRLFlow) reply.getObject();
			replies.put(flow.getIdcrl(), flow);
		}
		session.close();
		return replies;
	}

	private static InputStream resource(String name) {
		return JmsCRLFinderTest.class.getClassLoader().getResourceAsStream(name);
	}

	private static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

}
