/*
 * Search contract: parse arguments, set a start time, then evaluate a query.
 */
package edu.pelvolix.kbs.search;

public interface ISemSearch
{
	public abstract String evalQuery(boolean keywords) throws Exception;
	
	public abstract void parse(String[] args);
	
	public abstract void setStartCal(long startCal);
}
