/*
 * Runs the update button end to end: a cancelled and two completed installs of a local update.zip,
 * a download from a local HTTP server, and an archive without updater action.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UpdateRunnerTest extends InstallationFixture {

	/**
	 * Action with two jars to add to the class path.
	 */
	static final String ACTION = "<updater><action><classpath><add>a.jar</add><add>b.jar</add></classpath></action></updater>";
	/**
	 * Expected lax line after the update: the existing entry followed by both jars under library/,
	 * joined by semicolons.
	 */
	static final String CLASSPATH = "lax.class.path=lax.jar;library/a.jar;library/b.jar";

	/**
	 * Check update installs nothing when cancelled, then installs update.zip, a new folder
	 * included, and adds both its libraries to the lax class path, once
	 */
	@Test
	public void update() throws Exception {
		// plugins/ is a folder entry, so a folder the installation lacks has to be created.
		Files.write(file("update.zip").toPath(), zip("updater_action.xml", ACTION, "library/a.jar", "A",
				"plugins/", "", "plugins/p.txt", "P"));
		press(splashScreen.btn_update);
		answer("Update", "Start Update");
		// Cancelling the install must leave both the files and the class path as they were.
		answer("Progress Dialog", "Cancel");
		awaitRunner("UpdateRunner Thread");
		assertFalse(file("library/a.jar").exists());
		assertEquals("lax.class.path=lax.jar", read("TFCompanion.lax").trim());

		checkUpdate();
		assertEquals("A", read("library/a.jar"));
		assertEquals("P", read("plugins/p.txt"));
		// The action entry is read but not copied into the installation.
		assertFalse(file("updater_action.xml").exists());
		assertEquals(CLASSPATH, read("TFCompanion.lax").trim());

		// A second run over the same update must not add the jars again.
		checkUpdate();
		assertEquals(CLASSPATH, read("TFCompanion.lax").trim());
	}

	/** Without update.zip, the update is downloaded from UpdateURL */
	@Test
	public void download() throws Exception {
		byte[] update = zip("updater_action.xml", ACTION, "library/a.jar", "A");
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/update.zip", exchange -> {
			exchange.sendResponseHeaders(200, update.length);
			exchange.getResponseBody().write(update);
			exchange.close();
		});
		server.start();
		try {
			// UpdateURL points at the server; the fixture cleared the installation, so no
			// update.zip exists and the not-found dialog appears.
			write("init/application.properties", "Name=TFCompanion\nUpdateURL=http://"
					+ server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/update.zip\n");
			press(splashScreen.btn_update);
			answer("Update", "Start Update");
			answer("Update not found", "Download from the Web");
			answer("Update installed", "OK");
		} finally {
			server.stop(0);
		}
		assertEquals("A", read("library/a.jar"));
	}

	/** An update.zip without updater_action.xml installs nothing and tells the user */
	@Test
	public void updateWithoutAction() throws Exception {
		// An archive with no updater_action.xml entry.
		Files.write(file("update.zip").toPath(), zip("library/a.jar", "A"));
		press(splashScreen.btn_update);
		answer("Update", "Start Update");
		answer("Proble with the update file", "OK");
		answer("Update problem", "OK");
		assertFalse(file("library/a.jar").exists());
		assertEquals("lax.class.path=lax.jar", read("TFCompanion.lax").trim());
	}

	private void checkUpdate() throws Exception {
		press(splashScreen.btn_update);
		answer("Update", "Start Update");
		answer("Update installed", "OK");
	}
}
