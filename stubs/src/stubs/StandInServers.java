/*
 * Stands in for the messenger service the client signs in to, which is gone: starts the
 * notification server (NotificationServer, TCP 1863) and, over HTTPS on port 443, the passport
 * token service (TokenService, /RST.srf), the contacts services (AddressBookService,
 * /abservice/...) and the profile storage (StorageService, /storageservice/...), all answering
 * from one data file (Accounts, stubs/accounts.xml).
 *
 * Run:   javac -d /tmp/stubs-classes $(find stubs/src -name '*.java')
 *        java -cp /tmp/stubs-classes stubs.StandInServers stubs/accounts.xml
 * Tests: StandInServers.installHostnameVerifier(); try (StandInServers s = StandInServers.start(new File("stubs/accounts.xml"))) {...}
 *        with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/standin-truststore.jks
 *        -Djavax.net.ssl.trustStorePassword=changeit on the JVM of the client.
 * Controls: dropConnections() (a failing network), newMail(account, fromName, fromAddress, subject,
 *        folder) and readMail(account, folder, count) (mail arriving, and read elsewhere; ACTIVE is
 *        the inbox).
 * Ports: -Dstubs.ns.port (default 1863) and -Dstubs.https.port (default 443; the client always
 * uses 443, and binding it needs root). -Dstubs.log=true prints every NS line and HTTPS call.
 *
 * The TLS files beside the data file were made with keytool (password changeit):
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 36500
 *     -dname "CN=Stand-in servers" -keystore standin-keystore.p12 -storetype PKCS12 -storepass changeit
 *     -ext "SAN=dns:messenger.hotmail.com,dns:local-bay.contacts.msn.com,dns:storage.msn.com,dns:login.live.com"
 *   keytool -exportcert -alias standin -keystore standin-keystore.p12 -storepass changeit -file standin.cer
 *   keytool -importcert -noprompt -alias standin -file standin.cer -keystore standin-truststore.jks
 *     -storetype JKS -storepass changeit
 */
package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Builds the TLS context from the key store beside the data file, then starts the notification
 * server and one loopback HTTPS server whose three contexts share a single Accounts instance. The
 * address book handler is also given the notification server. close() stops all of them, and the
 * control methods only pass their arguments to the notification server.
 */
public final class StandInServers implements Closeable {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private final NotificationServer notificationServer;
	private final HttpsServer httpsServer;
	private final ExecutorService executor;

	private StandInServers(File dataFile) throws Exception {
		Accounts accounts = new Accounts(dataFile);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dataFile.getAbsoluteFile().getParentFile(), "standin-keystore.p12"))) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		notificationServer = new NotificationServer(accounts, Integer.getInteger("stubs.ns.port", 1863));
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stand-in HTTPS");
			thread.setDaemon(true);
			return thread;
		});
		try {
			// Binds only the loopback address, so unlike the real services these servers can be
			// reached from this machine alone; the client finds them through the hosts file.
			httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stubs.https.port", 443)), 0);
		} catch (IOException e) {
			notificationServer.close();
			throw e;
		}
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		httpsServer.createContext("/RST.srf", new TokenService(accounts));
		httpsServer.createContext("/abservice/", new AddressBookService(accounts, notificationServer));
		httpsServer.createContext("/storageservice/", new StorageService(accounts));
		httpsServer.setExecutor(executor);
		httpsServer.start();
	}

	/** Starts every stand-in server on the data file (its folder holds the TLS key store); close() stops them. */
	public static StandInServers start(File dataFile) throws Exception {
		return new StandInServers(dataFile);
	}

	@Override
	public void close() {
		notificationServer.close();
		httpsServer.stop(0);
		executor.shutdownNow();
	}

	/** Drops every notification-server connection (TCP reset) and keeps the servers running. */
	public void dropConnections() {
		notificationServer.dropConnections();
	}

	/** Mail from fromName (fromAddress) arrives in a folder of the account: ACTIVE, the inbox, counts as unread. */
	public void newMail(String account, String fromName, String fromAddress, String subject, String folder) {
		notificationServer.newMail(account, fromName, fromAddress, subject, folder);
	}

	/** count mails of a folder of the account are read, or moved out of it, elsewhere (in web mail, say). */
	public void readMail(String account, String folder, int count) {
		notificationServer.readMail(account, folder, count);
	}

	/**
	 * Sets the default HostnameVerifier that Android has and the JDK lacks (its default refuses
	 * every host): the host must be one of the DNS names in the certificate's subjectAltName.
	 */
	public static void installHostnameVerifier() {
		HttpsURLConnection.setDefaultHostnameVerifier(StandInServers::verifyHostname);
	}

	static boolean verifyHostname(String host, SSLSession session) {
		try {
			X509Certificate certificate = (X509Certificate) session.getPeerCertificates()[0];
			if (certificate.getSubjectAlternativeNames() != null) {
				for (List<?> name : certificate.getSubjectAlternativeNames()) {
					if (Integer.valueOf(2).equals(name.get(0)) && host.equalsIgnoreCase((String) name.get(1))) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// no certificate: not verified
		}
		return false;
	}

	static void log(String line) {
		if (Boolean.getBoolean("stubs.log")) {
			System.out.println("[stand-in] " + line);
		}
	}

	public static void main(String[] args) throws Exception {
		installHostnameVerifier();
		File dataFile = new File(args.length > 0 ? args[0] : "stubs/accounts.xml");
		start(dataFile);
		System.out.println("Stand-in servers running on 127.0.0.1 (NS " + Integer.getInteger("stubs.ns.port", 1863)
				+ ", HTTPS " + Integer.getInteger("stubs.https.port", 443) + ") with " + dataFile + "; Ctrl-C stops them.");
		Thread.currentThread().join();
	}
}
