package wfr.rules;

/**
 * Classe que armazena uma Variant inválida.
 */
public class InvalidVariant extends Variant {

	/**
	 * Private so getInstance's shared object is the only one this class creates.
	 */
	private static final InvalidVariant instance = new InvalidVariant();

	/*
	 * Construtores
	 */

	private InvalidVariant() {
		// do nothing
	}

	public static InvalidVariant getInstance() {
		return InvalidVariant.instance;
	}

	

	/*
	 * toString
	 */

	@Override
	public String toString() {
		return "Webrun Native: " + InvalidVariant.class.getSimpleName();
	}

}
