package update;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Utility method for building relative path for files to be added to a zip file
 */
public class FilePathUtil {

	private static final Category logger = Category
			.getInstance("update.FilePathUtil.class");
	
	private static final String workingDir = System.getProperty("user.dir");

	private List<String> basePathParts;

	/**
	 * Default constructor loads the path elements of the working directory
	 */
	public FilePathUtil () {
		File baseDir = new File (workingDir);
		basePathParts = getPathElements(baseDir);
	}

	/**
	 * Convenience method to break down a path into a List of each parent.
	 * 
	 * @param path
	 */
	private List<String> getPathElements (File path) {
		// Elements run from the file's own name up to the root, so /opt/app gives ["app", "opt",
		// ""].
		List<String> pathElements = new ArrayList<String>();
		File thisPath = null;
		try {
			thisPath = path.getCanonicalFile();
			while (thisPath != null) {
				pathElements.add(thisPath.getName());
				thisPath = thisPath.getParentFile();
			}
		} catch (IOException e) {
			logger.error("problem getting a path list", e);
		} catch (Exception e) {
			logger.error("problem getting a path list", e);
		}
		return pathElements;
	}

	/**
	 * Returns relative path for the given file
	 * 
	 * @param target
	 */
	public String getRelativePath(final File target) {
		List<String> targetParts = getPathElements(target);
		String stem = "";
		int basePos = basePathParts.size()-1;
		int targetPos = targetParts.size()-1;
		
		// Walks both lists from the root end while the names match. Target /opt/app/lib/a.jar
		// against base /opt/app stops with targetPos at 1.
		for (; basePos >= 0 && targetPos >=0  ; basePos--, targetPos--) {
			String basePart = basePathParts.get(basePos);
			String targetPart = targetParts.get(targetPos);
			if (!basePart.equals(targetPart)) break;
		}
		
		// The unmatched parts are joined in root-to-leaf order with the platform separator, giving
		// "lib/a.jar".
		for (; targetPos>=1; targetPos--) {
			stem = stem + targetParts.get(targetPos)+File.separator;
		}
		stem += targetParts.get(targetPos);
		return stem;
	}
}
