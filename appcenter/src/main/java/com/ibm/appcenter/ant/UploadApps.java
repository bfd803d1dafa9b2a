package com.ibm.appcenter.ant;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task that publishes either the single file attribute or every file matched by nested
 * filesets, all with the same metadata.
 */
public class UploadApps extends BaseImpRestTask {
	protected File file = null;
	protected Vector<FileSet> filesets = new Vector<FileSet>();

	private String description = "@@unset@@";
	private String fallbackLabel = "@@unset@@";
	private String isRecommended = "@@unset@@";
	private String isInstaller = "@@unset@@";
	private String isReadyProd = "@@unset@@";
	private String isActive = "@@unset@@";
	private boolean forceOverwrite = true;

	/**
	 * Do the execution.
	 */
	public void execute() {
		// All settings go to the services before any upload, so every file in this run is
		// published with the same values.
		ImpRestServices irs = getServices();
		irs.setForceOverwrite(forceOverwrite);

		// metaData props
		irs.setDescription(description);
		irs.setFallbackLabel(fallbackLabel);
		irs.setIsRecommended(isRecommended);
		irs.setIsInstaller(isInstaller);
		irs.setIsReadyForProduction(isReadyProd);
		irs.setIsActive(isActive);

		// A file attribute wins: nested filesets are then ignored.
		if (file != null) {
			handleFile(irs, file);
		} else {
			Iterator<FileSet> it = filesets.iterator();

			while (it.hasNext()) {
				FileSet fs = it.next();
				DirectoryScanner ds = fs.getDirectoryScanner();
				String[] files = ds.getIncludedFiles();
				String nonExistingFiles = null;

				// The whole fileset is checked first, so one missing file stops it before any of
				// its files upload. Files from earlier filesets stay uploaded.
				for (int i = 0; i < files.length; i++) {
					File file = new File(fs.getDir() + "/" + files[i]);
					if (!file.exists()) {
						if (nonExistingFiles == null) {
							nonExistingFiles = file.getAbsolutePath();
						} else {
							// All missing paths are reported in one message, e.g. "a.apk, b.ipa".
							nonExistingFiles += ", " + file.getAbsolutePath();
						}
					}
				}

				if (nonExistingFiles != null) {
					throw new PublishException("Could not find the files " + nonExistingFiles);
				}

				for (int i = 0; i < files.length; i++) {
					File file = new File(fs.getDir() + "/" + files[i]);
					handleFile(irs, file);
				}
			}
		}
	}

	private void handleFile(ImpRestServices irs, File file) {
		// For the file attribute this is the only existence check.
		if (!file.exists()) {
			throw new PublishException("Could not find the file " + file.getAbsolutePath());
		}

		log("Uploading " + file.getName());
		irs.publish(file);

	}

	/**
	 * The <em>File</em> to be published.
	 * 
	 * @param file
	 *            The file
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Adds a fileset.
	 * 
	 * @param set
	 */
	public void addFileset(FileSet set) {
		filesets.addElement(set);
	}

	/**
	 * Sets the description of the application version.
	 * 
	 * @param descr
	 *            Optional: a string
	 */
	public void setDescription(String descr) {
		description = descr;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Sets the fallback label.
	 * 
	 * @param label
	 *            Optional: a string
	 */
	public void setFallbackLabel(String label) {
		fallbackLabel = label;
	}

	public String getFallbackLabel() {
		return fallbackLabel;
	}

	/**
	 * Sets whether the published version is recommended.
	 * 
	 * @param set
	 *            Recommended flag
	 */
	public void setRecommended(String set) {
		isRecommended = set;
	}

	public String getRecommended() {
		return isRecommended;
	}

	/**
	 * Sets whether the published application is an installer.
	 * 
	 * @param set
	 *            Installer flag
	 */
	public void setInstaller(String set) {
		isInstaller = set;
	}

	public String getInstaller() {
		return isInstaller;
	}

	/**
	 * Sets whether the published version is ready for production.
	 * 
	 * @param set
	 *            ReadyForProduction flag
	 */
	public void setReadyForProduction(String set) {
		isReadyProd = set;
	}

	public String getReadyForProduction() {
		return isReadyProd;
	}

	/**
	 * Sets whether the published version is active.
	 * 
	 * @param set
	 *            Active flag
	 */
	public void setActive(String set) {
		isActive = set;
	}

	public String getActive() {
		return isActive;
	}

	/**
	 * Sets whether an existing version may be overwritten. Optional -
	 * <em>true</em> by default.
	 * 
	 * @param force
	 *            ForceOverwrite true| false
	 */
	public void setForceOverwrite(boolean force) {
		forceOverwrite = force;
	}

	public boolean isForceOverwrite() {
		return forceOverwrite;
	}
}
