package edu.pelvolix.kbs.ldm.parser;

/**
 * A rule <code>head :- body</code>.
 */
public class Rule
{
	private ILiteral mHead;
	private ILiteral[] mBody;

	Rule(ILiteral head, ILiteral[] body)
	{
		mHead = head;
		mBody = body;
	}

	public ILiteral getHeadLiteral()
	{
		return mHead;
	}

	public ILiteral[] getBodyLiterals()
	{
		return mBody;
	}

	public ILiteral getBodyLiteral(int i)
	{
		return mBody[i];
	}

	public int getBodyLength()
	{
		return mBody.length;
	}

	/**
	 * Whether a body literal is an aggregate atom.
	 */
	public boolean hasAggregate()
	{
		for (ILiteral lit: mBody)
		{
			if (lit.IsAggregate())
				return true;
		}
		return false;
	}
}
