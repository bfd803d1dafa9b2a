/*
 * Publishes an Android (.apk), iOS (.ipa) or other app file to an application center REST service,
 * sending every request with Basic authentication built from the user and password fields. Each
 * service URL is the server root, then the context, then a service path. publish first sends the
 * file as a multipart upload and reads package, version, label, cid and size from the first JSON
 * object of the reply. It then posts an application description built from those values. If that
 * POST gets a conflict reply, it reads the stored description, replaces its files list and sends
 * it again with PUT. Call the setters before publish, because each URL and header is built from
 * the fields at the time of the call.
 */
package com.ibm.puremeap.ant;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class ImpRestServices {

	/**
	 * These defaults are used until the setters replace them. They are joined so that, for
	 * example, the application endpoint becomes the root, then the context, then
	 * /service/desktop/application.
	 */
	private static final String DEFAULT_SERVER_ROOT = "http://localhost:8080";
	private static final String DEFAULT_CONTEXT = "/applicationcenter";
	private static final String DEFAULT_LOGIN = "admin";
	private static final String DEFAULT_PASSWORD = "admin";
	
	private String serverRoot = DEFAULT_SERVER_ROOT;
	private String loginPass = DEFAULT_PASSWORD;
	private String loginUser = DEFAULT_LOGIN;
	private String context = DEFAULT_CONTEXT;
	
	//////////////////////////////////////////////////////////////////////////////
	///
	/// Local Methods
	///
	//////////////////////////////////////////////////////////////////////////////

	private String getServerRoot() {
		return serverRoot;
	}

	public void setServerRoot(String serverRoot) {
		this.serverRoot = serverRoot;
	}
	
	private String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
	
	/**
	 * Joins user and password with a colon, the form HTTP Basic authentication encodes. For
	 * example, user u and password p give u:p.
	 */
	private String getAuthentication() {
		StringBuilder authBldr = new StringBuilder();
		authBldr.append(loginUser);
		authBldr.append(":");
		authBldr.append(loginPass);
		return authBldr.toString();
	}
	
	public void setAuthentication(String user, String pass) {
		this.loginUser = user;
		this.loginPass = pass;
	}
	
	/**
	 * Sets the Authorization header to Basic followed by the Base64 of user:password. It must run
	 * before the connection's streams or response code are read, because HttpURLConnection rejects
	 * request headers once the request has started.
	 */
	private void doLogin(HttpURLConnection conn) {
		conn.setDoOutput(true);
		StringBuilder bldr = new StringBuilder();
		bldr.append("Basic ");
		bldr.append(Base64.encode(getAuthentication().getBytes()));

		conn.setRequestProperty("Authorization", bldr.toString());
	}
	
	/**
	 * A null file is ignored, and so is an upload reply whose first element is null. A failure in
	 * either step is rethrown as a new PublishException that wraps the earlier message, so the
	 * message carries both prefixes.
	 */
	public void publish(File selectedFile) throws PublishException {
		if (selectedFile == null) {
			return;
		}
		
		try {
			///////////////////////////////////////////////////////
			///
			/// Step 1 : Upload the File to the App service
			///
			///////////////////////////////////////
			
			JSONObject obj = uploadRequest(selectedFile,"POST");
			if (obj == null) {
				return;
			}
			
			///////////////////////////////////////////////////////
			///
			/// Step 2 : Upload the File Info
			///
			///////////////////////////////////////
			
			// create an app
			JSONObject req = new JSONObject();

			// The package id comes from the server's reply to the upload, not from the file name,
			// so the server's reading of the file decides which app is created or updated.
			String pkgName = (String) obj.get("pkg");
			
			// Get the OS and File Name
			String filename = selectedFile.toString();
			// The extension is whatever follows the last dot, in lower case, so app.APK gives apk.
			// A name with no dot yields the whole path, which then falls through to HTML5 below.
			String fileExtension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
			// Removes the directory using the platform separator. For example, /tmp/a/app.apk
			// gives app.apk on a system whose separator is a slash.
			String shortname = filename.substring(filename.lastIndexOf(File.separatorChar)+1, filename.length());

			String osString = null;

			// Any extension other than apk or ipa is labelled HTML5, so an unrecognised file type
			// is still published under that OS.
			if (fileExtension.equals("apk")) {
				osString = "Android";
			} else if (fileExtension.equals("ipa")) {
				osString = "iOS";
			} else {
				osString = "HTML5";
			}
			
			req.put("pkg", pkgName);
			
			req.put("os", osString);

			req.put("version", obj.get("version"));

			req.put("label", obj.get("label"));

			req.put("description", "Description of the package.");

			// This entry ties the description to the uploaded content through the cid returned by
			// the upload, and it reuses the size the server reported.
			JSONObject file = new JSONObject();
			file.put("cid", obj.get("cid"));
			file.put("type", fileExtension);
			file.put("size", obj.get("size"));
			file.put("filename", shortname);

			JSONArray files = new JSONArray();
			files.add(file);

			req.put("files", files);

			req.put("mandatory", "N");

			// applicationRequest returns null only on HTTP 409. That is taken to mean the package
			// already exists, so the same description is sent again with PUT.
			JSONObject appDesc = applicationRequest(req,"POST");
			
			if (appDesc == null) {
				// already exists, so use PUT
				appDesc = applicationRequest(req,"PUT");
				System.err.println("update " + appDesc.toString());
			} else {
				System.err.println("publish " + appDesc.toString());
			}
		} catch (PublishException e) {
			final String msg = "Exception while attempting to publish file: " + e.getMessage();
			System.err.println(msg);
			throw new PublishException(msg);
		}
	}
	
	/**
	 * Writes one multipart part: its headers, a blank line, the raw file bytes copied in chunks of
	 * up to 1024 bytes, then the closing boundary. The caller must already have written the
	 * opening --boundary line, and the caller still flushes and closes the stream.
	 */
	private void writeFile(String name, String filePath, DataOutputStream dos, String boundary) throws PublishException {
		try {
			dos.writeBytes("content-disposition: form-data; name=\"" + name + "\"; filename=\"" + filePath + "\"" + "\r\n");
			dos.writeBytes("content-type: application/octet-stream\r\n\r\n");

			FileInputStream fis = new FileInputStream(filePath);
			try {
				byte[] buffer = new byte[1024];
				int amountRead = 0;
				while (true) { // read a chunk and write it out
					amountRead = fis.read(buffer);
					if (amountRead == -1) {
						break; // out of data
					}
					dos.write(buffer, 0, amountRead);
				}
			} finally {
				// Closing in finally releases the file handle even when a write to the connection
				// fails partway through the copy.
				fis.close(); // don't need it...
			}

			// Ends the part with the closing "--boundary--" form, since the request sends no
			// further parts.
			dos.writeBytes("\r\n--" + boundary + "--\r\n");
		} catch (Exception e) {
			final String msg = "Exception while attempting to write file: " + e.getMessage();
			System.err.println(msg);
			throw new PublishException(msg);
		}
	}

	///////////////////////////////////////////////////////////////////
	///
	/// Generate a Service Upload Request
	///
	///////////////////////////////////////////////////////////////////
	
	private JSONObject uploadRequest(File file,String httpMethod) throws PublishException {
		
		// The extension goes into the URL path in lower case, so game.IPA is uploaded to
		// /service/desktop/upload/filetype/ipa.
		final String filename = file.toString();
		
		// Get the file extension
		final String fileExtension = filename.substring(filename.lastIndexOf('.') + 1);

		// use the file to create the name of the service
		StringBuilder buf = new StringBuilder();
		
		buf.append(getServerRoot());
		buf.append(getContext());
		buf.append("/service/desktop/upload/filetype/");
		buf.append(fileExtension.toLowerCase());
		
		String serviceURL = buf.toString();
		
		try {
			// init the URL connection
			HttpURLConnection conn = (HttpURLConnection) new URL(serviceURL).openConnection();

			conn.setRequestMethod(httpMethod);

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			// This value must match the boundary named in the Content-type header and the
			// delimiters written into the body. Changing one without the others breaks the
			// server's parsing of the parts.
			String boundary = "-----------------------------7dc3462f122490";
			
			doLogin(conn);
			
			StringBuilder bldr = new StringBuilder();
			
			bldr.append("multipart/form-data; boundary=");
			bldr.append(boundary);

			// Make the post request
			conn.setRequestProperty("Content-type", bldr.toString());

			conn.setRequestProperty("Accept", "application/json");
			// Opening the output stream starts the request, so every setRequestProperty call has
			// to stay above this line.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			bldr = new StringBuilder();
			bldr.append("--");
			bldr.append(boundary);
			bldr.append("\r\n");
			dos.writeBytes(bldr.toString());

			// write app file
			writeFile("file", file.getAbsolutePath(), dos, boundary);

			dos.flush();
			dos.close();

			// get the POST response
			InputStream in = conn.getInputStream();
			// The \\A delimiter matches only at the start of the input, so next() returns the
			// whole body as one token. An empty body makes next() throw, and the catch turns that
			// into a PublishException.
			Scanner s = new Scanner(in).useDelimiter("\\A");
			String inContent = s.next();
			in.close();

			// The service replies with a JSON array, and only its first element is returned to the
			// caller.
			JSONArray arr = JSONArray.parse(inContent);
			return (JSONObject) arr.get(0);
		} catch (Exception e) {
			final String msg = "Exception while attempting to form the upload request: " + e.getMessage();
			System.err.println(msg);
			throw new PublishException(msg);
		}
		
	}
	
	///////////////////////////////////////////////////////////////////
	///
	/// Generate an Application Request / Update Request
	///
	///////////////////////////////////////////////////////////////////

	private JSONObject applicationRequest(JSONObject appObject,String httpMethod) throws PublishException {
		
		StringBuilder buf = new StringBuilder();
		
		buf.append(getServerRoot());
		buf.append(getContext());
		buf.append("/service/desktop/application");
		String serviceURL = buf.toString();
		
		// Alter the Service if we are doing an update
		if (httpMethod.equals("PUT")) {
			// For PUT, the package id is appended to the URL. The body becomes the server's stored
			// description with only its files list replaced, so label, description and the other
			// stored fields keep their values.
			serviceURL = serviceURL + "/" + appObject.get("pkg");
			
			JSONObject existingApp = appInfoRequest((String)appObject.get("pkg"));
			
			existingApp.put("files",appObject.get("files"));
			
			appObject = existingApp;
		}

		try {

			// init the URL connection
			HttpURLConnection conn = (HttpURLConnection) new URL(serviceURL).openConnection();

			conn.setRequestMethod(httpMethod);

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			doLogin(conn);
			
			// indicate whats being passed is JSON
			conn.setRequestProperty("Content-type", "application/json");

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			// write the app object
			dos.write(appObject.toString().getBytes("UTF-8"));

			dos.flush();
			dos.close();

			// The status code is read before the input stream, so that a 409 becomes a null return
			// rather than the exception getInputStream throws for error statuses.
			int responseCode = conn.getResponseCode();
		
			// if the object already exists, the service will result in Conflict Error
			if (responseCode == HttpURLConnection.HTTP_CONFLICT) {

				return null;
			}
			
			// get the response
			InputStream in = conn.getInputStream();
			Scanner s = new Scanner(in).useDelimiter("\\A");
			String inContent = s.next();
			in.close();


			JSONArray arr = JSONArray.parse(inContent);
			return (JSONObject) arr.get(0);
		} catch (Exception e) {
			final String msg = "Exception when forming the Application Request: " + e.getMessage();
			System.err.println(msg);
			throw new PublishException(msg);
		}
	}
	
	//////////////////////////////////////////////////////////////
	///
	/// Get Application Information Request
	///
	//////////////////////////////////////////////////////////////
	
	private JSONObject appInfoRequest(String pkg) throws PublishException {
		// Fetches the stored description with a GET to the directory service for this package. A
		// 409 reply returns null, and other error statuses end as a PublishException.
		StringBuilder buf = new StringBuilder();
		
		buf.append(getServerRoot());
		buf.append(getContext());
		buf.append("/service/directory/");
		buf.append(pkg);
		
		final String serviceURL = buf.toString();
		
		try {
			// init the URL connection
			HttpURLConnection conn = (HttpURLConnection) new URL(serviceURL).openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			doLogin(conn);
			
			int responseCode = conn.getResponseCode();

			// a Conflict Error yields no app information
			if (responseCode == HttpURLConnection.HTTP_CONFLICT) {

				return null;
			}

			// get the response
			InputStream in = conn.getInputStream();
			Scanner s = new Scanner(in).useDelimiter("\\A");
			String inContent = s.next();
			in.close();

			JSONArray arr = JSONArray.parse(inContent);
			return (JSONObject) arr.get(0);
		} catch (Exception e) {
			final String msg = "Exception when attempting to get the app information: " + e.getMessage();
			System.err.println(msg);
			throw new PublishException(msg);
		}
	}

}
