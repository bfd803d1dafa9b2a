/*
 * Drives the Ant tasks that upload and delete apps, plus the older com.ibm.puremeap upload task,
 * against the fixture's in-memory server. Each task gets the fixture's server root, context and
 * credentials, is given files singly or through filesets over the temp folder, and runs with
 * execute. Results are checked on the server, and failures through the PublishException message.
 */
package com.ibm.appcenter.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.jupiter.api.Test;

import com.ibm.appcenter.StubServerFixture;

public class AntTasksTest extends StubServerFixture {
	/**
	 * One Project is shared by every task and fileset in a test, since both are handed this
	 * project before use.
	 */
	private final Project project = new Project();

	/**
	 * Generic over BaseImpRestTask, so the same connection settings fit both UploadApps and
	 * DeleteApps while the caller keeps the concrete type.
	 */
	private <T extends BaseImpRestTask> T configure(T task) {
		task.setProject(project);
		task.setServerPath(root());
		task.setContext(CONTEXT);
		task.setLoginUser(USER);
		task.setLoginPass(PASSWORD);
		return task;
	}

	/**
	 * Includes is a comma-separated list of patterns relative to the temp folder, such as
	 * "*.apk,*.ipa" for both sample files.
	 */
	private FileSet fileset(String includes) {
		FileSet set = new FileSet();
		set.setProject(project);
		set.setDir(dir.toFile());
		set.setIncludes(includes);
		return set;
	}

	@Test
	public void uploadAppsPublishesFilesetsAndFailsOnAMissingFile() throws Exception {
		// The sample files must exist in the temp folder before the fileset scans it.
		apk();
		ipa();
		UploadApps upload = configure(new UploadApps());
		upload.setDescription("From Ant");
		upload.setFallbackLabel("Hello app");
		// Recommended "true" is checked below as mandatory Y.
		upload.setRecommended("true");
		upload.addFileset(fileset("*.apk,*.ipa"));
		upload.execute();
		assertEquals("From Ant", server.app("Android", "com.example.demo", "3").get("description"));
		assertEquals("Y", server.app("Android", "com.example.demo", "3").get("mandatory"));
		assertEquals("Hello app", server.app("iOS", "com.example.hello", "7").get("label"));

		UploadApps missing = configure(new UploadApps());
		// A single missing file makes execute throw rather than skip it.
		missing.setFile(new File(dir.toFile(), "missing.apk"));
		PublishException e = assertThrows(PublishException.class, missing::execute);
		assertTrue(e.getMessage().startsWith("Could not find the file"), e.getMessage());
	}

	@Test
	public void deleteAppsDeletesByApplicationAndFilesetAndFailsOnAnAppTheServerLacks() throws Exception {
		UploadApps upload = configure(new UploadApps());
		apk();
		ipa();
		upload.addFileset(fileset("*.apk,*.ipa"));
		upload.execute();

		DeleteApps byName = configure(new DeleteApps());
		// Named by application, os and version, only the iOS app is removed, and the Android one
		// stays.
		byName.setApplication("com.example.hello");
		byName.setOs("iOS");
		byName.setVersion("7");
		byName.execute();
		assertNull(server.app("iOS", "com.example.hello", "7"));
		assertNotNull(server.app("Android", "com.example.demo", "3"));

		DeleteApps byFile = configure(new DeleteApps());
		byFile.addFileset(fileset("*.apk"));
		byFile.execute();
		assertNull(server.app("Android", "com.example.demo", "3"));

		// This app was already deleted by the fileset above, so the task throws, with a message
		// that names the package and version.
		DeleteApps unknown = configure(new DeleteApps());
		unknown.setApplication("com.example.demo");
		unknown.setVersion("3");
		PublishException e = assertThrows(PublishException.class, unknown::execute);
		assertEquals("The app com.example.demo version 3 was not found on the server.", e.getMessage());
	}

	@Test
	public void olderUploadAppsPublishesUpdatesAndFailsOnAMissingFile() throws Exception {
		// The older task in com.ibm.puremeap is set up by hand with the same server, context and
		// credentials.
		com.ibm.puremeap.ant.UploadApps upload = new com.ibm.puremeap.ant.UploadApps();
		upload.setProject(project);
		upload.setServerPath(root());
		upload.setContext(CONTEXT);
		upload.setLoginUser(USER);
		upload.setLoginPass(PASSWORD);
		upload.setFile(apk());
		upload.execute();
		Map<?, ?> app = server.app("Android", "com.example.demo", "3");
		// No description was set on the task, yet the server stores this text, so it comes from
		// the task itself.
		assertEquals("Description of the package.", app.get("description"));
		Object firstFiles = app.get("files");

		// Running the same file again is not refused: the app's files list changes, so this task
		// updates an app the server already has.
		upload.execute();
		List<?> files = (List<?>) server.app("Android", "com.example.demo", "3").get("files");
		assertNotEquals(firstFiles, files);
		assertEquals("app.apk", ((Map<?, ?>) files.get(0)).get("filename"));

		upload.setFile(new File(dir.toFile(), "missing.apk"));
		com.ibm.puremeap.ant.PublishException e = assertThrows(com.ibm.puremeap.ant.PublishException.class,
				upload::execute);
		assertTrue(e.getMessage().startsWith("Could not find the file"), e.getMessage());
	}
}
