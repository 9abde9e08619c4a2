/*
 * Checked exception for a failed action request, built through the usual Exception constructors.
 */
package dortetor.exception;

public class ActionRequestException extends java.lang.Exception {

	public ActionRequestException()
    {

    }
	

	public ActionRequestException(String message, Throwable cause)
    {
        super(message, cause);
    }
	
	public ActionRequestException(String message)
	{
		super(message);
	}
	
	public ActionRequestException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * Keeps e's message after a fixed prefix but not e itself as the cause; a null message is
	 * appended as the text null.
	 */
	public ActionRequestException(Exception e)
    {
        super("Грешка при заявка за промяна на номенклатура:" + e.getMessage());
    }
}
