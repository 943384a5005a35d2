/*
 * Models one scan list document as a typed map with a numeric id, a display name and eight member
 * slots, each holding a channel id or "-1" for empty. The factory assigns the lowest id from 0 to
 * 31 not already taken by a stored scan list, then init empties every slot and derives the name.
 * checkConsistency then drops members that are neither analog nor digital channels in the given
 * storage and packs the rest to the front.
 */
package gen.configurations.documents;

import gen.RBundle;
import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;

import java.io.Serial;
import java.util.Set;

public class Scanlist extends DocumentHashMap {
	public static final String TYPE_SCANLIST = "scanlist";
	/// Maximum number of possible scanlists
	public static final int MAX_NOF_SCANLISTS = 32;

	public static final String SCANLIST_ID = "scanlist_id";
	public static final String SCANLIST_NAME = "scanlist_name";

	public static final int MAX_NOF_MEMBERS = 8;

	public static final String MEMBER_KEY = "member_";

	@Serial
	private static final long serialVersionUID = 562281350L;

	public static Scanlist newConfigurationSection(DocumentsStorage storage) {
		Set<Document> sections = storage.getDocuments(TYPE_SCANLIST);
		int id = 0;
		// Returns null once ids 0 through 31 are all used.
		for (id = 0; id < MAX_NOF_SCANLISTS; id++) {
			boolean next = false;
			String id_str = Integer.toString(id);
			for (Document sec : sections) {
				String id_str2 = sec.getValue(SCANLIST_ID);
				if (id_str2.equals(id_str)) {
					next = true;
					break;
				}
			}
			if (!next) {
				Scanlist ret = new Scanlist();
				ret.setType(TYPE_SCANLIST);
				ret.setValue(SCANLIST_ID, id_str);
				ret.init();
				return ret;
			}
		}
		return null;
	}

	public static String memberKey(int id) {
		if ((id < MAX_NOF_MEMBERS) && (id >= 0))
			return MEMBER_KEY + id;
		return "";
	}

	@Override
	public int hashCode() {
		String list_id = get(SCANLIST_ID);
		if (null != list_id) {
			final int prime = 31;
			int result = 1;
			result = prime * result + list_id.hashCode();
			return result;
		}
		return super.hashCode();
	}

	/**
	 * Indexes outside 0..7 read as null, and setMember ignores them, so no key beyond "member_7"
	 * is written through these accessors.
	 */
	public String getMember(int id) {
		if ((id < MAX_NOF_MEMBERS) && (id >= 0)) {
			return getValue(MEMBER_KEY + id);
		}
		return null;
	}

	public void setMember(int id, String v) {
		if ((id < MAX_NOF_MEMBERS) && (id >= 0)) {
			setValue(MEMBER_KEY + id, v);
		}
	}

	/**
	 * Keeps only slots that are set, not "-1" and name an analog or digital channel, in their
	 * original order. Example: [4, -1, 9, 2] with channel 9 gone becomes [4, 2, -1, -1, ...].
	 */
	public void checkConsistency(DocumentsStorage storage) {
		String[] members = new String[MAX_NOF_MEMBERS];
		int nof_members = 0;
		for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
			String id_str = getMember(i);
			if (id_str != null) {
				if (!id_str.contentEquals("-1")) {
					if (Channel.isChannelAnalog(storage, id_str) || Channel.isChannelDigital(storage, id_str)) {
						members[nof_members] = id_str;
						nof_members++;
					}
				}
			}
		}
		// Every slot is reset first so entries past the packed count end up as "-1" rather than
		// keeping stale ids.
		for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
			setMember(i, "-1");
		}
		for (int i = 0; i < nof_members; i++) {
			setMember(i, members[i]);
		}
	}

	public void init() {
		String id = getValue(SCANLIST_ID);
		if (null == id) return;

		for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
			setMember(i, "-1");
		}
		// Id "2" yields the localized scan list label followed by " 3"; a non-numeric id throws
		// NumberFormatException.
		setValue(SCANLIST_NAME, RBundle.get().getString("key.scanlist") + " " + (Integer.parseInt(id) + 1));
	}
}
