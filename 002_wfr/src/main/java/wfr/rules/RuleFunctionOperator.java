package wfr.rules;

/**
 * Same as RuleOperator, but reports itself as a function.
 */
public class RuleFunctionOperator extends RuleOperator
{
	public RuleFunctionOperator(String operator)
	{
		super(operator);
	}

	@Override
	public boolean isFunction()
	{
		return true;
	}
}
