/*
 * Checked exception for a failed nomenclature load, with four constructors matching Exception's
 * own.
 */
package dortetor.exception;

public class NomenclatureLoadException extends java.lang.Exception {

	public NomenclatureLoadException() {
		
	}

	public NomenclatureLoadException(String message, Throwable cause) {
		super(message, cause);
		
	}

	public NomenclatureLoadException(String message) {
		super(message);
		
	}

	public NomenclatureLoadException(Throwable cause) {
		super(cause);
		
	}

}
