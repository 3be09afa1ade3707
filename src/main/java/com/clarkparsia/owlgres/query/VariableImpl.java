package com.clarkparsia.owlgres.query;

/**
 * A SPARQL or datalog query variable. Here a variable is associated with an identifier,
 * an optional name and an optional query position (subject, predicate, object).
 */
public class VariableImpl implements Variable
{

	/** whether the variable is distinguished */
	private boolean distinguished;
	/** unique identifier */
	private Object id;
	/** name - optional: used for SPARQL query parsing */
	private String name;
	/** position - optional: used for SPARQL query parsing */
	private String pos;

	/**
	 * Create a new variable
	 * 
	 * @param id
	 * @param distinguished whether the variable is distinguished
	 * 
	 * @throws NullPointerException if the id is null
	 */
	public VariableImpl(Object id, boolean distinguished)
	{
		if (id == null)
			throw new NullPointerException();

		this.id = id;
		this.distinguished = distinguished;
	}

	@Override
	public void accept(QueryIndividualVisitor v)
	{
		v.visit(this);
	}
	
	@Override
	public void accept(QueryLiteralVisitor v)
	{
		v.visit(this);
	}

	@Override
	public void accept(QueryAnnotationVisitor v)
	{
		v.visit(this);
	}
	
	/**
	 * The copy takes id.toString() as its id and keeps the distinguished flag; name and position
	 * start unset on the copy.
	 */
	public VariableImpl copy() {
		return new VariableImpl( new String(id.toString()), distinguished);
	}

	@Override
	public boolean equals(Object obj)
	{
		if( obj instanceof VariableImpl) {
			VariableImpl other = (VariableImpl) obj;
			// Name and position play no part in equality; only the id and the distinguished flag
			// must match.
			if( id.equals(other.getId()) && distinguished == other.isDistinguished())
				return true;
			else
				return false;
		}
		return false;
	}

	@Override
	public Object getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getPos()
	{
		return pos;
	}

	@Override
	public void setName(String n)
	{
		name = n;
	}

	@Override
	public void setPos(String p)
	{
		pos = p;
	}

	public int hashCode()
	{
		// Hashes only the id, so two variables that differ only in the distinguished flag share a
		// hash but are not equal.
		return id.hashCode();
	}

	@Override
	public boolean isDistinguished()
	{
		return distinguished;
	}

	@Override
	public String toString()
	{
		// A distinguished variable prints as ?x and any other as _?x, taking x as the id's string
		// form.
		return distinguished ? "?" + id.toString() : "_?" + id.toString();
	}
}
