/*
 * Manages roam lists, each with an id from 0 to 63, a name and 64 member slots stored as
 * "member_0" to "member_63". Each slot holds a channel id string or "-1" when empty. New lists
 * take the lowest free id and start with every slot empty, and checkConsistency later compacts the
 * slots against the stored channels.
 */
package gen.configurations.documents;

import gen.RBundle;
import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;

import java.util.Set;

public class Roamlist extends DocumentHashMap  {
	public static final String TYPE_ROAMLIST = "roamlist";
	public static final int MAX_NOF_ROAMLISTS = 64;
	public static final String ROAMLIST_ID = "roamlist_id";
	public static final String ROAMLIST_NAME = "roamlist_name";
	public static final int MAX_NOF_MEMBERS = 64;
	public static final String MEMBER_KEY = "member_";
	
	private static final long serialVersionUID = 562242357L;
    
	/**
	 * Returns an initialised, unsaved list for the lowest id that no stored roam list uses, or
	 * null once all 64 ids are taken.
	 */
	public static Roamlist newConfigurationSection (DocumentsStorage storage) {
    	Set<Document> sections = storage.getDocuments(TYPE_ROAMLIST);

    	int id = 0;
    	for(id = 0; id < MAX_NOF_ROAMLISTS; id++) {
    		boolean next = false;
    		String id_str = Integer.toString(id);
    		
    		for( Document sec : sections ) {
    			String id_str2  = sec.getValue(ROAMLIST_ID);
    			
    			if( id_str2.equals(id_str) ) {
    				next = true;
    				
    				break;
    			}
    		}
    		
    		if( !next ) {
    	        Roamlist ret = new Roamlist();
    	        ret.setType(Roamlist.TYPE_ROAMLIST);
    	        ret.setValue(ROAMLIST_ID, id_str);
    	        
    	        ret.init();
    	        
    	        return ret;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Out-of-range ids give an empty string instead of a slot key.
     */
    public static String memberKey(int id) {
    	if( id >= MAX_NOF_MEMBERS || id < 0 ) {
    		return "";
    	}
    	
    	return MEMBER_KEY + id;
    }
    
	@Override
	public int hashCode() {
			final int prime = 31;
			int result = 1;
			String list_id = get(ROAMLIST_ID);
			
			if( null != list_id ) {
				result = prime * result + list_id.hashCode();
				
				return result;
			} else {
				return super.hashCode();
			}
		}
	
	/**
	 * Out-of-range ids read as null, and setMember ignores them, so no key beyond member_63 is
	 * ever read or written through these accessors.
	 */
	public String getMember(int id) {
		if( id >= MAX_NOF_MEMBERS || id < 0 ) {
			return null;
		}
		
		return getValue(MEMBER_KEY+id);
	}
	
	public void setMember(int id, String v) {
		if( id >= MAX_NOF_MEMBERS || id < 0 ) {
			return;
		}
		
		setValue(MEMBER_KEY+id, v);
	}
	
	// keeps only digital channels, packed to the front; the rest is set to "-1"
	public void checkConsistency(DocumentsStorage storage) {
		String[] members = new String[MAX_NOF_MEMBERS];
		int nof_members = 0;
		
		// Each non-empty slot costs one storage scan through isChannelDigital. For slots "5",
		// "-1", "9" where channel 9 is analog, only "5" is kept.
		for(int i = 0; i < MAX_NOF_MEMBERS; i++) {
			String id_str = getMember(i);
			if( id_str != null && !id_str.contentEquals("-1") && Channel.isChannelDigital(storage, id_str) ) {
				members[nof_members] = id_str;
				nof_members++;
			}
		}
		
		// Clearing every slot first lets the kept members be rewritten from slot 0 with no
		// leftovers. The example ends with "5" in slot 0 and "-1" everywhere else.
		for(int i = 0; i < MAX_NOF_MEMBERS; i++) {
			setMember(i, "-1");
		}
		
		for(int i = 0; i < nof_members; i++) {
			setMember(i, members[i]);
		}
	}
	
	public void init() {
		String id = getValue(Roamlist.ROAMLIST_ID);
		
		if( null == id ) { return; }
		
		for(int i = 0; i < MAX_NOF_MEMBERS; i++) {
			setMember(i, "-1");
		}
		
		// The name is the resource bundle text plus a one-based number, so id 0 gets the suffix 1.
		setValue(ROAMLIST_NAME, RBundle.get().getString("key.roamlist")+" " + (Integer.parseInt(id)+1) );
	}
}
