/*
 * Installs an update archive into the working directory and then extends the lax class path,
 * showing progress on the splash screen in three steps. run calls installUpdate, which takes
 * update.zip from the working directory or gets it through fetchUpdate (a chosen file or a
 * download from UpdateURL). It then reads the class path addition from the action entry, has
 * BackupRestore install the archive with the action entry's name passed along, and only after that
 * hands the addition to parseLax. A cancel at any step returns true, so run shows its warning only
 * when an IOException or TFCompException made installUpdate return false; any other Throwable is
 * only logged.
 */
package update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;
import tfcomp.utils.UtilsLeo;

/**
 * Install update.zip into the installation and add its libraries to the lax class path
 */
public class UpdateRunner implements Runnable {

	// entry of update.zip that holds the updater action
	private static final String ACTION_ENTRY = "updater_action.xml";

	/**
	 * Read once when the class loads; the path of update.zip and the start folder of the file
	 * chooser both come from it.
	 */
	private static final String workingDir = System.getProperty("user.dir");
	private static final Category logger = Category
			.getInstance("update.UpdateRunner.class");

	private boolean download;
	private boolean exitWhenDone;

	private UpdaterSplashScreen splashScreen;

	/**
	 * @param download go straight to the Web download, without looking for a local update.zip
	 * @param exitWhenDone close the updater once the update is installed
	 */
	public UpdateRunner(boolean download, boolean exitWhenDone) {
		this.download = download;
		this.exitWhenDone = exitWhenDone;
	}

	public void setSplashUpdater(UpdaterSplashScreen splashScreen) {
		this.splashScreen = splashScreen;
	}

	public void run() {
		try {
			if (!installUpdate()) {
				Handler.instance()
						.popMessage(
								new String[] {
										"There was a problem during update",
										"Please check the log file for details" },
										"Update problem", "warning");
			}
		} catch (Throwable t) {
			logger.error("Problem executing update", t);
		}
	}

	/**
	 * Find update.zip, install its entries and extend the lax class path
	 */
	private boolean installUpdate () {
		boolean result = true;
		File updateFile = new File(workingDir, "update.zip");

		splashScreen.setMaximum(3);
		String text = "Looking for update file...";
		splashScreen.setText(text);
		try {
			// Short-circuit: with download false and update.zip present, nothing is fetched;
			// otherwise fetchUpdate creates or overwrites update.zip, and its false means the user
			// cancelled, which is not reported as a problem.
			if ((download || !updateFile.exists()) && !fetchUpdate(updateFile)) {
				splashScreen.setValue(3);
				splashScreen.setText("No update file was selected - update cancelled");
				return true;
			}
			splashScreen.setValue(1);
			splashScreen.setText(text + "found");

			// Read before the zip is opened or any entry installed, so a failure here ends the
			// update with nothing written, as the test without updater_action.xml expects.
			String classpathAdd = new parseUpdaterAction(ACTION_ENTRY).getClasspathAddAction();
			ZipFile zipFile = new ZipFile(updateFile);
			BackupRestore installer = new BackupRestore(splashScreen);
			try {
				installer.installEntries(zipFile, "Installing update: " + updateFile.getName(), ACTION_ENTRY);
			} finally {
				zipFile.close();
			}
			// A cancelled install leaves proceed false; the class path is then left alone and no
			// warning follows.
			if (!installer.proceed) {
				splashScreen.setValue(3);
				splashScreen.setText("Update cancelled - the class path is not changed");
				return true;
			}
			splashScreen.setValue(2);
			splashScreen.setText("Update files installed, updating class path...");

			// A null addition leaves the lax file untouched; a failed change becomes an
			// IOException so run shows its warning.
			if (classpathAdd != null
					&& !new parseLax().processAction(parseLax.ADD, "lax.class.path", classpathAdd)) {
				throw new IOException("Problem adding " + classpathAdd + " to the lax class path");
			}
			splashScreen.setValue(3);
			splashScreen.setText("Update installed");
			Handler.instance().popMessage(
					new String[] { "The update was installed",
							"Please restart TFCompanion to use it" },
					"Update installed", "info");
			if (exitWhenDone) {
				// Reached only after the modal message above is closed.
				System.exit(0);
			}
		} catch (IOException ioe) {
			logger.error("Problem installing update", ioe);
			result = false;
		} catch (TFCompException te) {
			logger.error(te.getId()+":"+te.getInfo()+":"+te.getMsg(), te);
			result = false;
		}
		return result;
	}

	/**
	 * Save the update file that the user selects, or downloads from UpdateURL, as update.zip
	 * @return false if the user cancels
	 */
	private boolean fetchUpdate (File updateFile) throws IOException {
		// Index 1 is the position of the Download from the Web option, so download mode skips the
		// dialog and goes straight to the Web.
		int choice = 1; // download
		if (!download) {
			choice = Handler.instance().popOptionDialog(new String[] {
					"Update file is not found:", updateFile.getPath(),
					"Please select the update file or download update from the Web" },
					"Update not found", "info",
					new String[] { "Select file", "Download from the Web", "Cancel" }, "Select file");
		}
		InputStream in;
		// Dialog result: 0 is Select file, 1 is Download, 2 is Cancel, and -1 (dialog closed) also
		// falls to the final else.
		if (choice == 0) {
			JFileChooser chooser = new JFileChooser(workingDir);
			chooser.setFileFilter(new FileNameExtensionFilter("Update file (*.zip)", "zip"));
			if (chooser.showOpenDialog(UtilsLeo.getFrame()) != JFileChooser.APPROVE_OPTION) {
				return false;
			}
			in = new FileInputStream(chooser.getSelectedFile());
		} else if (choice == 1) {
			String url = Handler.instance().getApplicationConfig().getProperty("UpdateURL");
			if (StringUtils.isBlank(url)) {
				throw new IOException("UpdateURL is not set in init/application.properties");
			}
			in = new URL(url).openStream();
		} else {
			return false;
		}
		try {
			// REPLACE_EXISTING lets the fetched file overwrite an update.zip already there, as
			// happens in download mode.
			Files.copy(in, updateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		return true;
	}
}
