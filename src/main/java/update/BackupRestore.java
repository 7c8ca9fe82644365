/*
 * Backs up the installation's top-level directories into a zip under the user's home backup
 * folder, or extracts a chosen backup zip back into the working directory. A caller builds an
 * instance with the splash screen, calls setMode and then runs it on its own thread. run
 * dispatches to backupInstallation or restoreBackup, and each reports progress on the splash
 * screen and returns false on failure, which run turns into a warning dialog. Backup files are
 * named TFC_ plus the build id, which is read from the serialized VersionId in the init directory
 * or typed in by the user. Restore streams each entry through installEntries and saveEntry,
 * refuses paths that resolve outside the working directory, and stops early when the progress
 * dialog's cancel listener clears the shared proceed flag.
 */
package update;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;
import tfcomp.utils.VersionId;

public class BackupRestore implements Runnable {

	// Execution modes
	public static final int BACKUP = 0;
	public static final int RESTORE = 1;

	// working directories
	private static final String workingDir = System.getProperty("user.dir");
	/**
	 * Ends with a separator so readBuildId can append "VersionId" directly.
	 */
	private static final String initDir = workingDir + File.separator + "init"
			+ File.separator;
	/**
	 * ensureDirectories creates this folder and then the backup folder inside it, one level each,
	 * because it uses mkdir.
	 */
	private static final String homeDir = SystemUtils.USER_HOME
			+ File.separator + "TFCompanion";
	private static final String backupDir = homeDir + File.separator + "backup";

	/**
	 * Cleared by the cancel listener in installEntries and checked before each entry in the
	 * extraction loop. Nothing sets it back to true, so once a restore is cancelled this instance
	 * extracts no more entries.
	 */
	boolean proceed = true;
	private static final Category logger = Category
			.getInstance("update.BackupRestore.class");

	private UpdaterSplashScreen splashScreen;

	/**
	 * Starts at 0, which is BACKUP, if setMode is never called.
	 */
	private int mode;

	public BackupRestore(UpdaterSplashScreen splashScreen) {
		this.splashScreen = splashScreen;
	}

	/**
	 * Set up mode: BACKUP - copy installation, RESTORE - restore from backup
	 * @param mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Any mode other than BACKUP runs a restore. Every Throwable is caught and logged, so the
	 * worker thread never ends with an uncaught exception.
	 */
	public void run() {
		try {
			if (mode == BACKUP) {
				if (!backupInstallation()) {
					Handler.instance()
							.popMessage(
									new String[] {
											"There was a problem during backup",
											"Please check the log file for details" },
											"Backup problem", "warning");
				}
			} else {
				if (!restoreBackup()) {
					Handler.instance()
							.popMessage(
									new String[] { "There was a problem Restore operation",
											"Please check the log file for details" },
											"Restore problem", "warning");
				}
			}
		} catch (Throwable t) {
			logger.error("Problem executing backup or restore", t);
		}
	}

	/**
	 * Returns just the version build part of the backup file name
	 * @param backupFile
	 */
	private String parseBackupVersion (final File backupFile) {
		String version = null;
		try {
			String name = backupFile.getName();
			// For "TFC_build42.zip" this takes the text between '_' (index 3) and the first '.'
			// (index 11), which is "build42". A name with no '.' gives a negative end index, and a
			// null file gives a NullPointerException. Both are caught, logged, and return null.
			version = name.substring(name.indexOf('_')+1, name.indexOf('.'));
		} catch (Exception e) {
			logger.error("Problem parsing the name of the backup file", e);
		}
		return version;
	}

	/**
	 * Restore from selected backup
	 */
	private boolean restoreBackup () {
		
		boolean result = true;
		
		// Two steps: choosing the backup file, then finishing.
		splashScreen.setMaximum(2);
		String text = "Selecting backup file to restore...";
		splashScreen.setText(text);
		File backupFile = selectBackupFile();
		
		splashScreen.setValue(1);
		text += "completed";
		splashScreen.setText(text);
		
		// check version and warn user if same version
		String currentVersion = readBuildId(RESTORE);
		logger.info("Current build version: "+currentVersion);
		String backupVersion = parseBackupVersion(backupFile);
		logger.info("Backup build version: "+backupVersion);
		
		// The versions are compared only when both are non-blank. Choosing Cancel returns true, so
		// run shows no failure warning.
		if (StringUtils.isNotBlank(currentVersion) 
				&& StringUtils.isNotBlank(backupVersion) 
				&& currentVersion.equals(backupVersion)) {
			int res =Handler.instance().popOptionDialog(new String[]{
					"You current installation appears to have the same version",
					"As a backup installation - Do you want to continue?"}, 
					"Versions match", "warning", 
					new String[]{"Continue", "Cancel"}, "Cancel");
			// index 1 is "Cancel"
			if (res == 1) return true;
		}
		
		// With no file selected, the splash screen reports the failure but result stays true, so
		// run adds no popup.
		if (backupFile != null) {
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(backupFile);
				
				// A null skipEntry never equals an entry name, so every entry is extracted.
				installEntries(zipFile, "Restoring backup version: "+backupFile.getName(), null);
			} catch (FileNotFoundException fe) {
				logger.error("Backup file zip problem during restore", fe);
				result = false;
			} catch (IOException ie) {
				logger.error("Backup file zip problem during restore", ie);
				result = false;
			} catch (TFCompException te) {
				logger.error(te.getId()+":"+te.getInfo()+":"+te.getMsg(), te);
				result = false;
			} finally {
				// The zip is closed in every case, including when installEntries throws.
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						logger.warn("Could not close zip after restore", e);
					}
				}
			}
		} else {
			splashScreen.setValue(2);
			splashScreen.setText("No backup file was selected to restore...operation failed");
		}		
		return result;
	}
	
	/**
	 * Extract the entries of a zip file into the installation, all but the
	 * one named skipEntry, and show their progress
	 */
	void installEntries (ZipFile zipFile, String message, String skipEntry) throws IOException, TFCompException {
		// The entry count is the progress maximum. count starts at 1, so after the last entry the
		// progress equals size.
		int size = zipFile.size();
		// setup progress monitor
		final ProgressDialog progressDialog = new ProgressDialog(
				"Installation", message, size);
		// Stops and closes the dialog and clears proceed. The loop finishes the current entry
		// first and only checks proceed before the next one.
		progressDialog.addCancelListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				progressDialog.stop();
				progressDialog.close();
				proceed = false;
			}
		});
		Thread runnerThread = new Thread(progressDialog,
		"Restore_version");
		runnerThread.start();
		// wait a sec to allow progressmoniter to display progress
		try {
			// Pauses one second so the dialog thread can show the dialog before the progress
			// updates start.
			Thread.sleep(1000);
		} catch (Exception e1) {
			logger.error("Problem pausing thread to allow the display of progress monitor", e1);
		}

		
		InputStream is = null;
		
		ZipEntry currentEntry = null;
		int count = 1;
		// The loop ends when entries run out or proceed is cleared. A TFCompException from
		// saveEntry leaves the loop and skips all later entries.
		for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements() && proceed; count++) {
			currentEntry = entries.nextElement();
			
			String status = "Extracting "+currentEntry.getName();
			progressDialog.setStatus(status);
			
			// A skipped entry is still counted and shown as installed in the progress.
			if (!currentEntry.getName().equals(skipEntry)) {
				is = zipFile.getInputStream(currentEntry);
				saveEntry (is, currentEntry.getName());
				
				logger.info ("Unziped and saved :: "+currentEntry.getName());
			}

			progressDialog.setStatus(status+"... installed");
			progressDialog.setProgress(count);
		}
	}

	/**
	 * Resolves the entry name against the working directory. Names ending in "/" become a single
	 * mkdir, and the parent directory must already exist, because neither mkdir nor
	 * FileOutputStream creates missing parents. Other entries are copied in 4096-byte chunks.
	 * Every failure is logged and rethrown as TFCompException.
	 */
	private void saveEntry(final InputStream entryInput, final String fileName) throws TFCompException {
		FileOutputStream fos = null;
		
		File newFile = new File(workingDir, fileName);
		try {		
			// Rejecting a name like "../x" here turns it into an IOException, which the catch
			// below wraps. No file is written.
			if (!isInsideWorkingDir(newFile)) {
				throw new IOException("Backup entry is outside of the installation directory: " + fileName);
			}
			if (newFile.isDirectory() || fileName.endsWith("/")) {
				if (!newFile.exists())
					newFile.mkdir();
				return;
			}

			fos = new FileOutputStream(newFile);

			byte data[] = new byte[4096];
			int count;
			while ((count = entryInput.read(data)) != -1)
				fos.write(data, 0, count);
			
			fos.flush();
			fos.close();

			// Setting fos to null stops the finally block from closing it a second time.
			fos = null;

		} catch (IOException ioe1) {
			logger.error("Problem installing backup version", ioe1);
			throw new TFCompException("IOException.Problem with saving files from backup to installation", ioe1.getMessage(), 
					"Please check directory attributes and sharing violation");
		} catch (Exception e1) {
			logger.error("Problem installing backup version", e1);
			throw new TFCompException("Problem with saving files from backup to installation", e1.getMessage(), 
					"Please check that the directory in not Write-Only");
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failure when closing the stream in finally is also turned into a
				// TFCompException.
				throw new TFCompException ("unzipToFile", "Problem with saving files from backup to TFCompanion installation", "Please check that the directory in not Write-Only and TFCompanion is closed");
			}
		}
	}


	/**
	 * Checks that the given file resolves to a location inside the working directory
	 */
	private boolean isInsideWorkingDir(final File file) throws IOException {
		// Canonical paths resolve "..", "." and links. Adding the separator stops a sibling from
		// matching: with base "/opt/app/", the path "/opt/app2/x" does not match. The second test
		// accepts the working directory itself.
		String basePath = new File(workingDir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath) || (filePath + File.separator).equals(basePath);
	}

	/**
	 * Select backup file to restore
	 */
	private File selectBackupFile () {
		File result = null;
		File backupDirFile = new File(backupDir);
		
		// list() returns null when the path is not a readable directory. Every name in the folder
		// is offered, not only zip files.
		if (backupDirFile.exists() && backupDirFile.list() != null
				&& backupDirFile.list().length > 0) {
			String[]backups = backupDirFile.list();
			// The first listed name is the default selection.
			String selection = Handler.instance().popInputSelectDialog(new String[] {"Please select the version to restore", "from available backup files"}, 
					"Backup file selection", backups, backups[0]);
			// A blank or cancelled selection returns null, and restoreBackup treats that as no
			// backup chosen.
			if (StringUtils.isNotBlank(selection)) {
				result = new File(backupDir+File.separator+selection);
			} else {
				return result; // return null
			}
		} else {
			// A missing or empty backup folder shows this message and returns null.
			Handler.instance().popMessage(
					new String[] { "No backup version is found on this computer",
									"Backup is expected in the following directory:",
									backupDir },
									"No backup found", "warning");
		}
		return result;
	}
	
	/**
	 * Create backup of the installation directories in a zip file
	 */
	private boolean backupInstallation () {
		
		boolean result = true;
		
		splashScreen.setMaximum(2);
		String text = "Selecting backup file ...";
		splashScreen.setText(text);
		// Returns null on a blank build id, a failure to create a directory, or a cancel when the
		// backup already exists.
		File backupFile = createBackupFile();
		
		splashScreen.setValue(1);
		text += "done";
		splashScreen.setText(text);
		
		if (backupFile != null) {
			text = "Archiving installation...";
			splashScreen.setText(text);
			// Only the files directly inside each accepted top-level directory are archived.
			// Deeper subdirectories and files at the root of the working directory are not
			// included.
			File dirsToBackup [] = listInstallationDirs();

			ZipOutputStream zipOut = null;
	        try {
	        	zipOut = new ZipOutputStream(new FileOutputStream(backupFile));
		        
		        String filePath = null;
		        File filesInDir[] = null;
		        FileInputStream fis = null;
				FilePathUtil fpu = new FilePathUtil();
				BufferedInputStream bis = null;
		        for (int i=0; i<dirsToBackup.length; i++) {
		        	filesInDir = dirsToBackup[i].listFiles();		        			        	
		        	if (filesInDir != null && filesInDir.length > 0) {
		        		for (int fcount =0; fcount<filesInDir.length; fcount++) {
		        			if (!filesInDir[fcount].isDirectory()) {
		        				// With working directory /opt/tfc, the file /opt/tfc/lib/a.jar
		        				// gives "lib/a.jar", using the platform separator. restoreBackup
		        				// later resolves that name against the same working directory.
		        				filePath = fpu.getRelativePath(filesInDir[fcount]);
				        		
			        			fis = new FileInputStream(filesInDir[fcount]);
		    					bis = new BufferedInputStream(fis);
		    					
		        				// A file that fails to archive marks the backup as failed, but the
		        				// loop goes on with the rest.
		        				if (!addToZip (zipOut, bis, filePath)) result = false;
		        				splashScreen.setText(text+filePath);
		    		            fis.close();
		    		        	bis.close();
		        			}
		        		}
		        	}
		        }
		        zipOut.close();
		        splashScreen.setValue(2);
		        text += " done.";
		        splashScreen.setText(text);
	        } catch (FileNotFoundException ie) {
	            logger.error("Problem backing up installation", ie);
	            result = false;
	        } catch (IOException ioe) {
	            logger.error("Problem backing up installation", ioe);
	            result = false;
	        } catch (Throwable t) {
	            logger.error("Problem backing up installation", t);
	        	result = false;
	        } finally {
	        	if (zipOut != null) {
		        	try {
						zipOut.close();
					} catch (Exception e) {
						logger.error("Problem closing Zip output file", e);
					}
	        	}
	        }
		} else {
			splashScreen.setValue(2);
	        splashScreen.setText("Backup file was NOT found - backup failed");
	        result = false;
		}
        return result;
	}
	
	/**
	 * Add one file to the ZIP
	 * 
	 * @param zipOut
	 * @param bis
	 * @param filePath
	 */
	private boolean addToZip (ZipOutputStream zipOut, BufferedInputStream bis, String filePath) {
		boolean result = true;
	    try {
	    	// One zip entry per file, named by its relative path.
	    	zipOut.putNextEntry(new ZipEntry(filePath));
	        int bytesRead = 0;
	        byte[] buffer = new byte[2048];
			while ((bytesRead = bis.read(buffer, 0, buffer.length)) > 0) zipOut.write(buffer, 0, bytesRead);
			zipOut.flush();
		    zipOut.closeEntry();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			result = false;
		}
		return result;
	}

    /**
     * Lists the installation directories to back up
     */
    private File [] listInstallationDirs () {
		// Accepts only directories whose names do not start with "Updater" or "Uninstaller", so
		// those folders are left out of the backup.
		FileFilter filter = new FileFilter () {
			public boolean accept (File file) {
				boolean result = false;
				String fileName = file.getName();
				if (file.isDirectory() && (!fileName.startsWith("Updater")) && (!fileName.startsWith("Uninstaller"))) 
						result = true;
				return result;
			}
		};
		File flist [] =new File (workingDir).listFiles(filter);
    	return flist;
    }
	/**
	 * Create directories needed if they do not exist
	 */
	private boolean ensureDirectories () {
		boolean result = true;
		File file = new File(homeDir);
		if (!file.exists()) {
			if (!file.mkdir()) {
				Handler.instance().popMessage(
						new String[] {
								"Cannot create TFCompanion home directory: ",
								file.getPath(),
								"Their maybe sharing violation - please close file browser or other application",
								"And try again. If the problem persist - try to reboot the computer"
						},
						"Problem creating directory", "error");
				result = false;
			}
		}

		if (result) {
			file = new File(backupDir);
			if (!file.exists()) {
				if (!file.mkdir()) {
					Handler.instance().popMessage(
							new String[] {
									"Cannot create TFCompanion backup directory: ",
									file.getPath(),
									"Their maybe sharing violation - please close file browser or other application",
							"And try again. If the problem persist - try to reboot the computer"},
							"Problem creating directory", "error");
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Create or select backup zip file
	 */
	private File createBackupFile() {
		File result = null;
		String buildId = readBuildId(BACKUP);
		// Because of short-circuit evaluation, no directories are created when the build id is
		// blank.
		if (StringUtils.isNotBlank(buildId) && ensureDirectories()) {
			String fileName = "TFC_"+buildId;
			result = new File (backupDir+File.separator+fileName+".zip");
			// "Create new backup" deletes the old zip, and the new ZipOutputStream writes the same
			// path. Cancel returns null, which backupInstallation reports as a failed backup.
			if (result.exists()) {
				int question = Handler.instance().popOptionDialog(new String[]{
						"Backup for this version of TFCompanion installation",
				"already exists.", "Do you want to delete it and create new backup"}, "Backup exist - warning", 
				"warning", new String[]{"Create new backup", "Cancel"}, "Cancel");
				
				// index 0 is "Create new backup"
				if (question == 0) {
					result.delete();
					result = new File (backupDir+File.separator+fileName+".zip");
				} else result = null; // Cancel keeps the existing backup
			}
		}
		return result;
	}

	/**
	 * Read build id from the local VersionId file; for a backup the user is
	 * asked to enter it when the file is missing
	 */
	private String readBuildId(int accessPoint) {
		// The VersionId file holds a Java-serialized VersionId object whose build string is
		// returned. A missing file returns null for RESTORE, or the user's typed text for BACKUP.
		// A read failure shows an error and returns null.
		String result = null;
		File file = new File(initDir + "VersionId");
		if (!file.exists()) {
			if (accessPoint == BACKUP) {
				result = Handler.instance().popInputDialog(new String[] {
						"Version build id is not found",
						"Please enter the id/name manually",
						"This id will be used to create a backup directory" },
						"Backup ID input", "info");
			}
		} else {
			try {
				FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				VersionId v = (VersionId) ois.readObject();
				ois.close();
				result = v.getBuildString();
			} catch (Exception ex) {
				Handler.instance()
				.popMessage(
						new String[] {"Problem reading local VersionId file",
								" There maybe a sharing violation or internal problem",
								"Please close any directory listing where VersionId file is located",
								"To prevent sharing violation and try again",
								"If the problem persist please contact bug_report@example.com" },
								"Problem VersionId", "error");
			}
		}
		return result;
	}
}
