/*
 * Builds contact documents that hold a numeric id, a type and a default name, and hashes them by
 * id and type.
 */
package gen.configurations.documents;

import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;

public class Contact extends DocumentHashMap {
	public static final String TYPE_CONT_SETTS = "cont_setts";
	public static final String CONT_ID = "cont_id";
	public static final String CONT_NAME = "cont_name";
	public static final String CONT_TYPE = "cont_type";
	
	private static final long serialVersionUID = 562242351L;
	
    /**
     * Id 0 yields null and no contact. Any other id gets the name "ID " plus the number, so 42
     * becomes "ID 42".
     */
    public static Document newDocument (DocumentsStorage storage, int id, int type) {
    	String id_str = Integer.toString(id);
    	
    	if( id == 0 ) {
    		return null;
    	}
    	
        Document ret = new Contact();
        ret.setType(Contact.TYPE_CONT_SETTS);
        ret.setValue(CONT_ID, id_str);
        ret.setValue(CONT_NAME, "ID "+id);
        ret.setValue(CONT_TYPE, Integer.toString(type));
        
        return ret;
    }

	/**
	 * Adds the id and type hashes, so one id stored with two different types hashes differently.
	 */
	@Override
	public int hashCode() {
			final int prime = 31;
			int result = 1;
			String cont_id = get(CONT_ID);
			String cont_type = get(CONT_TYPE);
			
			if( null != cont_id ) {
				result = prime * result + cont_id.hashCode() + cont_type.hashCode();
				
				return result;
			} else {
				return super.hashCode();
			}
		}
}
