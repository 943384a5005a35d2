/*
 * Models one list document as a typed key/value map holding a numeric id, a display name and
 * sixteen member slots keyed "member_0" to "member_15". The static factory picks the lowest id
 * from 0 to 31 that no stored list of this type already uses. It then calls init, which marks
 * every member slot empty with "-1" and derives the name from the id.
 */
package gen.configurations.documents;

import gen.RBundle;
import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;

import java.io.Serial;
import java.util.Set;

public class RxList extends DocumentHashMap {
	public static final String TYPE_RX_LIST = "rx_list";
	/// Maximum number of possible rx_lists
	public static final int MAX_NOF_RX_LISTS = 32;

	public static final String LIST_ID = "list_id";
	public static final String LIST_NAME = "list_name";

	public static final int MAX_NOF_MEMBERS = 16;

	public static final String MEMBER_KEY = "member_";

	@Serial
	private static final long serialVersionUID = 562242351L;

	/**
	 * Out-of-range ids give an empty key instead of throwing, so callers must check for "" before
	 * using the result.
	 */
	public static String memberKey(int id) {
		if ((id < MAX_NOF_MEMBERS) && (id >= 0))
			return MEMBER_KEY + id;
		return "";
	}

	public static RxList newConfigurationSection(DocumentsStorage storage) {
		Set<Document> sections = storage.getDocuments(TYPE_RX_LIST);
		int id = 0;
		// The lowest free id wins: if lists 0 and 1 exist, id 2 is returned, and with all 32 taken
		// the method returns null.
		for (id = 0; id < MAX_NOF_RX_LISTS; id++) {
			boolean next = false;
			String id_str = Integer.toString(id);
			for (Document sec : sections) {
				String id_str2 = sec.getValue(LIST_ID);
				if (id_str2.equals(id_str)) {
					next = true;
					break;
				}
			}
			if (!next) {
				RxList ret = new RxList();
				ret.setType(TYPE_RX_LIST);
				ret.setValue(LIST_ID, id_str);
				ret.init();
				return ret;
			}
		}
		return null;
	}

	/**
	 * Equal ids hash alike no matter what the member slots hold.
	 */
	@Override
	public int hashCode() {
		String id = get(LIST_ID);
		if (null != id) {
			final int prime = 31;
			int result = 1;
			result = prime * result + id.hashCode();
			return result;
		}
		return super.hashCode();
	}

	public void init() {
		String id = getValue(LIST_ID);
		if (null == id) return;

		for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
			String key = memberKey(i);
			setValue(key, "-1");
		}
		// The id must parse as an integer; id "0" gets the localized label followed by " 1".
		setValue(LIST_NAME, RBundle.get().getString("key.list") + " " + (Integer.parseInt(id) + 1));
	}}
