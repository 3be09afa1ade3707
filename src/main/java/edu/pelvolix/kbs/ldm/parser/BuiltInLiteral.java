package edu.pelvolix.kbs.ldm.parser;

/**
 * A comparison <code>left op right</code>: terms 0, 1 and 2 are the left side, the operator and the right side.
 */
public class BuiltInLiteral extends Literal
{
	BuiltInLiteral(ITerm left, ITerm operator, ITerm right)
	{
		super(operator.toString(), new ITerm[] {left, operator, right}, null);
	}
}
