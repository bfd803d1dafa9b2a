/*
 * An Ant task that publishes app files through ImpRestServices using its task attributes and
 * nested filesets. execute configures one client from the server path, context, user and password.
 * It then publishes either the single file attribute or, when that attribute is unset, each file
 * that every fileset includes.
 */
package com.ibm.puremeap.ant;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class UploadApps extends Task {

	protected File file = null;
	protected Vector<FileSet> filesets = new Vector<FileSet>();

	/**
	 * These empty defaults still replace the client's own defaults, because execute passes all
	 * four values on, so any attribute the build omits becomes an empty part of the URL or
	 * credentials.
	 */
	private String serverPath = "";
	private String loginUser = "";
	private String loginPass = "";
	private String context = "";
	
	public void execute() {
		
		ImpRestServices irs = new ImpRestServices();
	    irs.setServerRoot(serverPath);
	    irs.setContext(context);
		irs.setAuthentication(loginUser, loginPass);
		
		// Filesets are used only when file is absent, so a file attribute makes them ignored.
		if (file == null) {
			Iterator<FileSet> it = filesets.iterator();
	    	while (it.hasNext()) {
	    		FileSet fs = it.next();
	    		DirectoryScanner ds = fs.getDirectoryScanner();
	        	String[] files = ds.getIncludedFiles();
	        	for (int i=0; i<files.length; i++) {
	        		// Each included path is relative to its fileset's base directory, so it is
	        		// joined to that directory. A failed publish throws and stops the uploads that
	        		// remain.
	        		File file = new File(fs.getDir() + "/" + files[i]);
	        		log("Uploading " + files[i]);
	        		irs.publish(file);
	        	}
	        }
			return;
		}
		
		// Only the single file attribute is checked for existence here. Fileset entries come from
		// the directory scan.
		if (!file.exists())
			throw new PublishException("Could not find the file " + file.getAbsolutePath());
		
		log("Uploading " + file.getName());
		irs.publish(file);
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void addFileset(FileSet set) {
		filesets.addElement(set);
	}	
	
	public void setServerPath(String path) {
		this.serverPath = path;
	}
	
	public void setLoginUser(String user) {
		this.loginUser = user;
	}

	public void setLoginPass(String pass) {
		this.loginPass = pass;
	}
	
	public void setContext(String con) {
		this.context = con;
	}
	
	public String getContext() {
		return this.context;
	}
}
