package tfcomp.utils;

/**
 * Problem with an id, what happened and what the user may do about it
 */
public class TFCompException extends Exception {

	private static final long serialVersionUID = 1L;

	private String id;
	private String info;
	private String msg;

	public TFCompException (String id, String info, String msg) {
		super(id + ": " + info);
		this.id = id;
		this.info = info;
		this.msg = msg;
	}

	public String getId () {
		return id;
	}

	public String getInfo () {
		return info;
	}

	public String getMsg () {
		return msg;
	}
}
