/*
 * Builds an undecorated window for the updater: a splash image, a row of Check update, Backup,
 * Rollback and Exit buttons, a progress text line and a thin progress bar. Callers register one
 * listener for the first three buttons and tell them apart by the action commands UPDATE, BACKUP
 * and RESTORE. Exit has its own handler, which ends the process. setValue and setText hand their
 * updates to the Swing event thread, so a worker thread can report progress while the window is
 * shown. The window recenters on the screen each time it is made visible.
 */
package update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;

/**
 * Build Splash Screen for the updater
 * 
 */

public class UpdaterSplashScreen extends Window {

    /**
     * Text line below the buttons, written through setText.
     */
    JLabel lbl_progress;
    JProgressBar m_progressBar;

    /**
     * These buttons are assigned in ButtonPanel.buildButtons, so they are set only once
     * buildLayout has created the panel.
     */
    JButton btn_backup;
    JButton btn_restore;
    JButton btn_update;
    JButton btn_exit;

    /**
     * Action commands put on the matching buttons, so a shared listener can compare them with
     * ActionEvent.getActionCommand.
     */
    public static final String BACKUP = "backup";
    public static final String RESTORE = "restore";
    public static final String UPDATE = "update";

    public UpdaterSplashScreen(Frame parent) {
	super(parent);
	setBackground(Color.lightGray);
	// The layout is built before pack so the window is sized to fit its content.
	buildLayout();
	pack();
    }

    private void centerOnScreen() {
	Dimension dd = getToolkit().getScreenSize();
	Dimension ds = getSize();
	// Puts the window's middle on the screen's middle; a 600x400 window on a 1920x1080 screen
	// lands at (660, 340).
	setLocation((dd.width / 2) - (ds.width / 2), (dd.height / 2)
		- (ds.height / 2));
    }

    /**
     * Centering happens only when showing, because pack has already fixed the size by then; hiding
     * skips it.
     */
    public void setVisible(boolean state) {
	if (state)
	    centerOnScreen();
	super.setVisible(state);
    }

    // Layout Panel
    private void buildLayout() {
	JPanel pan = new JPanel();
	GridBagLayout grid = new GridBagLayout();
	pan.setLayout(grid);
	// Row 0 holds the splash image, anchored north and filling its cell with weight 1 in both
	// directions.
	GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
		GridBagConstraints.NORTH, GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 0);
	ImageIcon splash = Handler.instance().getImage("Installer_splash.jpg");
	JLabel splLabel = new JLabel(splash);
	grid.setConstraints(splLabel, gc);
	pan.add(splLabel);

	// Buttons
	gc.gridy = 1;
	ButtonPanel buttPanel = new ButtonPanel();
	gc.anchor = GridBagConstraints.CENTER;
	gc.fill = GridBagConstraints.HORIZONTAL;
	grid.setConstraints(buttPanel, gc);
	pan.add(buttPanel);

	// Progress label
	lbl_progress = new JLabel();
	// The image width is reused for the label and the bar, so both line up with the splash.
	int pWidth = splash.getImage().getWidth(null);
	lbl_progress.setPreferredSize(new Dimension(pWidth, 20));
	lbl_progress.setMinimumSize(new Dimension(pWidth, 20));
	lbl_progress.setForeground(Color.BLACK);
	gc.gridy = 2;
	gc.anchor = GridBagConstraints.CENTER;
	gc.fill = GridBagConstraints.HORIZONTAL;
	grid.setConstraints(lbl_progress, gc);
	pan.add(lbl_progress);
	// add progress bar
	m_progressBar = new JProgressBar();
	// The bar is only 4 px tall, a thin strip under the text line.
	m_progressBar.setPreferredSize(new Dimension(pWidth, 4));
	m_progressBar.setBackground(Color.WHITE);
	m_progressBar.setForeground(new Color(0xff7200));
	m_progressBar.setValue(0);
	gc.gridy = 3;
	gc.weighty = 1;
	grid.setConstraints(m_progressBar, gc);
	pan.add(m_progressBar);

	// Window uses BorderLayout by default, so the whole panel fills the center.
	add(pan, BorderLayout.CENTER);
    }

    /**
     * Exit is left out because it already ends the application; this must be called after
     * construction, since the buttons exist from then on.
     */
    public void addExternalActionListener(ActionListener al) {
	btn_backup.addActionListener(al);
	btn_restore.addActionListener(al);
	btn_update.addActionListener(al);
    }

    /**
     * An inner class, so buildButtons can assign the outer window's button fields directly.
     */
    class ButtonPanel extends JPanel {
	ButtonPanel() {
	    super(true);
	    buildButtons();
	}

	private void buildButtons() {
	    setBorder(Constants.getBorder(2, ""));
	    GridBagLayout gridbag = new GridBagLayout();
	    setLayout(gridbag);
	    GridBagConstraints gbc = new GridBagConstraints();

	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.gridheight = 1;
	    gbc.gridwidth = 1;
	    // The four buttons sit left to right in columns 0 to 3 of one row, each with 5 px insets.
	    gbc.anchor = GridBagConstraints.CENTER;
	    gbc.insets = new Insets(5, 5, 5, 5);
	    String[] tt = { "Check for available update and install it" };
	    btn_update = Handler.instance().createButton("Check update",
		    "GetData.gif", 135, 25, tt);
	    btn_update.setActionCommand(UPDATE);
	    gridbag.setConstraints(btn_update, gbc);
	    add(btn_update);

	    tt[0] = "Backup current software installation";
	    gbc.gridx = 1;
	    btn_backup = Handler.instance().createButton("Backup",
		    "SaveProject_.gif", 125, 25, tt);
	    btn_backup.setActionCommand(BACKUP);
	    gridbag.setConstraints(btn_backup, gbc);
	    add(btn_backup);

	    tt[0] = "Restore previous software version from the backup";
	    gbc.gridx = 2;
	    btn_restore = Handler.instance().createButton("Rollback update",
		    "undo.gif", 150, 25, tt);
	    btn_restore.setActionCommand(RESTORE);
	    gridbag.setConstraints(btn_restore, gbc);
	    add(btn_restore);

	    tt[0] = "Exit application";
	    gbc.gridx = 3;
	    btn_exit = Handler.instance().createButton("Exit", "exit.gif", 125,
		    25, tt);
	    gridbag.setConstraints(btn_exit, gbc);
	    add(btn_exit);
	    // Hides and disposes the window, then ends the JVM with status 0.
	    btn_exit.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    setVisible(false);
		    UpdaterSplashScreen.this.dispose();
		    System.exit(0);
		}
	    });
	}
    }

    /**
     * Unlike setValue and setText, this changes the bar directly on the calling thread.
     */
    public void setMaximum(int nm) {
	m_progressBar.setMaximum(nm);
    }

    /**
     * Queued on the event dispatch thread; nv is final so the anonymous Runnable can capture it.
     */
    public void setValue(final int nv) {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		m_progressBar.setValue(nv);
	    }
	});
    }

    public void setText(final String text) {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		lbl_progress.setText(text);
	    }
	});
    }

    // TEST
    public static void main(String argv[]) {
	// The look and feel is set before the window is built, so its components pick it up.
	Handler.instance().setLookFeel();

	final UpdaterSplashScreen ss = new UpdaterSplashScreen(new Frame());
	ss.setVisible(true);
    }

}
