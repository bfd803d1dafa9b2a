/*
 * Gives each test a running in-memory server on a port the system picks, sample Android and iOS
 * app files in a per-test temporary folder, and a way to run the command-line Upload entry point
 * and capture what it prints. JUnit calls startServer before each test and stopServer after it, so
 * server and dir are fresh in each test, and root() only works between those two calls.
 */
package com.ibm.appcenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubServer;

/** Starts the server stand-in on a free port for each test, and makes the app files. */
public abstract class StubServerFixture {
	public static final String CONTEXT = "/applicationcenter";
	public static final String USER = "appcenteradmin";
	public static final String PASSWORD = "admin";

	@TempDir
	public Path dir;
	public StubServer server;

	@BeforeEach
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port. The two nulls give plain HTTP with no
		// keystore.
		server = StubServer.start(0, CONTEXT, USER, PASSWORD, null, null);
	}

	@AfterEach
	public void stopServer() {
		server.stop();
	}

	public String root() {
		return "http://localhost:" + server.getPort();
	}

	/** com.example.demo, versionCode 3, label "Demo App", made with aapt. */
	public File apk() throws Exception {
		Path apk = dir.resolve("app.apk");
		// The APK is copied from the test resources only once per temp folder, so a second call in
		// the same test reuses that copy.
		if (!Files.exists(apk))
			Files.copy(StubServerFixture.class.getResourceAsStream("/app.apk"), apk);
		return apk.toFile();
	}

	/** com.example.hello, version 7, with no label. */
	public File ipa() throws Exception {
		File ipa = dir.resolve("hello.ipa").toFile();
		// The IPA is built on the spot as a zip that holds only an Info.plist with an identifier
		// and a version, so the file carries no display name or bundle name.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(ipa.toPath()))) {
			zip.putNextEntry(new ZipEntry("Payload/Hello.app/Info.plist"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
					+ "<key>CFBundleIdentifier</key><string>com.example.hello</string>"
					+ "<key>CFBundleVersion</key><string>7</string></dict></plist>").getBytes(StandardCharsets.UTF_8));
		}
		return ipa;
	}

	/** Runs the command line as a fresh start would, and answers what it printed on both streams. */
	public static String upload(String... args) throws Exception {
		// Upload keeps these options in static fields, so values left by an earlier run in the
		// same JVM are reset here: action to 1 and the two flags to false.
		for (String name : new String[] { "showExceptionStackTrace", "showHelp", "action" }) {
			Field f = Upload.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("action") ? (Object) 1 : (Object) false);
		}
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Both streams write to one autoflushing buffer, so the returned text keeps the order in
		// which lines were printed.
		PrintStream capture = new PrintStream(printed, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			Upload.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString("UTF-8");
	}
}
