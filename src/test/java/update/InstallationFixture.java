/*
 * Shared base of the updater tests: it starts one updater per test class and keeps its splash
 * screen, resets the installation and home folders before each test, and drives the Swing dialogs
 * from the test thread. press queues a click on the event thread, answer polls for a dialog by
 * title and clicks one of its buttons, and awaitRunner joins the worker thread that click started,
 * so tests call them in that order.
 */
package update;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the updater as TFUpdater joins it, in an installation and a home under
 * target/ (pom.xml points user.dir and user.home there), and answers its dialogs
 */
public abstract class InstallationFixture {

	/**
	 * Both come from system properties, so the tests write and delete only where the build points
	 * them.
	 */
	static final File installation = new File(System.getProperty("user.dir"));
	static final File home = new File(System.getProperty("user.home"));

	static UpdaterSplashScreen splashScreen;

	@BeforeClass
	public static void startUpdater() throws Exception {
		TFUpdater updater = new TFUpdater();
		updater.executeUpdate();
		// The splash screen is a private field of TFUpdater, reached by reflection so the tests
		// can press its buttons.
		Field field = TFUpdater.class.getDeclaredField("splashScreen");
		field.setAccessible(true);
		splashScreen = (UpdaterSplashScreen) field.get(updater);
	}

	@AfterClass
	public static void closeUpdater() {
		splashScreen.dispose();
	}

	@Before
	public void installTFCompanion() throws Exception {
		// A restore thread left by the previous test could still write files, so it is joined
		// before the folders are wiped.
		awaitRunner("Restore_version");
		// Only the contents go; the working directory itself stays.
		for (File child : installation.listFiles()) {
			delete(child);
		}
		delete(home);
		home.mkdirs();
		// Starting state the tests compare with: one lax class path entry and lib.txt at v1.
		write("TFCompanion.lax", "lax.class.path=lax.jar\n");
		write("init/application.properties", "Name=TFCompanion\n");
		write("library/lib.txt", "v1");
	}

	static File file(String path) {
		return new File(installation, path);
	}

	static void write(String path, String text) throws IOException {
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
	}

	/** A zip of the given entry names and texts */
	static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		// Arguments come as name, text pairs; a name ending in / with empty text makes a folder
		// entry.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndTexts[i]));
			out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();
		return bytes.toByteArray();
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain or missing file, so the recursion stops there.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** Press a button of the splash screen, as the user does */
	static void press(AbstractButton button) {
		// Queued rather than run here, so a modal dialog opened by the click blocks the event
		// thread and not the test.
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Wait for the dialog with this title, choose the selection in its list
	 * if one is given, and press the button
	 */
	static void answer(String title, String button, String... selection) throws Exception {
		// Polls every 100 ms for up to 20 seconds before failing.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof Dialog && title.equals(((Dialog) window).getTitle())) {
					SwingUtilities.invokeAndWait(() -> click(components(window), button, selection));
					return;
				}
			}
		}
		fail("No dialog " + title);
	}

	/**
	 * The selection goes into every combo box before the button is pressed, so it is already
	 * chosen when the button closes the dialog.
	 */
	private static void click(List<Component> components, String button, String[] selection) {
		for (Component component : components) {
			if (component instanceof JComboBox && selection.length > 0) {
				((JComboBox<?>) component).setSelectedItem(selection[0]);
			}
		}
		for (Component component : components) {
			if (component instanceof AbstractButton && button.equals(((AbstractButton) component).getText())) {
				((AbstractButton) component).doClick();
				return;
			}
		}
		fail("No button " + button);
	}

	/**
	 * Depth first, so buttons inside nested panels are found too.
	 */
	private static List<Component> components(Container container) {
		List<Component> all = new ArrayList<Component>();
		for (Component component : container.getComponents()) {
			all.add(component);
			if (component instanceof Container) {
				all.addAll(components((Container) component));
			}
		}
		return all;
	}

	/** Wait for the runner thread that the last answer started */
	static void awaitRunner(String name) throws Exception {
		// The empty task flushes the events queued before it, so a thread started by an earlier
		// click is already running; a thread that is not found is not waited for.
		SwingUtilities.invokeAndWait(() -> { });
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (name.equals(thread.getName())) {
				thread.join(20000);
			}
		}
	}
}
