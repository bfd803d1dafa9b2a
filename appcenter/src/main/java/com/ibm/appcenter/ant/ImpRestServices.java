/*
 * Publishes, updates, deletes and configures apps on a remote server over HTTP with Basic
 * authentication, driven by setters that a caller fills in before calling publish, delete or
 * configure. A publish first posts the archive as multipart data to an upload endpoint, then
 * builds an app description from the reply and POSTs it to an application endpoint. On a 409
 * conflict, if overwriting is allowed, it PUTs the description after merging in the values the
 * server already holds. Deletes address an app by OS, package and version, and a file-based delete
 * re-publishes the file to learn those keys. Every request shares the same timeout, SSL and
 * credential fields, and failures become PublishException messages from a resource bundle.
 */
package com.ibm.appcenter.ant;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.net.ssl.SSLHandshakeException;

/**
 * Client facade for using the REST services of IBM Application Center
 * 
 * */
public class ImpRestServices {

	/**
	 * Sentinel meaning the caller never set the value, so the getters and merge can tell "unset"
	 * apart from an explicit value, including an empty string.
	 */
	static final String NOT_SET = "@@unset@@";
	
	private static final String DEFAULT_SERVER_ROOT = "http://localhost:8080";
	private static final String DEFAULT_CONTEXT = "/applicationcenter";
	private static final String DEFAULT_LOGIN = "appcenteradmin";
	private static final String DEFAULT_PASSWORD = "admin";
	private static final String DEFAULT_DESCRIPTION = NOT_SET;
	private static final String DEFAULT_LABEL = NOT_SET;
	private static final String DEFAULT_IS_INSTALLER = NOT_SET;
	private static final String DEFAULT_IS_RECOMMENDED = NOT_SET;
	private static final String DEFAULT_IS_ACTIVE = NOT_SET;
	private static final String DEFAULT_IS_READY_FOR_PRODUCTION = NOT_SET;
	
	private String serverRoot = DEFAULT_SERVER_ROOT;
	private String loginPass = DEFAULT_PASSWORD;
	private String loginUser = DEFAULT_LOGIN;
	private String context = DEFAULT_CONTEXT;
	private String description = DEFAULT_DESCRIPTION;
	private String fallbackLabel = DEFAULT_LABEL;
	private String isInstaller = DEFAULT_IS_INSTALLER;
	private String isRecommended = DEFAULT_IS_RECOMMENDED;
	private String isActive = DEFAULT_IS_ACTIVE;
	private String isReadyProd = DEFAULT_IS_READY_FOR_PRODUCTION;
	/**
	 * When true, a POST that returns 409 is retried as a PUT instead of failing.
	 */
	private boolean forceOverwrite = true;
	/**
	 * When true, a delete that finds nothing only prints a message to stderr, and when false it
	 * throws PublishException.
	 */
	private boolean exceptionOnNotFoundOnDelete = true;
	private boolean disableSSLSecurity = false;
	private boolean disableSSLv3 = true;
	/**
	 * Timeouts are kept in seconds and multiplied by 1000 for HttpURLConnection, where zero means
	 * no timeout.
	 */
	private int readTimeoutInSecs = 10*60;
	private int connectTimeoutInSecs = 10;
	private boolean debugTimeouts = false;
	

	/**
	 * read out additional system properties that control the behavior of this object
	 */
	public ImpRestServices() {

		// Loaded first because every getString helper formats text from this bundle, and so do the
		// error paths of the requests.
		bundle = ResourceBundle.getBundle("com.ibm.appcenter.upload",
				Locale.getDefault());

		// additional system properties
		try {
			// A negative value is clamped to 0 by Math.max, and text that does not parse resets
			// the default, for example "-5" gives 0 and "abc" gives 10.
			String s = System.getProperty("ibm.appcenter.upload.connect.timeout");
			if (s != null)
				connectTimeoutInSecs = Math.max(0, Integer.parseInt(s));
		} catch (Exception ex) {
			connectTimeoutInSecs = 10;
		}
		
		try {
			// Same rule as the connect timeout: "abc" falls back to 600 seconds.
			String s = System.getProperty("ibm.appcenter.upload.read.timeout");
			if (s != null)
				readTimeoutInSecs = Math.max(0, Integer.parseInt(s));
		} catch (Exception ex) {
			readTimeoutInSecs = 10*60;
		}
		
		try {
			String s = System.getProperty("ibm.appcenter.upload.debug.timeout");
			// Any value other than "true" in any letter case leaves debugging off.
			if (s != null)
				debugTimeouts = "true".equalsIgnoreCase(s);
		} catch (Exception ex) {
			debugTimeouts = false;
		}
		
		if (debugTimeouts) {
			System.err.println("ibm.appcenter.upload.connect.timeout = "+connectTimeoutInSecs+"s");
			System.err.println("ibm.appcenter.upload.read.timeout = "+readTimeoutInSecs+"s");
		}
	}

	/**
	 * Support for external settings
	 */

	// root URL of the server without context root
	private String getServerRoot() {
		return serverRoot;
	}

	public void setServerRoot(String root) {
		serverRoot = root;
	}

	// context root of endpoint
	private String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	// credentials
	private String getAuthentication() {
		// Joined as user:password, the form that Basic authentication encodes.
		return loginUser + ":" + loginPass;
	}

	public void setAuthentication(String user, String pass) {
		loginUser = user;
		loginPass = pass;
	}

	// descriptions for uploaded files
	public void setDescription(String descr) {
		// A null description becomes "" so that it no longer equals NOT_SET and overrides the
		// generated text.
		if (descr == null)
			descr = "";
		description = descr;
	}

	private String getDescription(String label) {
		// With no description set, the text is built from the label, so label "Demo" gives "This
		// is application Demo.".
		if (NOT_SET.equals(description))
			return "This is application " + label + ".";
		else
			return description;
	}

	// labels for uploaded files
	public void setFallbackLabel(String label) {
		if (label == null)
			label = "";
		this.fallbackLabel = label;
	}

	private String getFallbackLabel(String pkg) {
		// With no fallback label set, the package ID itself serves as the label.
		if (NOT_SET.equals(fallbackLabel))
			return pkg;
		else
			return fallbackLabel;
	}

	// allowed: true/false, Y/N 
	public void setIsInstaller(String set) {
		this.isInstaller = set;
	}

	public void setIsRecommended(String set) {
		this.isRecommended = set;
	}

	public void setIsActive(String set) {
		this.isActive = set;
	}
	public void setIsReadyForProduction(String set) {
		this.isReadyProd = set;
	}
	
	/**
	 * Maps true/false or Y/N in any case to "Y" or "N"; NOT_SET, null or any other text such as
	 * "yes" yields defaultValue.
	 */
	private String getFlag(String variable, String defaultValue) {
		if ("true".equalsIgnoreCase(variable)) return "Y";
		if ("false".equalsIgnoreCase(variable)) return "N";
		if ("Y".equalsIgnoreCase(variable)) return "Y";
		if ("N".equalsIgnoreCase(variable)) return "N";
		return defaultValue;
	}
	
	// force an overwrite or merge with existing content on the server
	// when an app is uploaded again
	public void setForceOverwrite(boolean force) {
		this.forceOverwrite = force;
	}
	
	/**
	 * The flag is stored as given: true means print and carry on when nothing is found, and false
	 * means throw.
	 */
	public void setExceptionOnNotFoundOnDelete(boolean silent) {
		this.exceptionOnNotFoundOnDelete = silent; 
	}
	
	/**
	 * The first flag takes precedence, and the second is applied only while the first is false.
	 */
	public void setSSLSecurity(boolean disableSSLSecurity, boolean disableSSLv3) {
		 this.disableSSLSecurity = disableSSLSecurity;
		 this.disableSSLv3 = disableSSLv3;
	}
	
	/**
	 * Called on each connection before any request property is set; whatever HttpsUtil throws is
	 * wrapped as a REQUEST PublishException.
	 */
	private void fixConnection(HttpURLConnection connection) {
		if (disableSSLSecurity) {
			try {
				HttpsUtil.disableSSLSecurity(connection);
			} catch (Exception ex) {
				String msg = getString("ImpRestServices.exceptionWhenDisableSSL", ex.getMessage());
				throw new PublishException(msg, ex, PublishException.REQUEST);
			}
		} else if (disableSSLv3) {
			try {
				HttpsUtil.fixForSSLv3(connection);
			} catch (Exception ex) {
				String msg = getString("ImpRestServices.exceptionWhenDisableSSL", ex.getMessage());
				throw new PublishException(msg, ex, PublishException.REQUEST);
			}
		}
	}
	
	/**
	 * The value is used as given, so pass zero or more seconds; zero disables the timeout.
	 */
	public void setReadTimeout(int seconds) {
		this.readTimeoutInSecs = seconds;
	}
	
	public void setConnectTimeout(int seconds) {
		this.connectTimeoutInSecs = seconds;
	}

	// Utility functions

	private void doLogin(HttpURLConnection connection) {
		// Each request method calls this after its own setDoOutput call, so the connection always
		// ends up with output enabled.
		connection.setDoOutput(true);
		// A line limit of -1 keeps the encoded credentials on one line, which a header value
		// needs; getBytes uses the platform default charset.
		connection.setRequestProperty("Authorization",
				"Basic " + base64encode(getAuthentication().getBytes(), -1));
	}

	/**
	 * Upload an app and publish it.
	 * 
	 * This method - uploads the file, - determines package, OS, label and
	 * description and calls the app service - sets the active flag of the
	 * uploaded app. - if forced (see setForceOverwrite()), the service updates
	 * an existing app - otherwise, the operation fails if the app already
	 * exists
	 * 
	 * @param selectedFile
	 *            the file to upload
	 * @throws PublishException
	 *             in case of errors
	 */
	public void publish(File selectedFile) throws PublishException {
		// Runs the full publish with its console messages enabled and discards the request object
		// it returns.
		publish(selectedFile, false);
	}

	/**
	 * Returns the request JSON it sent, not the server reply, so delete(File) can read the pkg, os
	 * and version the server resolved.
	 */
	private JSONObject publish(
			File selectedFile, boolean silentAboutPublish)
			throws PublishException {

		// POST means upload new content, PUT means update

		/**
		 * The upload is done in two steps:
		 * 
		 * (i) upload the file and provide info about device type and label of
		 * the app
		 * 
		 * (ii) inform the application database about the existence of the new
		 * file - provide a label and description for the app - set the
		 * installer, recommended, ready-for-production and active flags
		 * 
		 * */
		if (selectedFile == null)
			return null;

		// Step (i): the server inspects the archive and replies with the package, version, label,
		// os, content id (cid) and size used below.
		JSONObject obj = uploadRequest(selectedFile, "POST");
		if (obj == null)
			return null;

		JSONObject req = new JSONObject();

		String pkgName = (String) obj.get("pkg");
		String version = (String) obj.get("version");
		
		String versionName = (String) obj.get("versionName");
		String vendor = (String) obj.get("vendor");
		
		String label = (String) obj.get("label");
		String osString = (String) obj.get("os");

		// With no dot, lastIndexOf gives -1 and the whole path becomes the extension;
		// "/tmp/Demo.APK" gives "apk".
		String filename = selectedFile.toString();
		String fileExtension = filename.substring(filename.lastIndexOf('.') + 1)
				.toLowerCase();
		// Strips the directory with the platform separator, so "/tmp/a/Demo.apk" gives "Demo.apk".
		String shortname = filename.substring(
				filename.lastIndexOf(File.separatorChar) + 1, filename.length());

		// Only when the upload reply names no OS is it inferred from the extension, so a
		// server-reported OS always wins.
		if (osString == null || osString.length() == 0) {
			boolean found = false;
			// The container and os arrays are parallel, so an extension at index i maps to os[i];
			// "ipa" gives "iOS". The extensions are distinct, so at most one matches.
			for (int i = 0; i < container.length; i++) {
				if (fileExtension.equals(container[i])) {
					osString = os[i];
					found = true;
				}
			}
			// lets assume html5
			if (!found) {
				// An extension not in the table, such as "zip2", is published as HTML5.
				osString = "HTML5";
			}
		}

		req.put("pkg", pkgName);
		req.put("os", osString);

		req.put("version", version);
		if (versionName != null)
			req.put("versionName", versionName);
		
		if (vendor != null)
			req.put("vendor", vendor);

		// The fallback label is applied before the description is built, so a generated
		// description names the same label the request carries.
		if (label == null)
			// no label => use pkg ID, not real name
			label = getFallbackLabel(pkgName);

		req.put("label", label);
		req.put("description", getDescription(label));

		// Describes the already uploaded file by the content id and size from step (i), so the
		// file is not sent again.
		JSONObject file = new JSONObject();
		file.put("cid", obj.get("cid"));
		file.put("type", fileExtension);
		file.put("size", obj.get("size"));
		file.put("filename", shortname);

		JSONArray files = new JSONArray();
		files.add(file);
		req.put("files", files);

		// Recommended, installer and ready-for-production default to "N" unless set; active below
		// defaults to "Y".
		req.put("mandatory", getFlag(isRecommended, "N"));
		req.put("is_installer", getFlag(isInstaller, "N"));
		req.put("is_ready_prod", getFlag(isReadyProd, "N"));

		req.put("is_active", getFlag(isActive, "Y"));

		// handle the case that app exists
		JSONObject appDesc = applicationRequest(req, "POST");
		// A null reply means the server answered 409 because this app already exists.
		if (appDesc == null) {
			if (!forceOverwrite) {
				String msg = getString("ImpRestServices.failed", pkgName, version, osString);
				throw new PublishException(msg, PublishException.OVERWRITE);
			} else {
				// force an overwrite
				appDesc = applicationRequest(req, "PUT");
				// The PUT path has merged the server's existing values into req, so the returned
				// req reflects what was sent.
				if (appDesc == null) {
					String msg = getString("ImpRestServices.failed", pkgName, version, osString);
					throw new PublishException(msg, PublishException.OVERWRITE);
				} else {
					if (!silentAboutPublish)
						System.err.println(getString("ImpRestServices.update", appDesc));
				}
			}
		} else { // successful operation
			if (!silentAboutPublish)
				System.err.println(getString("ImpRestServices.publish", appDesc.toString()));
		}
		// req may have been changed in place by merge during a PUT.
		return req;
	}

	/**
	 * Unpublish of an app identified by its file.
	 * 
	 * The file is uploaded again to determine the app, which is then deleted.
	 * 
	 * @param selectedFile
	 *            the file of the app to delete
	 * @throws PublishException
	 *             in case of errors
	 */
	public void delete(File selectedFile) throws PublishException {
		// The file must resolve to an existing app even when that app is already on the server, so
		// overwriting is forced for the lookup and the caller's setting is restored in finally,
		// even if publish throws.
		boolean oldForceOverwrite = forceOverwrite;
		try {
			forceOverwrite = true;
			JSONObject app = publish(selectedFile, true);

			// unpublish in a generic manner
			if (app != null) {
				System.err.println(getString("ImpRestServices.delete", app.toString()));
				// allVersions=false deletes only the resolved version, and
				// silentOnFileNotFound=false makes a missing app throw.
				appDeleteRequest(app, false, false);
			}
		} finally {
			forceOverwrite = oldForceOverwrite;
		}
	}

	public void delete(String pkg, String os, String version)
			throws PublishException {
		// A null or empty OS widens the delete to this version on every supported OS.
		if (os == null || os.length() == 0) {
			// no OS => assume that the version is a version that is applicable on
			// all operating systems
			deleteForAllOs(pkg, version);
		} else {
			JSONObject obj = new JSONObject();
			obj.put("pkg", pkg);
			obj.put("os", os);
			obj.put("version", version);
			System.err.println(getString("ImpRestServices.delete", obj.toString()));
			// A 404 comes back as the same object marked with found="false" instead of an
			// exception.
			obj = appDeleteRequest(obj, false, true);
			if (obj != null && "false".equals(obj.get("found"))) {
				String msg = getString("ImpRestServices.appNotFound3", pkg, version, os);
				// With the flag left at true, not-found is only printed, and with false it throws.
				if (!exceptionOnNotFoundOnDelete)
					throw new PublishException(msg);
				else
					System.err.println(msg);
			}
		}
	}

	/**
	 * Deletes every version of the package on one OS, using the ?version=all form of the delete
	 * URL.
	 */
	public void delete(String pkg, String os) throws PublishException {
		JSONObject obj = new JSONObject();
		obj.put("pkg", pkg);
		obj.put("os", os);
		System.err.println(getString("ImpRestServices.delete", obj.toString()));
		obj = appDeleteRequest(obj, true, true);
		if (obj != null && "false".equals(obj.get("found"))) {
			String msg = getString("ImpRestServices.appNotFound2", pkg, os);
			if (!exceptionOnNotFoundOnDelete)
				throw new PublishException(msg);
			else
				System.err.println(msg);
		}
	}
	
	public void delete(String pkg) throws PublishException {
		// A null version makes deleteForAllOs remove all versions on every OS.
		deleteForAllOs(pkg, null);
	}

	/**
	 * Sends one delete per entry of os and reports not-found only if none of them found the app.
	 * For example, a package present only on Android is found there, the other OS calls are marked
	 * found="false", and no message is produced.
	 */
	public void deleteForAllOs(String pkg, String version) throws PublishException {
		boolean allVersions = true;
		JSONObject obj = new JSONObject();
		obj.put("pkg", pkg);
		if (version != null) {
			obj.put("version", version);
			allVersions = false;
		}
		boolean found = false;
		@SuppressWarnings("unchecked")
		JSONObject result[] = new JSONObject[os.length];
		for (int i = 0; i < os.length; i++) {
			obj.put("os", os[i]);
			// appDeleteRequest marks the very object it receives on a 404, so the mark left by the
			// previous OS must be cleared before obj is reused.
			obj.remove("found");
			System.err.println(getString("ImpRestServices.delete", obj.toString()));
			result[i] = appDeleteRequest(obj, allVersions, true);
			// A null result, which means a 409 conflict, does not count as found.
			if (result[i] != null && !"false".equals(result[i].get("found")))
				found = true;
		}
		if (!found) {
			String msg;
			if (allVersions) 
				msg = getString("ImpRestServices.appNotFound1", pkg);
			else 
				msg = getString("ImpRestServices.appNotFound4", pkg, version);
			
			// Same rule as the other deletes: throw only when the flag is false.
			if (!exceptionOnNotFoundOnDelete)
				throw new PublishException(msg);
			else
				System.err.println(msg);
		}
	}

	/**
	 * Support for changing the configuration
	 */

	public void configure(String key, String value) {
		JSONObject result;
		JSONObject configObject;
		
		// A missing key or value turns the call into a read of the current configuration.
		if (key == null || value == null)
			configObject = null; // GET if no data
		else {
			configObject = new JSONObject();
			configObject.put(key, value);
		}
		
			
		// configRequest returns null for any status other than 200, which is reported here as a
		// failure.
		result = configRequest(configObject);
		if (result != null) {
			// These messages take no arguments, so the bundle text is used directly rather than
			// through MessageFormat.
			System.err.println(bundle.getString("ImpRestServices.configSuccess")); 
			System.err.println(result.toString());
		} else {
			throw new PublishException(bundle.getString("ImpRestServices.configFailure"));
		}
	}
	
	
	/**
	 * Implementation is based on raw HttpURLConnection streams.
	 * 
	 * */

	private void writeFile(String name, String filePath, DataOutputStream out,
			String boundary) throws PublishException {

		// Writes one multipart part after the caller has written the opening boundary line, then
		// writes the closing boundary; the filename field carries the full path.
		try {
			// INSIDE FORM DATA WRITE FILE CONTENT AS BYTES
			out.writeBytes("content-disposition: form-data; name=\"" + name
					+ "\"; filename=\"" + filePath + "\"\r\n");
			out.writeBytes("content-type: application/octet-stream\r\n\r\n");
			// Copies the file in 1024-byte chunks until read returns -1, and closes the stream in
			// finally even if a write fails.
			FileInputStream fis = new FileInputStream(filePath);
			try {
				byte[] buffer = new byte[1024];
				while (true) {
					int amountRead = fis.read(buffer);
					if (amountRead == -1) {
						break;
					}
					out.write(buffer, 0, amountRead);
				}
			} finally {
				fis.close();
			}
			// The trailing "--" marks this as the last part, so a request carries exactly one
			// file.
			out.writeBytes("\r\n--" + boundary + "--\r\n");

		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenTransfer", e.getMessage());
			throw new PublishException(msg, e, PublishException.TRANSFERT);
		}
	}

	// performs the first step of the publishing process and the
	// gathering of the relevant information
	private JSONObject uploadRequest(File file, String httpMethod)
			throws PublishException {

		String inContent = null;

		String filename = file.toString();
		// The extension selects the server handler, for example ".../upload/filetype/apk".
		String fileExtension = filename.substring(filename.lastIndexOf('.') + 1);

		// Each part is delimited by this boundary string, prefixed with "--", and it must match
		// the one declared in the Content-type header below.
		String boundary = "-----------------------------7dc3462f122490";

		String serviceURL = getServerRoot() + getContext()
				+ "/service/desktop/upload/filetype/"
				+ fileExtension.toLowerCase();

		// -1 means "not reached yet", and enhanceMessage leaves out any time that is not positive.
		long sendStartTime = -1;
		long receiveStartTime = -1;

		try {
			// start of output
			sendStartTime = System.currentTimeMillis();

			URL u = new URL(serviceURL);
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			// PublishException is unchecked, since fixConnection throws it with no throws clause,
			// so if one comes from here or from writeFile the final catch wraps it again as an
			// UPLOAD error.
			fixConnection(connection);
			connection.setReadTimeout(readTimeoutInSecs*1000);
			connection.setConnectTimeout(connectTimeoutInSecs*1000);
			connection.setRequestMethod(httpMethod);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			doLogin(connection);

			connection.setRequestProperty("Content-type",
					"multipart/form-data; boundary=" + boundary);
			connection.setRequestProperty("Accept", "application/json");

			DataOutputStream outStream = new DataOutputStream(
					connection.getOutputStream());
			if (debugTimeouts)
				System.err.println("uploadRequest, write, connect timeout="+connection.getConnectTimeout()+", read timeout="+connection.getReadTimeout());
				
			// The opening boundary line must come before writeFile writes the part headers.
			outStream.writeBytes("--" + boundary + "\r\n");
			writeFile("file", file.getAbsolutePath(), outStream,	boundary);

			outStream.flush();
			outStream.close();

			// start of input (write has completed)
			receiveStartTime = System.currentTimeMillis();
			
			@SuppressWarnings("unused")
			int responseCode = connection.getResponseCode();
			InputStream inStream = connection.getInputStream();
			
			if (debugTimeouts)
				System.err.println("uploadRequest, read, connect timeout="+connection.getConnectTimeout()+", read timeout="+connection.getReadTimeout());
				
			// The delimiter \A makes Scanner return the whole stream as one token; an empty body
			// raises NoSuchElementException, which is caught below.
			inContent = new Scanner(inStream).useDelimiter("\\A").next();
			inStream.close();

		} catch (ConnectException e) {
			// FileNotFoundException and SSLHandshakeException are IOException subclasses, so their
			// catches must stay ahead of the IOException catch.
			String msg = getString("ImpRestServices.exceptionWhenUploadConnectException",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 0), filename);
			throw new PublishException(msg, e, PublishException.UPLOAD);
		} catch (FileNotFoundException e) {
			// HttpURLConnection reports a 404 as FileNotFoundException whose message is the URL,
			// so a message starting with http: or https: means a wrong server address or context;
			// otherwise it is a general error.
			String emsg = e.getMessage();
			String msg;
			if (emsg != null && (emsg.startsWith("http:") || emsg.startsWith("https:"))) {
				msg = getString("ImpRestServices.exceptionWhenUploadWrongURI",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 1), filename);
			} else {
				msg = getString("ImpRestServices.exceptionWhenUploadGeneralException",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 2), filename);
			}
			throw new PublishException(msg, e, PublishException.UPLOAD);
		} catch (SSLHandshakeException e) {
			String msg = getString("ImpRestServices.exceptionWhenSSL",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 3));
			throw new PublishException(msg, e, PublishException.UPLOAD);
		} catch (IOException e) {
			String emsg = e.getMessage();
			String msg;
			// The status is taken from the exception text, which contains the code between spaces,
			// for example " 401 ", and matched in groups for auth, client, timeout and server
			// errors.
			if (emsg != null && (emsg.contains(" 401 ") || emsg.contains(" 403 "))) {
				msg = getString("ImpRestServices.exceptionWhenUpload401",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 4), filename);
			} else if (emsg != null && (emsg.contains(" 400 ") || emsg.contains(" 404 ")|| emsg.contains(" 405 ")||
										emsg.contains(" 406 "))) {
				msg = getString("ImpRestServices.exceptionWhenUpload400",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 5), filename);
			} else if (emsg != null && (emsg.contains(" 408 ") || emsg.contains(" 504 "))) {
				msg = getString("ImpRestServices.exceptionWhenUpload408",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 6), filename);
			} else if (emsg != null && emsg.contains(" 500 ")) {
				msg = getString("ImpRestServices.exceptionWhenUpload500",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 7), filename);
			} else {
				msg = getString("ImpRestServices.exceptionWhenUploadGeneralException",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 8), filename);
			}
			throw new PublishException(msg, e, PublishException.UPLOAD);

		} catch (Exception e) {
			// Each enhanceMessage call site passes its own number, so a timeout report shows which
			// branch produced it.
			String msg = getString("ImpRestServices.exceptionWhenUploadGeneralException",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 9), filename);
			throw new PublishException(msg, e, PublishException.UPLOAD);
		}

		try {
			// The upload endpoint replies with a JSON array, and only its first element is used; a
			// body that does not parse is reported together with the raw text.
			return (JSONObject) JSONArray.parse(inContent).get(0);
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenUpload",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 10), filename, inContent);
			throw new PublishException(msg, e, PublishException.UPLOAD);
		}
	}

	/**
	 * Returns the server's app description, or null on 409, so the caller can decide whether to
	 * retry.
	 */
	private JSONObject applicationRequest(JSONObject appObject, String httpMethod)
			throws PublishException {

		String serviceURL = getServerRoot() + getContext()
				+ "/service/desktop/application";

		// A PUT addresses the existing app by encoded package ID, for example
		// ".../application/com.x", and first loads its current values.
		if (httpMethod.equals("PUT")) {
			String pkg = (String) appObject.get("pkg");
			String version = (String) appObject.get("version");
			String os = (String) appObject.get("os");
			serviceURL += "/" + encodeURIComponent(pkg);

			// get the description of the existing app
			JSONObject existingApp =  appInfoRequest(os, pkg, version);
			// appInfoRequest runs outside the try below, so a failure there keeps its GET_INFO
			// category rather than becoming REQUEST.
			appObject = merge(appObject, existingApp);
		}
		long sendStartTime = -1;
		long receiveStartTime = -1;
		try {
			// start of output
			sendStartTime = System.currentTimeMillis();
			URL u = new URL(serviceURL);
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			fixConnection(connection);
			connection.setReadTimeout(readTimeoutInSecs*1000);
			connection.setConnectTimeout(connectTimeoutInSecs*1000);
			// With a null appObject no body is written.
			if (appObject != null)
				connection.setDoOutput(true);
			else
				connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setRequestMethod(httpMethod);
			connection.setUseCaches(false);

			doLogin(connection);

			connection.setRequestProperty("Content-type", "application/json");

			if (appObject != null) {
				DataOutputStream outStream = new DataOutputStream(
						connection.getOutputStream());
				if (debugTimeouts)
					System.err.println("applicationRequest, write, connect timeout="+connection.getConnectTimeout()+", read timeout="+connection.getReadTimeout());
					
				// The JSON body is sent as UTF-8 bytes.
				outStream.write(appObject.toString().getBytes("UTF-8"));
				outStream.flush();
				outStream.close();
			}
			// start of input (write has completed)
			receiveStartTime = System.currentTimeMillis();
			
			String inContent;
			// 409 is checked before getInputStream, which would throw for that status, so the
			// conflict reaches the caller as null.
			int responseCode = connection.getResponseCode();
			// 409: app already uploaded
			if (responseCode == 409)
				return null;
			InputStream inStream = connection.getInputStream();
			if (debugTimeouts)
				System.err.println("applicationRequest, read, connect timeout="+connection.getConnectTimeout()+", read timeout="+connection.getReadTimeout());
				
			inContent = new Scanner(inStream).useDelimiter("\\A").next();
			inStream.close();

			// Like the upload reply, the response is an array whose first element is the app
			// description.
			return (JSONObject) JSONArray.parse(inContent).get(0);

		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenRequest",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 11));
			throw new PublishException(msg, e, PublishException.REQUEST);
		}
	}

	/**
	 * Returns the server reply; null on 409; or, when silentOnFileNotFound is set and the app is
	 * missing, appObject itself with found="false".
	 */
	private JSONObject appDeleteRequest(JSONObject appObject, boolean allVersions, boolean silentOnFileNotFound) throws PublishException {

		String serviceURL = getServerRoot() + getContext()
				+ "/service/desktop/application";

		String pkg = (String) appObject.get("pkg");
		String version = (String) appObject.get("version");
		String os = (String) appObject.get("os");
		// The path is /os/pkg followed by either /version or ?version=all; with os "iOS", pkg
		// "com.x" and version "1.0" this gives ".../application/iOS/com.x/1.0".
		serviceURL += "/" + encodeURIComponent(os);
		serviceURL += "/" + encodeURIComponent(pkg);
		if (allVersions)
			serviceURL += "?version=all";
		else
			serviceURL += "/" + encodeURIComponent(version);
		
		long sendStartTime = -1;
		long receiveStartTime = -1;
		try {
			// start of output
			sendStartTime = System.currentTimeMillis();
			URL u = new URL(serviceURL);
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			fixConnection(connection);
			connection.setReadTimeout(readTimeoutInSecs*1000);
			connection.setConnectTimeout(connectTimeoutInSecs*1000);
			// DELETE sends no body, so the output stream is never opened.
			connection.setRequestMethod("DELETE");
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			doLogin(connection);

			connection.setRequestProperty("Content-type", "application/json");

			// start of input
			receiveStartTime = System.currentTimeMillis();
			String inContent;
			// getResponseCode sends the request here, because nothing is written first.
			int responseCode = connection.getResponseCode();
			// 409: conflict
			if (responseCode == 409)
				return null;
			InputStream inStream = connection.getInputStream();
			if (debugTimeouts)
				System.err.println("appDeleteRequest, read, connect timeout="+connection.getConnectTimeout()+", read timeout="+connection.getReadTimeout());
					
			inContent = new Scanner(inStream).useDelimiter("\\A").next();
			inStream.close();

			// Unlike the upload and application endpoints, this reply is a single JSON object, not
			// an array.
			return (JSONObject) JSONObject.parse(inContent);
		} catch (FileNotFoundException e1) {
			// A 404 surfaces as FileNotFoundException from getInputStream and is treated as "app
			// not found".
			if (silentOnFileNotFound) {
				// app can't be found => silent
				appObject.put("found", "false");
				return appObject;
			} else {
				String msg = getString("ImpRestServices.exceptionWhenRequest",
						enhanceMessage(e1.getMessage(), serviceURL, sendStartTime, receiveStartTime, 12));
				throw new PublishException(msg, e1, PublishException.REQUEST);
			}
		} catch (SSLHandshakeException e) {
			String msg = getString("ImpRestServices.exceptionWhenSSL",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 13));
			throw new PublishException(msg, e, PublishException.REQUEST);
		} catch (IOException e) {
			String emsg = e.getMessage();
			String msg;
			if (emsg != null && (emsg.contains(" 401 ") || emsg.contains(" 403 "))) {
				msg = getString("ImpRestServices.exceptionWhenRequest401",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 14));
			} else if (emsg != null && (emsg.contains(" 400 ") || emsg.contains(" 404 ")|| emsg.contains(" 405 ")||
										emsg.contains(" 406 "))) {
				msg = getString("ImpRestServices.exceptionWhenRequest400",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 15));
			} else if (emsg != null && (emsg.contains(" 408 ") || emsg.contains(" 504 "))) {
				msg = getString("ImpRestServices.exceptionWhenRequest408",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 16));
			} else if (emsg != null && emsg.contains(" 500 ")) {
				msg = getString("ImpRestServices.exceptionWhenRequest500", e.getMessage());
			} else {
				msg = getString("ImpRestServices.exceptionWhenRequest",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 17));
			}
			throw new PublishException(msg, e, PublishException.REQUEST);
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenRequest",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 18));
			throw new PublishException(msg, e, PublishException.REQUEST);
		}
	}
	
	/**
	 * Keeps server-side values only for fields the caller never set. For example, with no
	 * description set and an existing description "Old text", the PUT sends "Old text" instead of
	 * the generated one. Fields not merged here, including is_active, version and files, always
	 * come from newApp. newApp is changed in place and returned.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject merge(JSONObject newApp, JSONObject existingApp) {
		// A null means appInfoRequest got a status other than 200, so the new values are sent
		// unchanged.
		if (existingApp == null)
			return newApp;
		
		String descr = (String) existingApp.get("description");
		if (descr != null && NOT_SET.equals(this.description)) {
			newApp.put("description", descr);
		}
		
		String label = (String) existingApp.get("label");
		if (label != null && NOT_SET.equals(this.fallbackLabel)) {
			newApp.put("label", label);
		}
		
		String mandatory = (String) existingApp.get("mandatory");
		if (mandatory != null && NOT_SET.equals(this.isRecommended)) {
			newApp.put("mandatory", mandatory);
		}
		
		String installer = (String) existingApp.get("is_installer");
		if (installer != null && NOT_SET.equals(this.isInstaller)) {
			newApp.put("is_installer", installer);
		}

		String readyProd = (String) existingApp.get("is_ready_prod");
		if (readyProd != null && NOT_SET.equals(this.isReadyProd)) {
			newApp.put("is_ready_prod", readyProd);
		}

		return newApp;
	}

	/**
	 * Returns null instead of throwing when the status is not 200, so a missing app simply skips
	 * the merge.
	 */
	private JSONObject appInfoRequest(String os, String pkg, String version)
			throws PublishException {

		// activeOnly=false includes inactive versions, so an app that is present but inactive
		// still yields its values for the merge.
		String serviceURL = getServerRoot() + getContext()
				+ "/service/directory/"+encodeURIComponent(os)+"/"+encodeURIComponent(pkg)+"/"+encodeURIComponent(version)+"?activeOnly=false";

		long sendStartTime = -1;
		long receiveStartTime = -1;
		try {
			// start of output
			sendStartTime = System.currentTimeMillis();

			URL u = new URL(serviceURL);
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			fixConnection(connection);
			connection.setReadTimeout(readTimeoutInSecs*1000);
			connection.setConnectTimeout(connectTimeoutInSecs*1000);
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			doLogin(connection);

			// start of input
			receiveStartTime = System.currentTimeMillis();
			String inContent;
			int responseCode = connection.getResponseCode();
			// The status is tested before getInputStream, which would throw for an error status.
			if (responseCode != 200)
				return null;
			InputStream inStream = connection.getInputStream();
			if (debugTimeouts)
				System.err.println("appInfoRequest, read, connect timeout="+connection.getConnectTimeout()+", read timeout="+connection.getReadTimeout());
					
			inContent = new Scanner(inStream).useDelimiter("\\A").next();
			inStream.close();
			return (JSONObject) JSONObject.parse(inContent);

		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenGetInfo",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 19));
			throw new PublishException(msg, e, PublishException.GET_INFO);
		}
	}
	
	/**
	 * Returns the configuration object, or null for any status other than 200.
	 */
	private JSONObject configRequest(JSONObject configObject) throws PublishException {

		String serviceURL = getServerRoot() + getContext()
				+ "/service/userAndConfigInfo";


		long sendStartTime = -1;
		long receiveStartTime = -1;
		try {
			// start of output
			sendStartTime = System.currentTimeMillis();

			URL u = new URL(serviceURL);
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			fixConnection(connection);
			connection.setReadTimeout(readTimeoutInSecs*1000);
			connection.setConnectTimeout(connectTimeoutInSecs*1000);
			// A null configObject reads the configuration with GET; otherwise the single key/value
			// pair is written with PUT.
			connection.setRequestMethod(configObject == null ? "GET" : "PUT");
			connection.setDoOutput(configObject != null);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			doLogin(connection);

			connection.setRequestProperty("Content-type",
					"application/json");

			if (configObject != null) {
				DataOutputStream outStream = new DataOutputStream(
						connection.getOutputStream());
				if (debugTimeouts)
					System.err.println("configRequest, write, connect timeout="+connection.getConnectTimeout()+", read timeout="+connection.getReadTimeout());
						
				// DataOutputStream.writeBytes writes only the low eight bits of each char.
				outStream.writeBytes(configObject.toString());
				outStream.flush();
				outStream.close();
			}


			// start of input (write has completed)
			receiveStartTime = System.currentTimeMillis();
			String inContent;
			int responseCode = connection.getResponseCode();
			// Any status other than 200 returns null, and configure reports that as a failure.
			if (responseCode != 200)
				return null;
			InputStream inStream = connection.getInputStream();
			if (debugTimeouts)
				System.err.println("configRequest, read, connect timeout="+connection.getConnectTimeout()+", read timeout="+connection.getReadTimeout());
					
			inContent = new Scanner(inStream).useDelimiter("\\A").next();
			inStream.close();
			return (JSONObject) JSONObject.parse(inContent);
		} catch (SSLHandshakeException e) {
			String msg = getString("ImpRestServices.exceptionWhenSSL",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 20));
			throw new PublishException(msg, e, PublishException.REQUEST);
		} catch (IOException e) {
			String emsg = e.getMessage();
			String msg;
			if (emsg != null && (emsg.contains(" 401 ") || emsg.contains(" 403 "))) {
				msg = getString("ImpRestServices.exceptionWhenRequest401",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 21));
			} else if (emsg != null && (emsg.contains(" 400 ") || emsg.contains(" 404 ")|| emsg.contains(" 405 ")||
										emsg.contains(" 406 "))) {
				msg = getString("ImpRestServices.exceptionWhenRequest400",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 22));
			} else if (emsg != null && (emsg.contains(" 408 ") || emsg.contains(" 504 "))) {
				msg = getString("ImpRestServices.exceptionWhenRequest408",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 23));
			} else if (emsg != null && emsg.contains(" 500 ")) {
				msg = getString("ImpRestServices.exceptionWhenRequest500",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 24));
			} else {
				msg = getString("ImpRestServices.exceptionWhenRequest",
						enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 25));
			}
			throw new PublishException(msg, e, PublishException.REQUEST);
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenRequest",
					enhanceMessage(e.getMessage(), serviceURL, sendStartTime, receiveStartTime, 26));
			throw new PublishException(msg, e, PublishException.REQUEST);
		}
	}



	
	/**
	 * Encodes one path segment from its UTF-8 bytes; null is passed through. Characters that
	 * separate or end a path are encoded twice, as %25 followed by their hex code, so they survive
	 * a decoding step on the way to the service. For example "a b/c" gives "a%20b%252Fc".
	 */
	private String encodeURIComponent(String s) {
		 if (s == null) {
			 return s;
		 }
		StringBuffer buf = new StringBuffer();  

	    byte[] bytes;
		try {
			// UTF-8 support is required of every Java platform, so the fallback to the default
			// charset is only a formality.
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		    bytes = s.getBytes();
		}
	 
	    for ( int i = 0; i < bytes.length; ++i ) {
	
	    	// A byte of 0x80 or more sign-extends to a char from 0xFF80 up, which is not
	    	// unreserved, so every non-ASCII byte is percent-escaped: "é" gives "%C3%A9".
	    	char b = (char)bytes[i];
	    	
	    	// path-sensitive characters are double encoded
	    	if (b == ' ') {
	    		// A space is encoded once, unlike the characters below.
	    		buf.append("%20");
	    	} else if (b == '/') {
	    		buf.append("%252F");
	    	} else if (b == '\\') {
	    		buf.append("%255C");
	    	} else if (b == ';') {
	    		buf.append("%253B");
	    	} else if (b == '#') {
	    		buf.append("%2523");
	    	} else if (b == '?') {
	    		buf.append("%253F");
	    	} else if (isUnreserved(b)) {
	    		buf.append(b);
	    	} else {
	    		// bytes[i] & 0xff gives the unsigned value, so the escape is always two hex
	    		// digits.
	    		buf.append('%');
	    		buf.append(String.format("%02X", bytes[i] & 0xff));
	    	}
	    }    	
	    return buf.toString();
	}
	  
	/**
	 * Letters, digits and . - ~ _ pass through unescaped; these are the RFC 3986 unreserved
	 * characters.
	 */
	private static boolean isUnreserved(char c) {  
	    return ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) || Character.isDigit(c) || ( ".-~_".indexOf(c) >= 0 );  
	}  

    // device types currently supported by Application Center
    static String os[] = {  "Android", "iOS", "BlackBerry",  "WindowsPhone", "WindowsStore" };
    // corresponding extensions of the archive
    static String container[] = { "apk", "ipa", "zip", "xap", "appx" };
    
	/**
	 * The standard Base64 alphabet: index 0 is 'A' and index 63 is '/'.
	 */
	private final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Packs one to three bytes into a 24-bit group and emits four alphabet characters. Missing
     * input bytes become '=' padding: "Ma" is 0x4D 0x61, which gives the group 0x4D6100 and the
     * sextets 19, 22, 4 and 0, so the output is "TWE=".
     */
    private void encode(byte in[], byte out[]) {

        // original in transformed into 4 sextets
        int quantum = 0;
        int numpadding;
        // The & 0xff masks keep a byte of 0x80 or more from sign-extending into the higher bits of
        // the group.
        if (in.length == 3)
        {
        	quantum = (in[0] & 0xff) << 16 |( in[1] & 0xff) << 8 | (in[2] & 0xff);
        	numpadding  = 0;
        }
        else if (in.length == 2)
        {
        	quantum = (in[0] & 0xff) << 16 | (in[1] & 0xff) << 8;
            numpadding = 1;
        } else 
        {
        	quantum = (in[0]& 0xff) << 16;
            numpadding = 2;
        }

        // take each sextet and encode 
        int idx = (quantum & (0x3F << 18)) >> 18;
        // Each sextet is masked out of the 24-bit group and shifted down to an index from 0 to 63.
        out[0] =  (byte) alphabet.charAt( idx);            

        idx = (quantum & (0x3F << 12)) >> 12 ;
        out[1] =  (byte) alphabet.charAt(idx);
        
        idx = (quantum & (0x3F << 6)) >> 6;
        out[2] =  (byte) alphabet.charAt(idx);

        idx = (quantum & 0x3F);
        out[3] =  (byte) alphabet.charAt(idx);

        // ensure padding for fragments
        if (numpadding > 0) out[3] = '=';
        // With one input byte, both of the last two positions are padding, so "M" gives "TQ==".
        if (numpadding > 1) out[2] = '=';        
}

        
    /**
     * Base64 encoding of a byte buffer.
     * 
     * @param buffer the bytes to encode
     * @param maxBytesPerLine line length after which a newline is inserted; no line breaks if not positive
     * @return the encoded text
     */
    public String base64encode(byte[] buffer, int maxBytesPerLine) {

        // Empty input yields an empty string, because the loop never runs.
        StringBuffer result = new StringBuffer();

        byte[] in = new byte[3];
        byte[] out = new byte[4];  

    
        // Counts output characters, four per group, so a limit of 76 adds a newline after every 19
        // groups; a limit that is not a multiple of 4 breaks after the next multiple of 4, for
        // example 10 breaks after 12.
        int linelen = 0;
        
        int idx = 0;
        while (idx < buffer.length)
        {
        	// Only the last one or two bytes get a shorter array, which tells encode how much
        	// padding to add; a 4-byte buffer is encoded as one full group plus a one-byte group.
        	if (idx == buffer.length-1)
        	{
        		in = new byte[1];
        		in[0] = buffer[idx++];
        	} else if (idx == buffer.length-2)
        	{
        		in = new byte[2];
        		in[0] = buffer[idx++];
        		in[1] = buffer[idx++];        		
        	} else
        	{
	        	// Full groups reuse the same 3-byte array, which is only replaced in the final
	        	// partial step.
	        	in[0] = buffer[idx++];
		    	in[1] = buffer[idx++];
		    	in[2] = buffer[idx++];
        	}
        	          	
        	encode(in, out);
	        
		    for (int i =0;i < 4;i++) result.append((char)out[i]);
	        
		    linelen += 4;
		    if (maxBytesPerLine > 0 && linelen >= maxBytesPerLine)
		    {
		    	result.append("\n");
		    	linelen = 0;
		    }
	    }

        return result.toString();
 
    }
    
	/**
	 * Assigned in the constructor, which runs after this initializer, so the bundle is available
	 * to every method.
	 */
	private ResourceBundle bundle = null;
	/**
	 * MessageFormat fills {0}, {1} and {2} in the bundle text; a null argument prints as "null",
	 * and single quotes in the text act as escape characters.
	 */
	private String getString(String key, Object arg) {
		return MessageFormat.format (bundle.getString(key), arg);
	}

	private String getString(String key, Object arg1, Object arg2) {
		return MessageFormat.format (bundle.getString(key), arg1, arg2);
	}

	private String getString(String key, Object arg1, Object arg2, Object arg3) {
		return MessageFormat.format (bundle.getString(key), arg1, arg2, arg3);
	}

	/**
	 * Adds detail only to timeout messages, which the JDK's socket timeouts report with the words
	 * "timed out". For a read timeout with output started 1000 ms ago and input 400 ms ago it
	 * appends the URL, "Time for output: 1000ms", "Time for input: 400ms" and the call site's
	 * location number.
	 */
	private String enhanceMessage(String exceptionMessage, String serviceURL, long startTimeStampOut, long startTimeStampIn, int location) {
		// A null message stays null, and the caller's message then shows "null".
		if (exceptionMessage == null)
			return null;
		else if (exceptionMessage.contains("timed out")) {
			String ext = "";
			if (serviceURL != null) {
				ext += "\nURL: "+serviceURL;
			}
			// A time of -1 means that phase never started, so its line is left out; a failure
			// before sending starts shows only the URL and the location.
			if (startTimeStampOut > 0) {
				long t = System.currentTimeMillis();
				ext += "\nTime for output: " + (t-startTimeStampOut) + "ms";
			}
			if (startTimeStampIn > 0) {
				long t = System.currentTimeMillis();
				ext += "\nTime for input: " + (t-startTimeStampIn) + "ms";
			}
			ext += "\nLocation: "+location;
			return exceptionMessage+ext;
		} else
			return exceptionMessage;
	}

}
