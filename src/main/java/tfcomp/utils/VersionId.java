package tfcomp.utils;

import java.io.Serializable;

/**
 * Build of the installed software, serialized in init/VersionId
 */
public class VersionId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String buildString;

	public VersionId (String buildString) {
		this.buildString = buildString;
	}

	public String getBuildString () {
		return buildString;
	}
}
