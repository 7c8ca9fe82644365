/*
 * Entry point of the updater: main sets the look and feel, shows a splash screen, builds a
 * TFUpdater and calls executeUpdate. Building a TFUpdater configures log4j from
 * log/log_config_tfu.properties in the working directory. executeUpdate creates a second splash
 * screen and attaches the only action listener, which routes the BACKUP, RESTORE and UPDATE
 * commands. Each command asks for confirmation and then starts a BackupRestore in the chosen mode,
 * or an UpdateRunner, on a new thread, passing that splash screen for progress so the dialogs'
 * thread is not blocked.
 */
package update;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

public class TFUpdater {

	/**
	 * Set by executeUpdate. The start methods read it, and they run only from the listener
	 * attached after it is set.
	 */
	private UpdaterSplashScreen splashScreen;
	private static final Category logger = Category
			.getInstance("update.TFUpdater.class");
	
	/**
	 * Logging is configured in the constructor, so the static logger writes through the configured
	 * appenders after construction.
	 */
	public TFUpdater () {
		configureLogging();
	}

	/**
	 * Configure Log4j
	 */
	private void configureLogging() {
		// A working directory of /opt/tfc gives /opt/tfc/log/log_config_tfu.properties.
		String fileSeparator = File.separator;
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(System.getProperty("user.dir")).append(fileSeparator)
		.append("log").append(fileSeparator).append("log_config_tfu.properties");

		PropertyConfigurator.configure(strBuf.toString());
	}
	

	/**
	 * Show the splash screen and dispatch its backup, restore and update actions
	 */
	public void executeUpdate () {
		splashScreen = new UpdaterSplashScreen(new Frame());
		splashScreen.setVisible(true);
		
		// Unrecognised commands are ignored.
		splashScreen.addExternalActionListener(new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				String command = e.getActionCommand();
				if(command.equals(UpdaterSplashScreen.BACKUP)) {
					startBackup();
				} else if(command.equals(UpdaterSplashScreen.RESTORE)) {
					startRestore();
				} else if(command.equals(UpdaterSplashScreen.UPDATE)) {
					startUpdate();
				}
			}
		});
	}
	
	/**
	 * Restore update from backup
	 */
	private void startRestore() {
		// Throwable is caught, so a failure here never reaches the listener's caller.
		try {
			// Warn user
			int question = Handler
			.instance()
			.popOptionDialog(
					new String[] {
							"You have selected to restore a version of the software",
							"from a backup. Restore is only available is you had previously used the backup option",
							"You will be asked to select a backup version to restore",
							"Note. Your current software installation will be removed. If you want to save it - use backup option" },
					"Rollback confirmation", "info", new String[] {"Restore", "Cancel"},
					"Cancel");
			// index 1 is "Cancel"
			if (question != 1) {
				// A new instance for each run gives a fresh proceed flag and mode.
				BackupRestore backupStore = new BackupRestore(splashScreen);
				backupStore.setMode(BackupRestore.RESTORE);
				
				// execute backups
				Thread runnerThread = new Thread(backupStore,
				"Restore runner thread");
				// Returns at once. Failures inside the restore are logged and reported by
				// BackupRestore.run, not here.
				runnerThread.start();
			} else {
				return;
			}
		} catch (Throwable e) {
			logger.error("Problem rolling back update", e);
		}
	}

	/**
	 * Backup current installation
	 */
	private void startBackup () {
		try {
			// Warn user
			int question = Handler
			.instance()
			.popOptionDialog(
					new String[] {
							"Your have selected the backup option",
							"The software version and all your data",
							"Will be archived on the local computer" },
					"Backup confirmation", "info", 
					new String[] {"Backup", "Cancel"},
					"Cancel");
			// index 1 is "Cancel"
			if (question != 1) {
				BackupRestore backupStore = new BackupRestore(splashScreen);
				backupStore.setMode(BackupRestore.BACKUP);
				
				// execute backups
				Thread runnerThread = new Thread(backupStore,
				"Backup runner thread");
				runnerThread.start();
			} else {
				return;
			}
		} catch (Throwable e) {
			logger.error("Problem backing up installation", e);
		}
		
	}
	
	/**
	 * Start update process
	 *
	 */
	private void startUpdate () {
		try {
			// Warn user
			int question = Handler
			.instance()
			.popOptionDialog(
					new String[] {
							"Update utility allows to download and install",
							"New updates for TFCompanion family of software",
							"It will automatically check for updates",
							"If update is not found you will be asked to select the update file or",
							"Download update from the Web"},
					"Update", "info", 
					new String[] {"Start Update", "Cancel"},
					"Start Update");
			// index 1 is "Cancel"
			if (question != 1) {
				UpdateRunner updateRunner = new UpdateRunner(false, false);
				updateRunner.setSplashUpdater(splashScreen);
				
				Thread runnerThread = new Thread(updateRunner,
				"UpdateRunner Thread");
				runnerThread.start();
			
			} else {
				return;
			}
		} catch (Throwable e) {
			logger.error("Problem updating application", e);
		}
	}
	
	/**
	 * Main: do update relying on log4j for exception handling
	 * 
	 * @param args
	 */
	public static void main (String [] args) {
		// Sets the look and feel before any window is created, so every window uses it.
		Handler.instance().setLookFeel();
		
		UpdaterSplashScreen splashScreen = new UpdaterSplashScreen(UtilsLeo.getFrame());
		
		splashScreen.setName("TFUpdaterScreen");
		splashScreen.setVisible(true);
		TFUpdater tfUpdater = new TFUpdater();
		try {
			// Returns once the listener is attached. The later work runs in listener callbacks and
			// the worker threads they start.
			tfUpdater.executeUpdate();
		} catch (Throwable e1) {
			logger.error("Problem running updater", e1);
		} 
	}
}
