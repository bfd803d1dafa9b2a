/*
 * Reads command-line arguments into an ImpRestServices client and picks one mode: upload, delete
 * or LDAP cache clear. It then prints usage, sends a single configure call, or runs each file
 * argument through publish or delete. Options that take a value consume the next argument, and any
 * argument that is not a recognized option becomes a file path. In delete mode, a path that does
 * not exist on disk is read as an "@"-separated application spec instead. The static flags carry
 * state from the parsing loop to the action phase.
 */
package com.ibm.appcenter;

import com.ibm.appcenter.ant.ImpRestServices;
import com.ibm.appcenter.ant.PublishException;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

public class Upload 
{

	private static boolean showExceptionStackTrace = false;
	private static boolean showHelp = false;
	
	private static final int UPLOAD_APPS = 1;
	private static final int DELETE_APPS = 2;
	private static final int CLEAN_LDAP_PRINCIPAL_CACHE = 3;
	
	private static int action = UPLOAD_APPS;
	
	public static void main(String[] args)
	{
		ImpRestServices irs = new ImpRestServices();
		irs.setForceOverwrite(false);

		String user = "appcenteradmin";
		String password = "";
		boolean disableSSLSecurity = false;
		boolean disableSSLv3 = true;
		ArrayList<File> files = new ArrayList<File>();
		for (int i = 0; i < args.length; i++)
		{
			// A value without a trailing slash gets one appended, so "srv/x" becomes "srv/x/". If
			// a value option is the last argument, the loop breaks and the option is silently
			// dropped.
			if ("-s".equalsIgnoreCase(args[i])       || "-server".equalsIgnoreCase(args[i])     	    || "-serverpath".equalsIgnoreCase(args[i]))      {i++;if (i>=args.length) break;if (args[i].endsWith("/"))  irs.setServerRoot(args[i]);else irs.setServerRoot(args[i]+"/");}
			else
			if ("-c".equalsIgnoreCase(args[i])       || "-context".equalsIgnoreCase(args[i])     	)      {i++;if (i>=args.length) break; irs.setContext(args[i]);}
			else
			if ("-u".equalsIgnoreCase(args[i])        || "-user".equalsIgnoreCase(args[i])  || "-loginuser".equalsIgnoreCase(args[i]))       {i++;if (i>=args.length) break;user = args[i];irs.setAuthentication(user, password);}
			else
			if ("-p".equalsIgnoreCase(args[i])   || "-password".equalsIgnoreCase(args[i]) || "-loginpass".equalsIgnoreCase(args[i])) {i++;if (i>=args.length) break;password = args[i];irs.setAuthentication(user, password);}
			else  
			if ("-rt".equalsIgnoreCase(args[i])   || "-readtimeout".equalsIgnoreCase(args[i])) {i++;if (i>=args.length) break;try{int time = Integer.parseInt(args[i]);irs.setReadTimeout(time);}catch (NumberFormatException e){}}
			else
			if ("-ct".equalsIgnoreCase(args[i])   || "-connecttimeout".equalsIgnoreCase(args[i])) {i++;if (i>=args.length) break;try{int time = Integer.parseInt(args[i]);irs.setConnectTimeout(time);}catch (NumberFormatException e){}}
			else
			if ("-d".equalsIgnoreCase(args[i]) || "-description".equalsIgnoreCase(args[i]))                      {i++;if (i>=args.length) break;irs.setDescription(args[i]);}
			else
			if ("-l".equalsIgnoreCase(args[i]) || "-fallbacklabel".equalsIgnoreCase(args[i]) || "-label".equalsIgnoreCase(args[i])) {i++;if (i>=args.length) break;irs.setFallbackLabel(args[i]);}
			else if ("-isrecommended".equalsIgnoreCase(args[i])) {i++;if (i>=args.length) break;irs.setIsRecommended(args[i]);}
			else if ("-isinstaller".equalsIgnoreCase(args[i])) {i++;if (i>=args.length) break;irs.setIsInstaller(args[i]);}
			else if ("-isreadyforproduction".equalsIgnoreCase(args[i])) {i++;if (i>=args.length) break;irs.setIsReadyForProduction(args[i]);}
			else if ("-isactive".equalsIgnoreCase(args[i])) {i++;if (i>=args.length) break;irs.setIsActive(args[i]);}
			else if ("-f".equalsIgnoreCase(args[i]) || "-force".equalsIgnoreCase(args[i]) ||"-forceoverwrite".equalsIgnoreCase(args[i])) irs.setForceOverwrite(true);
			else if ("-delete".equalsIgnoreCase(args[i])) action = DELETE_APPS;
			else if ("-cleanLdapCache".equalsIgnoreCase(args[i])) action = CLEAN_LDAP_PRINCIPAL_CACHE;
			else if ("-clearLdapCache".equalsIgnoreCase(args[i])) action = CLEAN_LDAP_PRINCIPAL_CACHE;
			else if ("-h".equalsIgnoreCase(args[i])) showHelp = true;
			else if ("-e".equalsIgnoreCase(args[i]) || "-showException".equalsIgnoreCase(args[i])) showExceptionStackTrace = true;
			else if ("-y".equalsIgnoreCase(args[i]) || "-disableSSLSecurity".equalsIgnoreCase(args[i])) disableSSLSecurity = true;
			else if ("-enableSSLv3".equalsIgnoreCase(args[i])) disableSSLv3 = false;
			else {
				// Unknown dash options also land here and are treated as file paths.
				File f = new File(args[i]);
				files.add(f);
			}
		}
		
		// SSL settings are applied once after parsing, so those flags may appear anywhere on the
		// line.
		irs.setSSLSecurity(disableSSLSecurity, disableSSLv3);
		
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.appcenter.upload", Locale.getDefault());
		
		// Cache clearing needs no files, so only upload and delete fall back to usage when the
		// file list is empty.
		if ( showHelp || ((action == DELETE_APPS && files.size() == 0) || (action == UPLOAD_APPS && files.size() == 0)))
		{	
			String usage = MessageFormat.format(bundle.getString("Upload.usage"),new Object[]{Upload.class.getName()});
			System.out.println(usage);
		}
		else
		if ( action == CLEAN_LDAP_PRINCIPAL_CACHE )
		{
			// Any file arguments are ignored in this mode.
			irs.configure("ibm.appcenter.ldap.cache.clear", "true");			
		}
		else
		{	
			// Set to true here, whereas the Ant delete task sets it to false.
			irs.setExceptionOnNotFoundOnDelete(true);

			for (File f : files)
			{
				if ( !f.exists() )
				{
					if (action == DELETE_APPS)
					{
						// getName drops any directory part, so "a/b@c" is parsed as "b@c". Because
						// split drops trailing empty strings, "app@" yields one part and is passed
						// whole as "app@", while "app@@1.0" yields three parts with an empty OS.
						String spec = f.getName();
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
					else
					{
						// A missing file in upload mode only prints a message, and the loop moves
						// on to the next file.
						String msg = MessageFormat.format(bundle.getString("Upload.fileNotFound"),new Object[] {f.getAbsolutePath()});
						System.out.println(msg);
					}
				}
				else
				{
					try
					{
						if (action == DELETE_APPS)
							irs.delete(f);
						else
							irs.publish(f);
					} 
					catch (PublishException ex)
					{
						// A failure on one file is reported and the loop continues with the rest;
						// the stack trace is printed only with -e.
						System.out.println(ex.getMessage());
						if (showExceptionStackTrace) ex.printStackTrace();
					}
				}
			}
		}
	}
}
