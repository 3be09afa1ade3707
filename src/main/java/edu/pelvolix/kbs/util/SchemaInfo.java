/*
 * Maps keys to table and field descriptions (SchemaInfoItem) parsed from schema_gis.conf. The
 * constructor always seeds a DEFAULT entry with all fields unset, and load() then adds one entry
 * per semicolon-separated config line. getInfoItem resolves a list of keys, first by exact match
 * and then by concept inclusion through KeywordGenerator, and falls back to DEFAULT.
 */
package edu.pelvolix.kbs.util;

import edu.pelvolix.kbs.keywords.KeywordGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SchemaInfo {
	protected static String SchemaFileName = "schema_gis.conf"; 
	
	/**
	 * Keyed by the first column of each config line; a line keyed DEFAULT replaces the seeded
	 * empty item.
	 */
	protected Map<String, SchemaInfoItem> schemaItems;
	protected static String DefaultItem = "DEFAULT";

	
	public SchemaInfo(){
		schemaItems = new HashMap<String, SchemaInfoItem>();
		SchemaInfoItem defaultItem = new SchemaInfoItem();
		schemaItems.put(DefaultItem, defaultItem);
	}

	
    public void load() {
        String[] items = Util.getContent(SchemaFileName);
        for (int i = 0; i < items.length; i++){
            // A line needs at least seven fields (key, table, geometry field, id field, name
            // field, join prefix, integer geometry id), otherwise ArrayIndexOutOfBoundsException
            // or NumberFormatException is thrown. Later columns fill the optional fields in order;
            // a ten-field line sets only source, postcode and city. split drops trailing empty
            // fields, so "…;src;;" counts as eight fields.
            String[] vals = items[i].split("[;]");
            SchemaInfoItem info = new SchemaInfoItem(vals[1].trim(), vals[2].trim(), vals[3].trim(), vals[4].trim(), vals[5].trim(), Integer.parseInt(vals[6].trim()));

            if (vals.length > 7){
                info.fieldSource = vals[7].trim();
            }
            if(vals.length > 8){
            	info.fieldPostcode = vals[8].trim();
            }
            if(vals.length > 9){
            	info.fieldCity = vals[9].trim();
            }
            if(vals.length > 10){
            	info.fieldStreet = vals[10].trim();
            }
            if(vals.length > 11){
            	info.fieldHouseNr = vals[11].trim();
            }
            if(vals.length > 12){
            	info.fieldUrl = vals[12].trim();
            }
            if(vals.length > 13){
            	info.fieldEmail = vals[13].trim();
            }
            if(vals.length > 14){
            	info.fieldPhone = vals[14].trim();
            }
            if(vals.length > 15){
            	info.fieldDesc = vals[15].trim();
            }
            if(vals.length > 16){
            	info.fieldOpen = vals[16].trim();
            }
            if (vals.length > 17){
                info.fieldDateStart = vals[17].trim();
            }
            if (vals.length > 18){
                info.fieldDateEnd = vals[18].trim();
            }
            if (vals.length > 19){
                info.fieldDateIn = vals[19].trim();
            }            

            // The key is stored untrimmed, unlike the values, and a repeated key keeps the later
            // line.
            schemaItems.put(vals[0], info);
        }    	
    }
    
    public SchemaInfoItem getDefaultInfoItem(){
    	SchemaInfoItem retVal = null;
    	
		if(schemaItems.containsKey(DefaultItem)){
			retVal = schemaItems.get(DefaultItem);
		} 
    	
    	return retVal;
    }
    
    
    /**
     * Keys are tried in array order. For each key, an exact hit wins; otherwise the first entry
     * whose key passes checkConceptInclusion(key, schemaKey) is taken. HashMap iteration order is
     * unspecified, so when several schema keys pass, the pick is not fixed, and DEFAULT itself
     * takes part in that test. An empty keys array yields DEFAULT.
     */
    public SchemaInfoItem getInfoItem(String[] keys, KeywordGenerator kGen){
    	SchemaInfoItem retVal = null;
    	
    	for(int i=0; i<keys.length && retVal==null; i++){
    		String key = keys[i];
			if(schemaItems.containsKey(key)){
				retVal = schemaItems.get(key);
			} 
			
			// Skips the inclusion scan once an exact match is found.
			if(retVal!=null){
				break;
			}
			
			Iterator<Map.Entry<String, SchemaInfoItem>> iter = schemaItems.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String, SchemaInfoItem> entry = iter.next();
				String schemaKey = entry.getKey(); 
				if(kGen.checkConceptInclusion(key, schemaKey)){
					retVal = entry.getValue();
					break;
				}
			}
    	}
    	
    	
    	// The result is null only if the map holds no DEFAULT entry.
    	if(retVal==null){
    		retVal = schemaItems.get(DefaultItem);
    	}
    	
    	
    	return retVal;
    }
    
    /**
     * Non-static inner class, so each instance is tied to an enclosing SchemaInfo; load creates
     * them from within that instance.
     */
    public class SchemaInfoItem {
        public String mainTable = null;
        public int geometryID = 0;	//ToDo who is evaluating this ?
        public String fieldGeo = null;
        public String fieldId = null;
        public String fieldName = null;
        public String joinFieldPrefix = null;
        public String fieldSource = null;
    	public String fieldPostcode = null;
    	public String fieldCity = null;
    	public String fieldStreet = null;
    	public String fieldHouseNr = null;
    	public String fieldUrl = null;
    	public String fieldEmail = null;
    	public String fieldPhone = null;
    	public String fieldDesc = null;
    	public String fieldOpen = null;
        public String fieldDateStart = null;
        public String fieldDateEnd = null;
        public String fieldDateIn = null;

        public SchemaInfoItem() {}

        public SchemaInfoItem(String table, String geoField, String idField, String nameField, String prefix, int geoID) {
            mainTable = table;
            geometryID = geoID;
            fieldGeo = geoField;
            fieldId = idField;
            fieldName = nameField;
            joinFieldPrefix = prefix;
        }
    }	
}
