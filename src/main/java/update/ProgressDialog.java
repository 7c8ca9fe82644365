/*
 * Shows a non-modal progress dialog whose widgets are refreshed by a polling loop in run(), meant
 * to execute on its own thread. Another thread feeds it through setProgress and setStatus, which
 * only store values in shared fields. Every 200 ms, run copies those fields into the progress bar
 * and status label. The loop ends when stop is called or progress reaches the maximum, and then
 * run hides and disposes the dialog. close can dispose the dialog separately, and it does nothing
 * if the dialog is already gone.
 */
package update;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

/**
 * Helper class to display progress dialog.
 *
 */
class ProgressDialog implements Runnable {
    /** Title text. */
    private String title;
    /** Message. */
    private String message;
    /** Progress bar. */
    private JProgressBar progressBar;
    /** Main dialog. */
    private JDialog dialog;
    /** Maximum progress indicator. */
    private int maximum;
    /** State. */
    private boolean running;
    /** Value of progress. */
    private int progress;
    /** Status message. */
    private String status;
    /** Status label. */
    private JLabel statusLabel;
    /** Cancel button. */
    private JButton cancelButton;

    /** Constructor. */
    ProgressDialog(String title, String message, int maximum) {
	this.title = title;
	this.message = message;
	this.running = true;
	this.status = "";
	this.progress = 0;
	// maximum has to be assigned before buildPanel, because buildPanel creates the progress bar
	// with the range 0 to maximum.
	this.maximum = maximum;

	buildPanel();
    }

    /** Set progression indicator. */
    public void setProgress(int progress) {
	// Only stores the value; the bar picks it up on the next pass of the run loop, up to 200 ms
	// later.
	this.progress = progress;
    }

    /** Set status message. */
    public void setStatus(String status) {
	// Shown on the status label at the next pass of the run loop, not immediately.
	this.status = status;
    }

    /** Stop the thread. */
    public void stop() {
	// The loop finishes its current pass, then run hides and disposes the dialog.
	this.running = false;
    }

    /** Build progressing panel. */
    private void buildPanel() {
	JPanel pan = new JPanel();
	pan.setBorder(Constants.getBorder(2, ""));
	GridBagLayout gb = new GridBagLayout();
	pan.setLayout(gb);
	// Title and message sit centered across three columns in rows 0 and 1 with 5 px insets; later
	// rows reuse this constraints object by changing single fields.
	GridBagConstraints gc = new GridBagConstraints(0, 0, 3, 1, 0.0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
	JLabel lbl = new JLabel(title);
	gb.setConstraints(lbl, gc);
	pan.add(lbl);

	gc.gridy = 1;
	lbl = new JLabel(message);
	gb.setConstraints(lbl, gc);
	pan.add(lbl);

	gc.gridy = 2;
	gc.weightx = 1;
	statusLabel = new JLabel("");
	// A fixed 350x25 size keeps the layout stable when status text changes, since pack runs while
	// the label is still empty.
	statusLabel.setPreferredSize(new Dimension(350, 25));
	statusLabel.setMinimumSize(new Dimension(350, 25));
	gb.setConstraints(statusLabel, gc);
	pan.add(statusLabel);

	gc.gridy = 3;
	// Range 0..maximum with starting value 0; string painting draws the progress text on the bar.
	progressBar = new JProgressBar(0, 0, maximum);
	progressBar.setStringPainted(true);
	gb.setConstraints(progressBar, gc);
	pan.add(progressBar);

	gc.gridy = 4;
	// The button takes one cell in the middle column (gridx 1) of row 4.
	gc.gridwidth = 1;
	gc.gridx = 1;
	gc.weightx = 1;
	String[] tt = { "Stops the " + title };
	cancelButton = Handler.instance().createButton("Cancel", "Cancel_.gif", 120, 20, tt);
	gb.setConstraints(cancelButton, gc);
	pan.add(cancelButton);

	// Non-modal, so setVisible in run returns at once and the polling loop can start.
	dialog = new JDialog(UtilsLeo.getFrame(), false);
	dialog.setTitle("Progress Dialog");
	dialog.getContentPane().add(pan);
	dialog.pack();
	UtilsLeo.centerDialog(dialog);
    }

    /** Add external listener to the cancel button. */
    public void addCancelListener(ActionListener l) {
	// The dialog attaches no handler of its own to Cancel; whatever the button does comes from
	// listeners added here, for example one that calls stop.
	cancelButton.addActionListener(l);
    }

    /** Close the dialog. */
    public void close() {
	// If dialog was already closed
	if (dialog == null || (!dialog.isDisplayable())) {
	    // Returns early once dispose has run, so close can safely follow run's own dispose or be
	    // called twice.
	    return;
	}

	dialog.setVisible(false);
	dialog.dispose();
    }

    /** Run the dialog. */
    public void run() {
	dialog.setVisible(true);
	dialog.toFront();

	while (running) {
	    progressBar.setValue(progress);
	    statusLabel.setText(status);
	    statusLabel.validate();

	    // Ends the loop after the bar has been drawn full; with maximum 10, the pass that sees
	    // progress 10 is the last.
	    if (progress >= maximum)
		running = false;
	    try {
		// Polls five times a second; an interrupt is swallowed and the loop carries on.
		Thread.sleep(200);
	    } catch (Exception exception) {
	    }
	}

	dialog.setVisible(false);
	dialog.dispose();
    }

}
