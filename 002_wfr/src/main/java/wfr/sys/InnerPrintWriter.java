package wfr.sys;

import java.io.PrintWriter;

/**
 * Writer for output that goes straight into an already open script (e.g. an answer to an Ajax
 * call): writers of script code check for this type and then leave out their script tags.
 */
public class InnerPrintWriter extends PrintWriter {

	public InnerPrintWriter(PrintWriter out) {
		super(out);
	}
}
