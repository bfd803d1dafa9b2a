/*
 * Publishes application files to a server over HTTP with Basic authentication. publish uploads the
 * file as multipart data, builds an application description from the JSON reply and POSTs it; on a
 * 409 conflict it either throws or, when overwrite is forced, fetches the existing record, swaps
 * in the new files and sends a PUT. Root, context, credentials and the overwrite flag are shared
 * fields set before publish, and each URL is root + context + service path.
 */
package com.ibm.appcenter.ant;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;

public class ImpRestServices {

	private static final String DEFAULT_SERVER_ROOT = "http://localhost:8080";
	private static final String DEFAULT_CONTEXT = "/applicationcenter";
	private static final String DEFAULT_LOGIN = "appcenteradmin";
	private static final String DEFAULT_PASSWORD = "admin";

	private String serverRoot = DEFAULT_SERVER_ROOT;
	private String loginPass = DEFAULT_PASSWORD;
	private String loginUser = DEFAULT_LOGIN;
	private String context = DEFAULT_CONTEXT;
	/**
	 * True by default, so a conflict becomes an update instead of a failure.
	 */
	private boolean forceOverwrite = true;
	
	private ResourceBundle bundle = null;
	
	public ImpRestServices() {
		bundle = ResourceBundle.getBundle("com.ibm.appcenter.upload", Locale.getDefault());
	}

	private String getServerRoot() {
		return serverRoot;
	}
	
	public void setServerRoot(String root) {
		serverRoot = root;
	}
	
	private String getContext() {
		return context;
	}
	
	public void setContext(String context) {
		this.context = context;
	}
	
	private String getAuthentication() {
		return loginUser + ":" + this.loginPass;
	}
	
	public void setAuthentication(String user, String pass) {
		this.loginUser = user;
		this.loginPass = pass;
	}
	
	public void setForceOverwrite(boolean force) {
		forceOverwrite = force;
	}
	
	private void doLogin(HttpURLConnection connection) {
		connection.setDoOutput(true);
		// A line length of -1 turns off line breaks, which a header value cannot hold.
		connection.setRequestProperty("Authorization", "Basic " + base64encode(getAuthentication().getBytes(),-1));
	}
	
	public void publish(File selectedFile) throws PublishException {
		
		if (selectedFile == null)
			return;
		
		// Upload the file first, then describe the application
		// from the server's answer and post that description.
		JSONObject obj = uploadRequest(selectedFile, "POST");
		
		// Stops without posting when the upload reply holds no object.
		if(obj == null)
			return;
		
		JSONObject req = new JSONObject();
		
		String pkgName = (String)obj.get("pkg");
		String version = (String)obj.get("version");
		
		String filename = selectedFile.toString();
		// Text after the last dot, lowercased, e.g. App.APK gives apk; a name with no dot yields
		// the whole path.
		String fileExtension = filename.substring(filename.lastIndexOf('.')+1).toLowerCase();
		// Text after the last separator, e.g. /tmp/app.apk gives app.apk.
		String shortname = filename.substring(filename.lastIndexOf(File.separatorChar) + 1, filename.length());
		
		String osString;
		// Any extension other than apk or ipa is sent as HTML5.
		if(fileExtension.equals("apk"))
			osString = "Android";
		else if(fileExtension.equals("ipa"))
			osString = "iOS";
		else
			osString = "HTML5";
		
		req.put("pkg", pkgName);
		req.put("os", osString);
		req.put("version", version);
		req.put("label", obj.get("label"));
		req.put("description", "Description of the package.");
		
		
		JSONObject file = new JSONObject();
		file.put("cid", obj.get("cid"));
		file.put("type", fileExtension);
		file.put("size", obj.get("size"));
		file.put("filename", shortname);
		
		JSONArray files = new JSONArray();
		files.add(file);
		
		req.put("files", files);
		req.put("mandatory", "N");
		
		// Null here means the server answered 409 because the application already exists.
		JSONObject appDesc = applicationRequest(req, "POST");
		
		if(appDesc == null)
		{
			if(!forceOverwrite){			
				String msg = getString("ImpRestServices.failed", pkgName, version, osString);
				System.err.println(msg);
				// The message is both printed and thrown, with OVERWRITE as the detail code.
				throw new PublishException(msg, PublishException.OVERWRITE);
			}
			
			// Perform a PUT instead
			appDesc = applicationRequest(req, "PUT");
			System.err.println(getString("ImpRestServices.update", appDesc.toString()));
		}
		else {
			System.err.println(getString("ImpRestServices.publish", appDesc.toString()));
		}
	}

	/**
	 * Writes one multipart part: its headers, the file bytes in 1024-byte chunks, then the closing
	 * boundary; the caller must already have written the opening boundary line. Any error,
	 * including an unreadable file, becomes a PublishException with detail TRANSFERT.
	 */
	private void writeFile(String name, String filePath, DataOutputStream out, String boundary) throws PublishException {

		try {
			out.writeBytes("content-disposition: form-data; name=\"" + name + "\"; filename=\"" + filePath + "\"\r\n");
			out.writeBytes("content-type: application/octet-stream\r\n\r\n");

			FileInputStream fis = new FileInputStream(filePath);
			try {
				byte[] buffer = new byte[1024];
				int amountRead = 0;

				while ((amountRead = fis.read(buffer)) != -1)
					out.write(buffer, 0, amountRead);
			} finally {
				// Closed in finally so the file is released even when writing to the connection
				// fails.
				fis.close();
			}

			// The trailing "--" marks this part as the final one of the multipart body.
			out.writeBytes("\r\n--" + boundary + "--\r\n");

		} catch (Exception e) {	
			String msg = getString("ImpRestServices.exceptionWhenTransfer", e.getMessage());
			throw new PublishException(msg, e, PublishException.TRANSFERT);
		}
	}

	/**
	 * POSTs the file as multipart data to the upload endpoint for its extension, e.g.
	 * .../service/desktop/upload/filetype/apk, and returns the first element of the JSON array
	 * reply; any failure is rethrown with detail UPLOAD.
	 */
	private JSONObject uploadRequest(File file, String httpMethod) throws PublishException {
		String filename = file.toString();
		String fileExtension = filename.substring(filename.lastIndexOf('.')+1);
		String serviceURL = getServerRoot() + getContext() + "/service/desktop/upload/filetype/" + fileExtension.toLowerCase();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL).openConnection();
			connection.setRequestMethod(httpMethod);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			String boundary = "-----------------------------7dc3462f122490";

			doLogin(connection);

			connection.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
			connection.setRequestProperty("Accept", "application/json");

			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
			// The opening boundary must come before the part headers that writeFile writes.
			outStream.writeBytes("--" + boundary + "\r\n");

			writeFile("file", file.getAbsolutePath(), outStream, boundary);
			outStream.flush();
			outStream.close();

			InputStream inStream = connection.getInputStream();
			// The \A delimiter makes next() return the whole body as one token; an empty body
			// makes it throw.
			String inContent = new Scanner(inStream).useDelimiter("\\A").next();
			inStream.close();
			return (JSONObject) JSONArray.parse(inContent).get(0);
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenUpload", e.getMessage());
			throw new PublishException(msg, e, PublishException.UPLOAD);
		}
	}

	/**
	 * POST sends the description to the application endpoint; PUT targets application/<pkg> and
	 * sends the server's existing record with only its files replaced. Returns the reply's first
	 * element, or null on 409.
	 */
	private JSONObject applicationRequest(JSONObject appObject, String httpMethod) throws PublishException {
		String serviceURL = getServerRoot() + getContext() + "/service/desktop/application";

		if (httpMethod.equals("PUT")) {
			serviceURL = serviceURL + "/" + appObject.get("pkg");

			JSONObject existingApp = null;
			
			try {
				// Looks up the record by pkg first and on any failure retries with pkg@os, e.g.
				// com.example@Android; an error from the retry is thrown as is, with detail
				// GET_INFO.
				existingApp = appInfoRequest((String)appObject.get("pkg"));
			}catch(Exception ex) {
				existingApp = appInfoRequest(appObject.get("pkg") + "@" + appObject.get("os"));
			}

			existingApp.put("files", appObject.get("files"));

			appObject = existingApp;

		}

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL).openConnection();
			connection.setRequestMethod(httpMethod);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			doLogin(connection);

			connection.setRequestProperty("Content-type", "application/json");

			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
			outStream.write(appObject.toString().getBytes("UTF-8"));
			outStream.flush();
			outStream.close();

			int responseCode = connection.getResponseCode();								

			// 409: the application already exists
			if (responseCode == 409) {
				return null;
			}

			// For other error codes getInputStream throws, which is wrapped with detail REQUEST.
			InputStream inStream = connection.getInputStream();
			String inContent = new Scanner(inStream).useDelimiter("\\A").next();
			inStream.close();
			
			return (JSONObject) JSONArray.parse(inContent).get(0);
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenRequest", e.getMessage());
			throw new PublishException(msg, e, PublishException.REQUEST);
		}
	}

	/**
	 * GETs the directory entry for pkg under /service/directory/ and returns the first element of
	 * the JSON array reply, or null on 409; failures carry detail GET_INFO.
	 */
	private JSONObject appInfoRequest(String pkg) throws PublishException {
		String serviceURL = getServerRoot() + getContext() + "/service/directory/" + pkg;

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL).openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			doLogin(connection);

			int responseCode = connection.getResponseCode();

			if (responseCode == 409) {
				return null;
			}

			InputStream inStream = connection.getInputStream();
			String inContent = new Scanner(inStream).useDelimiter("\\A").next();
			inStream.close();

			return (JSONObject) JSONArray.parse(inContent).get(0);
		} catch (Exception e) {
			String msg = getString("ImpRestServices.exceptionWhenGetInfo", e.getMessage());
			throw new PublishException(msg, e, PublishException.GET_INFO);
		}
	}

	/**
	 * The standard Base64 alphabet, indexed by 6-bit values 0 to 63.
	 */
	private final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Packs 1 to 3 bytes into the top of a 24-bit value and cuts it into four 6-bit indices, e.g.
	 * Man is 0x4D616E, giving 19, 22, 5, 46, which is TWFu; a single M gives TQ==.
	 */
	private void encode(byte[] in, byte[] out) {

		int quantum;
		int numpadding;

		if (in.length == 3) {
			quantum = ((in[0] & 0xFF) << 16) | ((in[1] & 0xFF) << 8) | (in[2] & 0xFF);
			numpadding = 0;
		} else if (in.length == 2) {
			quantum = ((in[0] & 0xFF) << 16) | ((in[1] & 0xFF) << 8);
			numpadding = 1;
		} else {
			quantum = (in[0] & 0xFF) << 16;
			numpadding = 2;
		}

		int idx = (quantum & 0xFC0000) >> 18;
		out[0] = (byte) alphabet.charAt(idx);
		idx = (quantum & 0x3F000) >> 12;
		out[1] = (byte) alphabet.charAt(idx);
		idx = (quantum & 0x0FC0) >> 6;
		out[2] = (byte) alphabet.charAt(idx);
		idx = (quantum & 0x3F);
		out[3] = (byte) alphabet.charAt(idx);

		// Padding overwrites the last one or two characters, which only encode zero fill.
		if (numpadding > 0)
			out[3] = '=';

		if (numpadding > 1)
			out[2] = '=';
	}

	/**
	 * Encodes three bytes at a time; a final 1 or 2 leftover bytes go to a shorter array so encode
	 * pads them, e.g. 4 bytes encode as 3 + 1. An empty buffer gives an empty string, and a
	 * positive maxBytesPerLine adds a newline each time that many output characters are reached.
	 */
	public String base64encode(byte[] buffer, int maxBytesPerLine) {
		StringBuffer result = new StringBuffer();

		byte[] in = new byte[3];
		byte[] out = new byte[4];

		int linelen = 0;

		for (int idx = 0; idx < buffer.length;) {
			if (idx == (buffer.length - 1)) {
				in = new byte[1];
				in[0] = buffer[idx++];
			} else if (idx == (buffer.length - 2)) {
				in = new byte[2];
				in[0] = buffer[idx++];
				in[1] = buffer[idx++];
			} else {
				in[0] = buffer[idx++];
				in[1] = buffer[idx++];
				in[2] = buffer[idx++];
			}

			encode(in, out);

			for (int i = 0; i < 4; i++)
				result.append((char) out[i]);

			linelen += 4;
			if (maxBytesPerLine > 0 && linelen >= maxBytesPerLine) {
				result.append("\n");
				linelen = 0;
			}
		}
		return result.toString();
	}
	
	/**
	 * Looks up a localized message and fills its placeholders with the given arguments.
	 */
	private String getString(String key, Object arg) {
		return MessageFormat.format(bundle.getString(key), arg);
	}
	
	private String getString(String key, Object arg1, Object arg2, Object arg3) {
		return MessageFormat.format(bundle.getString(key), arg1, arg2, arg3);
	}
}
