package tfcomp.utils;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Shared look of the panels
 */
public class Constants {

	/**
	 * Etched border with a title and an inner margin of the given width
	 */
	public static Border getBorder (int width, String title) {
		return BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title),
				BorderFactory.createEmptyBorder(width, width, width, width));
	}
}
