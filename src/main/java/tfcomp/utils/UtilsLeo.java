package tfcomp.utils;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * Window helpers shared by the dialogs
 */
public class UtilsLeo {

	private static Frame frame;

	/**
	 * The one parent Frame of the application's windows and dialogs
	 */
	public static synchronized Frame getFrame () {
		if (frame == null) {
			frame = new Frame("TFUpdater");
		}
		return frame;
	}

	public static void centerDialog (Dialog dialog) {
		dialog.setLocationRelativeTo(null);
	}
}
