/*
 * Checked exception for a failed nomenclature edit; one constructor builds its message from an
 * ErrorState.
 */
package dortetor.exception;

import dortetor.businessobjects.ErrorState;

public class NomenclatureEditException extends java.lang.Exception
{
	public NomenclatureEditException()
    {

    }
	public NomenclatureEditException(String message)
	{
		super(message);
	}
	
	public NomenclatureEditException(Throwable cause)
	{
		super(cause);
	}
	
	public NomenclatureEditException(String message, Throwable cause)
    {
        super(message, cause);
    }
	
	/**
	 * Puts a fixed prefix before errorState.getErrorMessage(); errorState must not be null, and no
	 * cause is recorded.
	 */
	public NomenclatureEditException(ErrorState errorState)
    {
        super("Грешка при редактиране на номенклатура: " + errorState.getErrorMessage());
    }
    
}
