package wfr.com;

public class WFRProfile {

	/**
	 * Clase para centralizar la salida de logs de profiling por stdout.
	 */

	public static void log(Exception action) {
		action.printStackTrace();
	}

	public static void log(String action) {
		System.out.println(action);
	}

	public static void log(Object action) {
		System.out.println(action);
	}

	public static void log(double action) {
		System.out.println(action);
	}

	public static void log(long action) {
		System.out.println(action);
	}

	public static void log(int action) {
		System.out.println(action);
	}

}
