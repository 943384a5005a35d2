/*
 * Models one zone document as a typed map with a numeric id, a display name, a privacy bank number
 * and sixteen member slots holding channel ids or "-1". The factory takes the lowest id from 0 to
 * 15 unused by stored zones, sets the privacy bank to 0 and runs init to empty all slots and set
 * the name. checkConsistency later removes members whose channel no longer exists in storage and
 * compacts the remainder toward slot 0.
 */
package gen.configurations.documents;

import gen.RBundle;
import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;

import java.io.Serial;
import java.util.Set;

public class Zone extends DocumentHashMap {
	public static final String TYPE_ZONE = "radio_zone";
	/// Maximum number of possible zones
	public static final int MAX_NOF_ZONES = 16;

	public static final String ZONE_ID = "zone_id";
	public static final String ZONE_NAME = "zone_name";

	public static final String PRIVACY_BANK = "enc_bank";

	public static final int MAX_NOF_MEMBERS = 16;

	public static final String MEMBER_KEY = "member_";

	@Serial
	private static final long serialVersionUID = 562242350L;

	public static Zone newConfigurationSection(DocumentsStorage storage) {
		Set<Document> sections = storage.getDocuments(TYPE_ZONE);
		int id = 0;
		// Only sixteen zone ids exist; when all are used the method returns null.
		for (id = 0; id < MAX_NOF_ZONES; id++) {
			boolean next = false;
			String id_str = Integer.toString(id);
			for (Document sec : sections) {
				String id_str2 = sec.getValue(ZONE_ID);
				if (id_str2.equals(id_str)) {
					next = true;
					break;
				}
			}
			if (!next) {
				Zone ret = new Zone();
				ret.setType(TYPE_ZONE);
				ret.setValue(ZONE_ID, id_str);
				// The privacy bank is set before init, which leaves it untouched, so every new
				// zone starts with bank 0.
				ret.setValue(PRIVACY_BANK, 0);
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
		String list_id = get(ZONE_ID);
		if (null != list_id) {
			final int prime = 31;
			int result = 1;
			result = prime * result + list_id.hashCode();
			return result;
		}
		return super.hashCode();
	}

	/**
	 * Indexes outside 0..15 read as null and are ignored on write.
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
	 * Unlike the scan list check, any existing channel is kept, whatever its kind. Example: [3, 8,
	 * -1, 5] with channel 8 deleted becomes [3, 5, -1, -1, ...].
	 */
	public void checkConsistency(DocumentsStorage storage) {
		String[] members = new String[MAX_NOF_MEMBERS];
		int nof_members = 0;
		for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
			String id_str = getMember(i);
			if (id_str != null) {
				if (!id_str.contentEquals("-1")) {
					if (Channel.isChannelExist(storage, id_str)) {
						members[nof_members] = id_str;
						nof_members++;
					}
				}
			}
		}
		// Clearing all slots before rewriting ensures no leftover ids remain past the kept count.
		for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
			setMember(i, "-1");
		}
		for (int i = 0; i < nof_members; i++) {
			setMember(i, members[i]);
		}
	}

	public void init() {
		String id = getValue(ZONE_ID);
		if (null == id) return;

		for (int i = 0; i < MAX_NOF_MEMBERS; i++) {
			setMember(i, "-1");
		}
		// Id "0" produces the localized zone label followed by " 1".
		setValue(ZONE_NAME, RBundle.get().getString("key.zone") + " " + (Integer.parseInt(id) + 1));
	}
}
