/*
 * Holds a concept URI, a role URI and a level, and LevelComparator sorts such entries by ascending
 * level.
 */
package edu.pelvolix.kbs.keywords;

import java.util.Comparator;

public class SimpleConceptRoleLevel{
	
	public String ConceptUri;
	public String RoleUri;
	public int Level;
	
	public static class LevelComparator implements Comparator<SimpleConceptRoleLevel>{
		@Override
		public int compare(SimpleConceptRoleLevel o1, SimpleConceptRoleLevel o2) {
			return o1.Level-o2.Level;
		}
		
	}
		
	/**
	 * Takes the role before the concept, which is the reverse of the field order.
	 */
	public SimpleConceptRoleLevel(String roleUri, String conceptUri, int level){
		 ConceptUri = conceptUri;
		 RoleUri = roleUri;
		 Level = level;
	}

}
