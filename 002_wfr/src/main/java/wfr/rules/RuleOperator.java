package wfr.rules;

/**
 * Holds the operator text; toString returns it unchanged.
 */
public class RuleOperator
{
	private String operator;

	public RuleOperator(String operator)
	{
		this.operator = operator;
	}

	public boolean isFunction()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return operator;
	}
}
