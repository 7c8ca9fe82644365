/*
 * Drives the backup and rollback buttons of the updater against the fixture's installation,
 * recorded as build 7, and checks the backup zip and the restored files.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

import tfcomp.utils.VersionId;

public class BackupRestoreTest extends InstallationFixture {

	/**
	 * The tests expect the backup in the home folder, named after the build string written in
	 * installVersion.
	 */
	static final File backup = new File(home, "TFCompanion/backup/TFC_7.zip");

	@Before
	public void installVersion() throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file("init/VersionId")));
		out.writeObject(new VersionId("7"));
		out.close();
		// A file under Updater, which the backup must leave out.
		write("Updater/TFUpdater.jar", "the updater");
	}

	/** Backup zips the files of the installation's folders but Updater; Cancel keeps an existing backup */
	@Test
	public void backup() throws Exception {
		backUp();
		Set<String> names = new TreeSet<String>();
		ZipFile zip = new ZipFile(backup);
		zip.stream().forEach(entry -> names.add(entry.getName()));
		zip.close();
		assertEquals(new TreeSet<String>(Arrays.asList("init/VersionId", "init/application.properties",
				"library/lib.txt")), names);

		// A fixed time in milliseconds; if the cancelled second backup rewrote the zip, this time
		// would change.
		backup.setLastModified(1000000000000L);
		press(splashScreen.btn_backup);
		answer("Backup confirmation", "Backup");
		answer("Backup exist - warning", "Cancel");
		answer("Backup problem", "OK");
		assertEquals(1000000000000L, backup.lastModified());
	}

	/** Rollback brings a changed file back, stops when cancelled, and refuses an entry outside the installation */
	@Test
	public void rollback() throws Exception {
		backUp();
		write("library/lib.txt", "v2");
		restore(backup.getName());
		answer("Versions match", "Continue");
		// Both threads are joined so the file is read only after the restore has finished.
		awaitRunner("Restore runner thread");
		awaitRunner("Restore_version");
		assertEquals("v1", read("library/lib.txt"));

		write("library/lib.txt", "v2");
		restore(backup.getName());
		answer("Versions match", "Continue");
		// Cancelling the progress must leave the changed file, v2, in place.
		answer("Progress Dialog", "Cancel");
		awaitRunner("Restore runner thread");
		assertEquals("v2", read("library/lib.txt"));

		// An entry named ../x would land beside the installation; the file is deleted first so a
		// leftover cannot make the check pass.
		File outside = new File(installation.getParentFile(), "x");
		outside.delete();
		Files.write(new File(backup.getParentFile(), "TFC_8.zip").toPath(), zip("../x", "outside"));
		restore("TFC_8.zip");
		answer("Restore problem", "OK");
		answer("Progress Dialog", "Cancel");
		assertFalse(outside.exists());
	}

	private void restore(String backupName) throws Exception {
		press(splashScreen.btn_restore);
		answer("Rollback confirmation", "Restore");
		// OK is pressed with the backup's name chosen in the selection list.
		answer("Backup file selection", "OK", backupName);
	}

	private void backUp() throws Exception {
		press(splashScreen.btn_backup);
		answer("Backup confirmation", "Backup");
		awaitRunner("Backup runner thread");
	}
}
