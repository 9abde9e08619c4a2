/*
 * Declares an entry point whose main method does nothing when run.
 */
package wfr;

class Test {

	public static void main(String args[]) throws Exception {
	}

}
