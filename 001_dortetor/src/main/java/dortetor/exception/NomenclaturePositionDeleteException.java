/*
 * Checked exception for a failed deletion of a nomenclature position; its four constructors pass
 * their arguments straight to Exception.
 */
package dortetor.exception;

public class NomenclaturePositionDeleteException extends java.lang.Exception {

	public NomenclaturePositionDeleteException() {
		super();
	}

	public NomenclaturePositionDeleteException(String message) {
		super(message);
	}

	public NomenclaturePositionDeleteException(Throwable cause) {
		super(cause);
	}

	public NomenclaturePositionDeleteException(String message, Throwable cause) {
		super(message, cause);
	}

}
