package dortetor.businessobjects;

import java.sql.SQLException;

/**
 * Result of a database write. Error code 0 means no error.
 */
public class ErrorState {

	private int ErrorCode = 0;
	private String ErrorMessage = "";

	/**
	 * Keeps the SQL error code, or -1 when the exception carries none, so the code is never 0.
	 */
	public void fillData(Exception e) {
		ErrorCode = (e instanceof SQLException && ((SQLException) e).getErrorCode() != 0) ? ((SQLException) e).getErrorCode() : -1;
		ErrorMessage = e.getMessage();
	}

	public int getErrorCode() {
		return ErrorCode;
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}
}
