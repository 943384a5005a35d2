/*
 * Creates and looks up digital site settings documents whose ids, from 1 to 31, are shared with
 * analog sites. newConfigurationSection takes the lowest id that neither kind of site uses, and
 * init gives it a default name, address and ports. AnalogSite calls isSiteExist to skip the ids
 * held here.
 */
package gen.configurations.documents;

import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;

import java.util.Set;

public class DigitalSite extends DocumentHashMap {
	public static final int MAX_NOF_SITES = 32;
	public static final String TYPE_DIGITAL_SITE_SETTS = "digital_site_setts";
	public static final String SITE_ID = "site_id";
	public static final String SITE_NAME = "site_name";
	public static final String SITE_ADDR = "site_addr";
	public static final String SITE_PORT = "site_port";
	public static final String SITE_LOCAL_PORT = "local_port";
	
	private static final long serialVersionUID = 562202353L;
	
    /**
     * Nothing is written to storage here; until the caller stores the result, repeated calls
     * return the same id. Returns null once all 31 ids are used.
     */
    public static DigitalSite newConfigurationSection (DocumentsStorage storage) {
    	Set<Document> sections = storage.getDocuments(TYPE_DIGITAL_SITE_SETTS);
    	
    	for(int id = 1; id < MAX_NOF_SITES; ++id) {
    		boolean next = false;
    		String id_str = Integer.toString(id);
    		
    		// site ids are shared with analog sites
    		if( AnalogSite.isSiteExist(storage, id_str) ) {
    			continue;
    		}
    		
    		for( Document sec : sections ) {
    			String id_str2  = sec.getValue(SITE_ID);
    			
    			if( id_str2.equals(id_str) ) {
    				next = true;
    				
    				break;
    			}
    		}
    		
    		if( !next ) {
    	        DigitalSite ret = new DigitalSite();
    	        ret.setType(DigitalSite.TYPE_DIGITAL_SITE_SETTS);
    	        ret.setValue(SITE_ID, id_str);
    	        
    	        ret.init();
    	        
    	        return ret;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * The match is exact string equality against each document's site_id value.
     */
    public static boolean isSiteExist(DocumentsStorage storage, String id) {
    	Set<Document> sections = storage.getDocuments(TYPE_DIGITAL_SITE_SETTS);
    	
    	for( Document sec : sections ) {
			String id_str2  = sec.getValue(SITE_ID);
			
			if( id_str2.equals(id) ) {
				return true;
			}
		}
		
        return false;
    }
    
	@Override
	public int hashCode() {
			final int prime = 31;
			int result = 1;
			String site_id = get(SITE_ID);
			
			if( null != site_id ) {
				result = prime * result + site_id.hashCode();
				
				return result;
			} else {
				return super.hashCode();
			}
		}
	
	public void init() {
		String id = getValue(SITE_ID);
		
		if( null == id ) { return; }
		
		// The name shows id plus one, e.g. id "4" gives "SITE 5"; the id must parse as an int.
		setValue(SITE_NAME, "SITE " + (Integer.parseInt(id)+1) );
		setValue(SITE_ADDR, "10.100.100.100");
		setValue(SITE_PORT, "1221");
		setValue(SITE_LOCAL_PORT, "0");
	}
}
