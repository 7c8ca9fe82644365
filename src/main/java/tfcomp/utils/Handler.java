package tfcomp.utils;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * Shared user interface helpers: look and feel, dialogs, images, buttons
 * and the application configuration of the installation
 */
public class Handler {

	private static final Category logger = Category
			.getInstance("tfcomp.utils.Handler.class");

	private static Handler instance;

	private Handler () {
	}

	public static synchronized Handler instance () {
		if (instance == null) {
			instance = new Handler();
		}
		return instance;
	}

	/**
	 * Use the look and feel of the system
	 */
	public void setLookFeel () {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			logger.warn("Problem setting the system look and feel", e);
		}
	}

	/**
	 * Modal message; type is "info", "warning" or "error"
	 */
	public void popMessage (String[] lines, String title, String type) {
		JOptionPane.showMessageDialog(UtilsLeo.getFrame(), lines, title, messageType(type));
	}

	/**
	 * Returns the index of the option chosen
	 */
	public int popOptionDialog (String[] lines, String title, String type, String[] options, String initial) {
		return JOptionPane.showOptionDialog(UtilsLeo.getFrame(), lines, title, JOptionPane.DEFAULT_OPTION,
				messageType(type), null, options, initial);
	}

	/**
	 * Returns the text typed, or null
	 */
	public String popInputDialog (String[] lines, String title, String type) {
		return JOptionPane.showInputDialog(UtilsLeo.getFrame(), lines, title, messageType(type));
	}

	/**
	 * Returns the value chosen, or null
	 */
	public String popInputSelectDialog (String[] lines, String title, String[] values, String initial) {
		return (String) JOptionPane.showInputDialog(UtilsLeo.getFrame(), lines, title,
				JOptionPane.QUESTION_MESSAGE, null, values, initial);
	}

	private int messageType (String type) {
		if ("error".equals(type)) return JOptionPane.ERROR_MESSAGE;
		if ("warning".equals(type)) return JOptionPane.WARNING_MESSAGE;
		return JOptionPane.INFORMATION_MESSAGE;
	}

	/**
	 * Image from the images folder of the jar
	 */
	public ImageIcon getImage (String name) {
		return new ImageIcon(Handler.class.getResource("/images/" + name));
	}

	public JButton createButton (String text, String iconName, int width, int height, String[] tooltip) {
		JButton button = new JButton(text, getImage(iconName));
		Dimension size = new Dimension(width, height);
		button.setPreferredSize(size);
		button.setMinimumSize(size);
		button.setMargin(new Insets(2, 2, 2, 2)); // room for the text beside the icon
		button.setToolTipText(StringUtils.join(tooltip, ' '));
		return button;
	}

	/**
	 * The application's properties, read from init/application.properties in
	 * the installation, which is the working directory
	 */
	public Properties getApplicationConfig () {
		Properties config = new Properties();
		File file = new File(System.getProperty("user.dir") + File.separator + "init",
				"application.properties");
		try {
			InputStream in = new FileInputStream(file);
			try {
				config.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.error("Problem reading application configuration " + file, e);
		}
		return config;
	}
}
