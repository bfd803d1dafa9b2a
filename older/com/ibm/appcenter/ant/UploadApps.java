/*
 * Ant task that publishes either the single file attribute or, when that is unset, every file
 * matched by nested filesets, through one ImpRestServices built from the task's attributes.
 */
package com.ibm.appcenter.ant;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class UploadApps extends Task {

	protected File file = null;

	protected Vector<FileSet> filesets = new Vector<FileSet>();

	private String serverPath = "";
	private String loginUser = "";
	private String loginPass = "";
	private String context = "";
	private boolean forceOverwrite = true;

	@Override
	public void execute() {
		
		ImpRestServices irs = new ImpRestServices();
		// Attributes default to empty strings and are always passed, so an unset one replaces the
		// service default with an empty value.
		irs.setServerRoot(serverPath);
		irs.setContext(context);
		irs.setAuthentication(loginUser, loginPass);
		irs.setForceOverwrite(forceOverwrite);
		
		// A set file takes precedence and nested filesets are then ignored.
		if(file == null) 
		{
			for (Iterator<FileSet> it = filesets.iterator(); it.hasNext();) 
			{
				FileSet fs = it.next();
				DirectoryScanner ds = fs.getDirectoryScanner();
				String[] files = ds.getIncludedFiles();

				for (int i = 0; i < files.length; i++) 
				{
					// Fileset matches are published without an existence check; a failing publish
					// stops the task before later files.
					File file = new File(fs.getDir() + "/" + files[i]);
					log("Uploading " + files[i]);
					irs.publish(file);
				}
			}
			return;
		}
		
		// Thrown with detail 0, since no step code is given.
		if(!file.exists())
			throw new PublishException("Could not find the file");
		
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
		return context;
	}
	
	public void setForceOverwrite(boolean force) {
		this.forceOverwrite = force;
	}
	
	public boolean isForceOverwrite() {
		return forceOverwrite;
	}
}
