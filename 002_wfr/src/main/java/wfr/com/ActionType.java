/*
 * Enumerates action kinds, and each kind's numeric code is its position in the declaration, so
 * getByCode and getCode turn a stored number into a type and back. Lookup by description ignores
 * case, and UNKNOW is the result for anything that doesn't match.
 */
package wfr.com;

/**
 * Enum dos tipo de ação.
 *
 *
 */
public enum ActionType
{
	UNKNOW									  ("UNKNOW"), 
	OPEN_WINDOW								  ("OPEN_WINDOW"),
	EXECUTE_STORED_PROCEDURE			("EXECUTE_STORED_PROCEDURE"),
	ENABLE_COMPONENT						  ("ENABLE_COMPONENT"),
	SHOW_COMPONENT							("SHOW_COMPONENT"),
	FOCUS								        ("FOCUS"),
	CHANGE_COLOR							  ("CHANGE_COLOR"),
	CHANGE_VALUE							  ("CHANGE_VALUE"),
	OPEN_REPORT								  ("OPEN_REPORT"),
	SEND_TO_DATABASE							("SEND_TO_DATABASE"),
	GET_FROM_DATABASE						  ("GET_FROM_DATABASE"),
	OPEN_DIGITAL_CAPTURE            ("OPEN_DIGITAL_CAPTURE"),
	EXECUTE_RULE									("EXECUTE_RULE");

	private String description;

	/**
	 * Retorna o tipo a partir do código.
	 *
	 */
	public static ActionType getByCode(int code)
	{
		// Codes outside 1 to 12 give UNKNOW: 1 gives OPEN_WINDOW, 12 gives EXECUTE_RULE, and 0, -1
		// or 13 give UNKNOW.
		if(code > values().length - 1 || code <= 0) return UNKNOW;
		return values()[code];
	}

	/**
	 * Retorna o tipo a partir da descrição.
	 *
	 */
	public static ActionType getByDescription(String description)
	{
		ActionType type = UNKNOW;
		// An empty description returns UNKNOW without scanning, and a null description throws
		// NullPointerException here.
		if(!description.equals(""))
		{
			for(ActionType candidate : values())
			{
				if(description.equalsIgnoreCase(candidate.getDescription()))
				{
					type = candidate;
					break;
				}
			}
		}

		return type;
	}

	private ActionType(String description)
	{
		this.description = description;
	}

	/**
	 * Retorna a descrição.
	 *
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Retorna o código.
	 *
	 */
	public int getCode()
	{
		// The code is the constant's declaration index, found by linear search, so reordering or
		// inserting constants changes the codes of all constants after that point.
		for(int i = 0; i < values().length; i++)
		{
			if(values()[i] == this) return i;
		}
		return 0;
	}
}
