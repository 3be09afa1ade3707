/*
 * Keeps a term's text exactly as written and returns it from toString.
 */
package edu.pelvolix.kbs.ldm.parser;

class Term implements ITerm
{
	private String mText;

	Term(String text)
	{
		mText = text;
	}

	@Override
	public String toString()
	{
		return mText;
	}
}
