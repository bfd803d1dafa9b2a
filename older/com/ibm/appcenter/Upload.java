/*
 * Command-line entry point that reads flags into an ImpRestServices, treats every other argument
 * as a file path, then publishes each file that exists, or prints the usage text when no file was
 * named.
 */
package com.ibm.appcenter;

import com.ibm.appcenter.ant.ImpRestServices;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

public class Upload {
	

	public static void main(String[] args) {

		ImpRestServices irs = new ImpRestServices();
		// Overwrite is off here unless -f, -force or -forceoverwrite is given, unlike the
		// service's default of true.
		irs.setForceOverwrite(false);

		String user = "appcenteradmin";
		String password = "";

		ArrayList<File> files = new ArrayList<File>();
		
		for (int i = 0; i < args.length; i++) {

			if (("-s".equalsIgnoreCase(args[i]))
					|| ("-server".equalsIgnoreCase(args[i]))
					|| ("-serverpath".equalsIgnoreCase(args[i]))) {
				// A value flag given as the last argument ends parsing and its setting is dropped.
				if (++i >= args.length)
					break;

				if (args[i].endsWith("/"))
					irs.setServerRoot(args[i]);
				else
					irs.setServerRoot(args[i] + "/");
			} else if (("-c".equalsIgnoreCase(args[i]))
					|| ("-context".equalsIgnoreCase(args[i]))) {
				if (++i >= args.length)
					break;
				irs.setContext(args[i]);
			} else if (("-u".equalsIgnoreCase(args[i]))
					|| ("-user".equalsIgnoreCase(args[i]))
					|| ("-loginuser".equalsIgnoreCase(args[i]))) {
				if (++i >= args.length)
					break;
				user = args[i];
				// User and password are always sent as a pair, so -p before -u still works; the
				// password is empty until -p is given.
				irs.setAuthentication(user, password);
			} else if (("-p".equalsIgnoreCase(args[i]))
					|| ("-password".equalsIgnoreCase(args[i]))
					|| ("-loginpass".equalsIgnoreCase(args[i]))) {
				if (++i >= args.length)
					break;
				password = args[i];
				irs.setAuthentication(user, password);
			} else if (("-f".equalsIgnoreCase(args[i]))
					|| ("-force".equalsIgnoreCase(args[i]))
					|| ("-forceoverwrite".equalsIgnoreCase(args[i]))) {
				irs.setForceOverwrite(true);
			} else {
				File f = new File(args[i]);
				files.add(f);
			}
		}
		
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.appcenter.upload", Locale.getDefault());
		
		if(files.size() != 0) {
			for(File f : files) {
				
				// Missing files are reported and skipped, but a PublishException from publish is
				// not caught and ends the run.
				if(!f.exists()){
					String msg = MessageFormat.format(bundle.getString("Upload.fileNotFound"), f.getAbsolutePath());
					System.out.println(msg);
					continue;
				}
				
				irs.publish(f);
				
			}
		}
		
		else{				
			String usage = MessageFormat.format(bundle.getString("Upload.usage"), Upload.class.getName());
			System.out.println(usage);
		}
	}

}
