/*
 * Reads an XML configuration entry, named by the caller, from update.zip in the working directory
 * and keeps the parsed JDOM document. Each failure along the way shows a popup and makes the
 * constructor throw IOException, so a constructed object always has a document. Parsing does not
 * validate, and every external entity resolves to empty input. getClasspathAddAction then turns
 * the action/classpath/add elements into a classpath string.
 */
package update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import tfcomp.utils.Handler;

/**
 * parse XML updater action configuration from update.zip
 * 
 * 
 */
public class parseUpdaterAction {

    /**
     * Path of the entry inside update.zip.
     */
    private String configEntry;

    private Document document;

    private static final Category LOG = Category
	    .getInstance("update.parseUpdaterAction");

    public parseUpdaterAction(String configEntry) throws IOException {
	this.configEntry = configEntry;
	if (!loadConfig())
	    throw new IOException("Problem reading updater configuration file");
    }

    public String getClasspathAddAction() {
	String ret = null;
	try {
	    // JDOM getChild returns null for a missing element, so a missing action or classpath
	    // element ends in the catch below and the method returns null.
	    Element entry = document.getRootElement().getChild("action").getChild(
		    "classpath");
	    List inputs = entry.getChildren("add");
	    // Returns null, not an empty string, when there are no add elements.
	    if ((inputs == null) || (inputs.isEmpty()))
		return ret;
	    Iterator it = inputs.iterator();
	    Element els = null;
	    while (it.hasNext()) {
		els = (Element) it.next();
		// Each entry, the first included, gets the prefix ";library/"; entries "a.jar" and "b.jar"
		// give ";library/a.jar;library/b.jar", so the result starts with ";".
		ret = (ret == null ? "" : ret) + ";library/" + els.getTextTrim();
	    }
	} catch (Exception e) {
	    LOG.error("Problem parsing calsspath addition", e);
	}

	return ret;
    }

    private boolean loadConfig() {
	boolean ok = true;
	InputStream input = null;
	String workingDir = System.getProperty("user.dir");
	String updateFileName = workingDir + File.separator + "update.zip";
	File updateFile = new File(updateFileName);

	if (!updateFile.exists()) {
	    String msg[] = {
		    "Can NOT find update.zip file",
		    "It is expected in the same directory as application:",
		    updateFileName,
		    "Please check the file location" };
	    Handler.instance().popMessage(msg, "Can NOT find update file", "error");
	    return false;
	}

	ZipFile zFile = null;
	ZipEntry zEntry = null;

	try {
	    zFile = new ZipFile(updateFile);

	    // locate the configuration entry

	    if ((zEntry = zFile.getEntry(configEntry)) == null) {
		String msg[] = {
			"Problem with update.zip file-",
			"Can NOT find installation configuration - "
				+ configEntry,
			"Ypu may have an old version of the update file or it is corrupted",
			"Please contact Example Corp." };
		Handler.instance().popMessage(msg, "Proble with the update file", "error");
		return false;
	    }
	    // The stream is left open here and read by the parser below.
	    input = zFile.getInputStream(zEntry);
	} catch (Exception e) {
	    String msg[] = {
		    "Problem reading installation configuration - " + configEntry
			    + " in update.zip",
		    "",
		    e.getMessage() };
	    Handler.instance().popMessage(msg, "Problem reading installation file", "error");
	    return false;
	}

	try {
	    SAXBuilder builder = new SAXBuilder(false); // false- don't validate
	    // against dtd
	    builder.setEntityResolver(new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
		    return new InputSource(new StringReader(""));
		}
	    });
	    document = builder.build(input);
	    input.close();
	    // The stream is cleared after closing, so the finally block closes it only if parsing
	    // failed.
	    input = null;
	    zFile.close();
	} catch (JDOMException e) {
	    String msg[] = {
		    "Following problem occur reading updater configuration file",
		    e.getMessage(),
		    "Please correct this problem and repeat installation" };
	    Handler.instance().popMessage(msg, "Problem reading installer configuration", "error");
	    ok = false;
	} catch (IOException e) {
	    String msg[] = {
		    "Following problem occur reading updater configuration file",
		    e.getMessage(),
		    "Please correct this problem and repeat installation" };
	    Handler.instance().popMessage(msg, "Problem reading installer configuration", "error");
	    ok = false;
	} catch (Exception e) {
	    String msg[] = {
		    "Following problem occur reading updater configuration file",
		    e.getMessage(),
		    "Please correct this problem and repeat installation" };
	    Handler.instance().popMessage(msg, "Problem reading installer configuration", "error");
	    ok = false;
	} finally {
	    try {
		if (input != null)
		    input.close();
	    } catch (Exception exception1) {
		ok = false;
	    }
	}
	return ok;
    }

}
