/*
 * Declares a result that can print itself in full or as a summary.
 */
package edu.pelvolix.kbs.db;

public interface IQueryResult 
{
	public void printOut(boolean silent);
}
