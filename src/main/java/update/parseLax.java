/*
 * Loads a text file named from the application's "Name" property plus ".lax" from the working
 * directory, keeps its lines in memory and writes a ".bak" copy before any change. processAction
 * appends a value to each line that contains a given property text and does not yet contain that
 * value. It then rewrites the whole file from the in-memory lines. If the file is missing or
 * cannot be read, the constructor throws.
 */
package update;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

import tfcomp.utils.Handler;

/**
 *  parse Lax file and apply actions to its lines.
 * 
 */
public class parseLax {

    String laxFileName = Handler.instance().getApplicationConfig().getProperty(
	    "Name") + ".lax";

    /**
     * Filled by loadLines and changed in place by processAction, so repeated calls build on
     * earlier edits.
     */
    ArrayList<String> lines = null;

    /**
     * Read once when the class loads; both the source file and its backup are resolved against it.
     */
    private static String workingDir = System.getProperty("user.dir");

    private static String lineSeparator = System.getProperty("line.separator");

    /**
     * Action code handled by applyAction: the value is appended to the line.
     */
    public static int ADD = 1;

    public parseLax() throws IOException {
	if (!loadLines())
	    throw new IOException("Problem reading Lax file");
    }

    public boolean processAction(int action, String property, String value) {
	boolean ok = true;
	FileWriter out = null;
	try {
	    StringBuffer sb = new StringBuffer();
	    int numLines = lines.size();

	    for (int lineNo = 0; lineNo < numLines; lineNo++) {
		String line = lines.get(lineNo);

		// find where action has to be applied
		if ((line.indexOf(property) != -1) && (line.indexOf(value) == -1)) {
		    line = applyAction(action, line, value);
		    lines.set(lineNo, line);
		}
		// Every line, changed or not, is written back with the platform line separator.
		sb.append(line).append(lineSeparator);
	    }

	    // write out new file
	    out = new FileWriter(new File(workingDir + File.separator
		    + laxFileName));
	    out.write(sb.toString(), 0, sb.length());
	    out.flush();
	} catch (Exception exception) {
	    ok = false;
	} finally {
	    try {
		if (out != null)
		    out.close();
	    } catch (Exception exception) {
		ok = false;
	    }
	}
	return ok;
    }

    private String applyAction(int action, String line, String value) {
	String ret = null;
	if (action == ADD)
	    ret = line + value;

	return ret;
    }

    private boolean loadLines() {
	boolean ok = true;
	String laxFileFullName = workingDir + File.separator + laxFileName;
	File lFile = new File(laxFileFullName);
	LineNumberReader reader = null;
	// When the file is missing, a popup is shown and lines stays null, which makes the constructor
	// throw.
	if (!lFile.exists()) {
	    String msg[] = {
		    "Problem locating file " + laxFileName,
		    "This file should be located in the current directory:",
		    workingDir, "TFUpdate may have been installed in the wrong location" };
	    Handler.instance().popMessage(msg, "Location problem", "error");
	    return false;
	}
	lines = new ArrayList<String>();
	StringBuffer sb = new StringBuffer();

	try {
	    // copy content and prepare
	    reader = new LineNumberReader(new FileReader(lFile));
	    String line = null;
	    while ((line = reader.readLine()) != null) {
		lines.add(line);
		sb.append(line).append(lineSeparator);
	    }
	    // backup lax file
	    FileWriter back = new FileWriter(new File(laxFileFullName + ".bak"));
	    back.write(sb.toString(), 0, sb.length());
	    back.flush();
	    back.close();
	} catch (Exception e) {
	    ok = false;
	} finally {
	    try {
		if (reader != null)
		    reader.close();
	    } catch (Exception exception) {
		ok = false;
	    }
	}
	return ok;
    }
}
