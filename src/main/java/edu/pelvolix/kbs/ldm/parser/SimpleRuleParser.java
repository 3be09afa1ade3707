package edu.pelvolix.kbs.ldm.parser;

import java.util.ArrayList;

/**
 * Parses one rule such as <code>q_F(x,y) :- speed(x,y)[avg,60], car(x), y &gt; 30.</code>
 * The head is an atom; a body literal is an atom, an aggregate atom <code>pred(x,y)[fn,window]</code>
 * or a built-in <code>term op term</code> with op one of &lt; &lt;= &gt; &gt;= = &lt;&gt;.
 * Terms are names or numbers; the final dot is optional.
 */
public class SimpleRuleParser
{
	private static final String[] Operators = {"<=", "<>", ">=", "<", ">", "="};

	private String mText;
	private int mPos;
	private int mLine;
	private int mColumn;

	/**
	 * The text starts at the given line and column, which count on in the message of the
	 * Exception thrown where the text stops being a rule.
	 */
	public Rule parse(String text, int line, int column) throws Exception
	{
		mText = text;
		mPos = 0;
		mLine = line;
		mColumn = column;

		String headName = readName();
		expect("(");
		ILiteral head = new Literal(headName, readTerms(), null);
		expect(":-");
		ArrayList<ILiteral> body = new ArrayList<ILiteral>();
		do
		{
			body.add(readBodyLiteral());
		}
		while (accept(","));
		accept(".");
		skipSpace();
		if (mPos < mText.length())
			throw error("',' or the end of the rule");
		return new Rule(head, body.toArray(new ILiteral[0]));
	}

	private ILiteral readBodyLiteral() throws Exception
	{
		String first = readTerm();
		if (Character.isDigit(first.charAt(0)) || !accept("("))
		{
			ITerm operator = new Term(readOperator());
			return new BuiltInLiteral(new Term(first), operator, new Term(readTerm()));
		}
		ITerm[] terms = readTerms();
		if (!accept("["))
			return new Literal(first, terms, null);
		String function = readName();
		expect(",");
		String window = readDigits("a window in seconds");
		expect("]");
		return new Literal(first, terms, function+","+window);
	}

	/**
	 * The terms after an opening parenthesis, up to the closing one.
	 */
	private ITerm[] readTerms() throws Exception
	{
		ArrayList<ITerm> terms = new ArrayList<ITerm>();
		do
		{
			terms.add(new Term(readTerm()));
		}
		while (accept(","));
		expect(")");
		return terms.toArray(new ITerm[0]);
	}

	private String readTerm() throws Exception
	{
		skipSpace();
		if (mPos < mText.length() && Character.isDigit(mText.charAt(mPos)))
		{
			String number = readDigits("a number");
			if (mPos+1 < mText.length() && mText.charAt(mPos) == '.' && Character.isDigit(mText.charAt(mPos+1)))
			{
				advance(1);
				number += "."+readDigits("a number");
			}
			return number;
		}
		if (mPos < mText.length() && isNameStart(mText.charAt(mPos)))
			return readName();
		throw error("a name or a number");
	}

	private String readName() throws Exception
	{
		skipSpace();
		int start = mPos;
		if (mPos < mText.length() && isNameStart(mText.charAt(mPos)))
		{
			advance(1);
			while (mPos < mText.length() && (isNameStart(mText.charAt(mPos)) || Character.isDigit(mText.charAt(mPos))))
				advance(1);
		}
		if (mPos == start)
			throw error("a name");
		return mText.substring(start, mPos);
	}

	private String readDigits(String expected) throws Exception
	{
		skipSpace();
		int start = mPos;
		while (mPos < mText.length() && Character.isDigit(mText.charAt(mPos)))
			advance(1);
		if (mPos == start)
			throw error(expected);
		return mText.substring(start, mPos);
	}

	private String readOperator() throws Exception
	{
		for (String op: Operators)
		{
			if (accept(op))
				return op;
		}
		throw error("'(' or a comparison operator");
	}

	private static boolean isNameStart(char c)
	{
		return Character.isLetter(c) || c == '_';
	}

	private boolean accept(String token)
	{
		skipSpace();
		if (!mText.startsWith(token, mPos))
			return false;
		advance(token.length());
		return true;
	}

	private void expect(String token) throws Exception
	{
		if (!accept(token))
			throw error("'"+token+"'");
	}

	private void skipSpace()
	{
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
			advance(1);
	}

	private void advance(int count)
	{
		for (int i=0; i<count; i++)
		{
			if (mText.charAt(mPos) == '\n')
			{
				mLine++;
				mColumn = 0;
			}
			else
				mColumn++;
			mPos++;
		}
	}

	private Exception error(String expected)
	{
		String found = mPos < mText.length() ? "'"+mText.charAt(mPos)+"'" : "the end of the text";
		return new Exception("Not a rule at line "+mLine+", column "+mColumn+": expected "+expected+", found "+found);
	}
}
