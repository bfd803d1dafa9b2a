/*
 * Runs the command-line uploader end to end against the in-memory server and checks both what the
 * server stored and what the tool printed. Each test builds an argument list, mostly through
 * login, runs it with the fixture's upload, then reads the app back with server.app, which gives
 * null when nothing is stored under that os, package and version. The tests cover publishing with
 * metadata, refusing and forcing a re-upload, deleting, clearing the LDAP cache, usage and
 * missing-file messages, a refused password and HTTPS certificate checks.
 */
package com.ibm.appcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubserver.StubServer;

public class UploadTest extends StubServerFixture {

	/**
	 * Puts the eight server, context, user and password arguments ahead of the test's own. For
	 * example, login("-f", x) gives a 10-element array that ends in -f, x.
	 */
	private String[] login(String... more) {
		String[] args = new String[8 + more.length];
		String[] first = { "-s", root(), "-c", CONTEXT, "-u", USER, "-p", PASSWORD };
		System.arraycopy(first, 0, args, 0, 8);
		System.arraycopy(more, 0, args, 8, more.length);
		return args;
	}

	/**
	 * Reads the cid of the first entry in the app's files list. The stub hands out a new cid (c1,
	 * c2, ...) for each uploaded file, so a changed cid means a new file was stored.
	 */
	private static Object cid(Map<?, ?> app) {
		return ((Map<?, ?>) ((List<?>) app.get("files")).get(0)).get("cid");
	}

	@Test
	public void uploadsAndPublishesFilesWithTheirMetadata() throws Exception {
		// The flag options mix the spellings true, Y and false, and the assertions below expect
		// each one stored as Y or N.
		String printed = upload(login("-d", "Première version", "-l", "Hello app", "-isrecommended", "true",
				"-isinstaller", "Y", "-isreadyforproduction", "true", "-isactive", "false", "-rt", "30", "-ct", "5",
				apk().getPath(), ipa().getPath()));

		Map<?, ?> android = server.app("Android", "com.example.demo", "3");
		assertEquals("Demo App", android.get("label"));
		assertEquals("Première version", android.get("description"));
		assertEquals("Y", android.get("mandatory"));
		assertEquals("Y", android.get("is_installer"));
		assertEquals("Y", android.get("is_ready_prod"));
		assertEquals("N", android.get("is_active"));
		// The IPA has no label of its own, so its stored label comes from -l.
		assertEquals("Hello app", server.app("iOS", "com.example.hello", "7").get("label"));
		assertTrue(printed.contains("Published: {"), printed);
	}

	@Test
	public void anAppTheServerHasIsRefusedWithoutForceAndUpdatedWithIt() throws Exception {
		String ipa = ipa().getPath();
		upload(login("-l", "Hello app", "-d", "First", "-isinstaller", "true", ipa));
		Object firstCid = cid(server.app("iOS", "com.example.hello", "7"));

		// Without -f, a second upload of the same os, package and version is refused, and the
		// stored description stays First.
		String refused = upload(login("-d", "Second", ipa));
		assertTrue(refused.contains("The app com.example.hello version 7 for iOS exists already"), refused);
		assertEquals("First", server.app("iOS", "com.example.hello", "7").get("description"));

		// With -f the app is replaced under a new cid. The label, description and installer flag
		// from the first run are still there although this run does not give them again.
		upload(login("-f", "-isrecommended", "true", ipa));
		Map<?, ?> updated = server.app("iOS", "com.example.hello", "7");
		assertNotEquals(firstCid, cid(updated));
		assertEquals("Y", updated.get("mandatory"));
		assertEquals("Hello app", updated.get("label"));
		assertEquals("First", updated.get("description"));
		assertEquals("Y", updated.get("is_installer"));
	}

	@Test
	public void deletesByFileAndBySpecAndReportsAppsTheServerLacks() throws Exception {
		upload(login(apk().getPath(), ipa().getPath()));

		// Apps are named by file, by package@@version, and by package@os. The package@os entry
		// comes after the APK file that already removed the same app, so it is reported as not
		// found.
		String printed = upload(login("-delete", apk().getPath(), "com.example.hello@@7", "com.example.demo@Android",
				"no.such.app"));
		assertNull(server.app("Android", "com.example.demo", "3"));
		assertNull(server.app("iOS", "com.example.hello", "7"));
		assertTrue(printed.contains("The app com.example.demo for Android was not found on the server."), printed);
		assertTrue(printed.contains("The app no.such.app was not found on the server."), printed);
	}

	@Test
	public void clearsTheLdapCache() throws Exception {
		// The stub stores whatever settings a PUT sends, so the check reads the cache-clear key
		// straight back from them.
		String printed = upload(login("-clearLdapCache"));
		assertEquals("true", server.settings().get("ibm.appcenter.ldap.cache.clear"));
		assertTrue(printed.contains("The server configuration was changed."), printed);
	}

	@Test
	public void printsTheUsageAndReportsAMissingFile() throws Exception {
		assertTrue(upload("-h").startsWith("Usage: java com.ibm.appcenter.Upload [options] files..."));
		// Server options with no files also print the usage.
		assertTrue(upload(login()).startsWith("Usage: java com.ibm.appcenter.Upload"));
		String printed = upload(login("nosuchfile.apk"));
		// The expected path is the absolute one, resolved against the working directory.
		assertTrue(printed.contains("File not found: " + new File("nosuchfile.apk").getAbsolutePath()), printed);
	}

	@Test
	public void aWrongPasswordGivesThe401MessageAndMinusEAddsTheStackTrace() throws Exception {
		// The stub answers 401 to any credentials other than the fixture's user and password.
		// Without -e, only the message is printed, with no com.ibm.appcenter stack frames.
		String printed = upload("-s", root(), "-p", "wrong", apk().getPath());
		assertTrue(printed.contains("The server refused the user or password when uploading"), printed);
		assertFalse(printed.contains("\tat com.ibm.appcenter"), printed);
		assertTrue(upload("-s", root(), "-p", "wrong", "-e", apk().getPath()).contains("\tat com.ibm.appcenter"));
		assertNull(server.app("Android", "com.example.demo", "3"));
	}

	@Test
	public void httpsRefusesAnUntrustedCertificateUnlessMinusY() throws Exception {
		File keystore = dir.resolve("stub.p12").toFile();
		// A self-signed key pair for localhost, made with the JDK's keytool and valid for two
		// days, gives an HTTPS server whose certificate the default trust store does not hold.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		StubServer https = StubServer.start(0, CONTEXT, USER, PASSWORD, keystore, "changeit");
		try {
			String[] args = { "-s", "https://localhost:" + https.getPort(), "-p", PASSWORD, apk().getPath() };
			// Without -y the handshake fails and nothing is stored. The run below adds -y, and the
			// same upload goes through.
			String printed = upload(args);
			assertTrue(printed.contains("SSL handshake failed"), printed);
			assertNull(https.app("Android", "com.example.demo", "3"));

			upload(login("-y", "-s", "https://localhost:" + https.getPort(), apk().getPath()));
			assertEquals("Demo App", https.app("Android", "com.example.demo", "3").get("label"));
		} finally {
			// This second server has to be stopped here, because the fixture stops only its own
			// plain server.
			https.stop();
		}
	}
}
