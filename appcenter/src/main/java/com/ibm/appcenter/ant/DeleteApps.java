/*
 * Ant task that deletes applications from a single source chosen by priority: the file attribute,
 * then the application/os/version attributes, then all filesets. A path that exists is deleted as
 * a file. A path that does not exist has its name read as an "app@os@version" spec and deleted by
 * parts. Not-found deletes are set to false on the client, the opposite of the command-line tool.
 */
package com.ibm.appcenter.ant;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

public class DeleteApps extends BaseImpRestTask
{
	protected File file = null; // the source file (from xml attribute)
	
	protected Vector<FileSet> filesets = new Vector<FileSet>(); // all filesets associated with this task
	private String appToBeDeleted = "";
	private String appOsToBeDeleted = "";
	private String appVersionToBeDeleted = "";
	
	
	public void execute()
	{
		ImpRestServices irs  = getServices();
		irs.setExceptionOnNotFoundOnDelete(false);

		String appToDel = null;
		if (appToBeDeleted.length() > 0)
		{
			appToDel = appToBeDeleted;
			if (appOsToBeDeleted.length() > 0)
			{
				appToDel += "@" + appOsToBeDeleted;
				if (appVersionToBeDeleted.length() > 0)
					appToDel += "@" + appVersionToBeDeleted;
			}
			else if (appVersionToBeDeleted.length() > 0)
			{
				appToDel += "@@" + appVersionToBeDeleted;
			}
		}
		// The file attribute wins even when application is also set.
		if (this.file != null)
		{
			handleFile(irs, this.file);
		}
		else
		if (appToDel != null)
		{
			handleAppToBeDeleted(irs, appToDel);				
		}
		else
		{
			// process all the files in all the fileset
			Iterator<FileSet> it = this.filesets.iterator();
			while (it.hasNext())
			{
				FileSet fs = it.next();
				DirectoryScanner ds = fs.getDirectoryScanner();
				String[] files = ds.getIncludedFiles();
				for (int i = 0; i < files.length; i++)
				{
					// Each included file's relative name is joined to the fileset directory with
					// "/".
					File file = new File(fs.getDir() + "/" + files[i]);
					handleFile(irs, file);
				}
			}
		}
	}


	private void handleFile(ImpRestServices irs, 
			File file)
	{
		if ( !file.exists() )
		{
			String spec = file.getName();
			handleAppToBeDeleted( irs,  spec);
		}
		else
		{
			log("Deleting " + file.getName());
			irs.delete(file);
		}
	}


	private void handleAppToBeDeleted(	ImpRestServices irs, String spec)
	{
		// Three or more parts call the three-argument delete and two parts the two-argument one.
		// With no "@", or only trailing ones such as "app@", the whole spec is passed unchanged.
		String[] parts = spec.split("@");
		if (parts.length >= 3)
		{
			irs.delete(parts[0], parts[1], parts[2]);
		}
		else
		if (parts.length >= 2)
		{
			irs.delete(parts[0], parts[1]);
		}
		else
			irs.delete(spec);
	}

	/**
	 * Sets a single file to delete.
	 * 
	 * @param file
	 *            the file to delete.
	 */
	public void setFile(File file)
	{
		this.file = file;
	}

	/**
	 * add a fileset
	 * 
	 * @param set
	 *            the fileset to delete
	 */
	public void addFileset(FileSet set)
	{
		this.filesets.addElement(set);
	}
	
	public void setApplication(String application)
	{
		this.appToBeDeleted = application;
	}
	
	public void setVersion(String version)
	{
		this.appVersionToBeDeleted = version;
	}

	public void setOs(String os)
	{
		this.appOsToBeDeleted = os;
	}
}
