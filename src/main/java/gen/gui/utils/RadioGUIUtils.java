/*
 * Converts radio configuration values between stored index or ID strings and the display strings
 * shown in JavaFX controls. Each option list is a static ObservableList that is built lazily on
 * first request and then reused, so controls bound to it see later edits. setResourceBundle must
 * run before any getter: a getter called while the bundle is null caches an empty or placeholder
 * list, and that list is never rebuilt. Value2Idx methods use indexOf and return "-1" for unknown
 * text, while Idx2Value methods go through idx2Value. The update methods rebuild name and ID lists
 * in place from a DocumentsStorage, keeping each name at the same index as its ID, and
 * removeContactFromAllLists clears a deleted contact's references in channel and receive-list
 * documents.
 */
package gen.gui.utils;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.RxList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Конвертация данных в представление GUI, таблицы и т.п.
 */
public class RadioGUIUtils {
	/**
	 * Shared source of localized labels for every list below. It stays null until
	 * setResourceBundle is called, and every lazy getter checks it (or, in a few methods, reads it
	 * directly).
	 */
	private static ResourceBundle rb = null;

	/**
	 * Maps a numeric index string to the list element at that index. A negative index gives "", an
	 * index at or past the end falls back to element 0, and a non-numeric string gives the literal
	 * text "null", not a null reference. For example, with list [off, 62.5]: "1" gives "62.5", "5"
	 * gives "off", "-1" gives "" and "abc" gives "null". The fallback to element 0 needs a
	 * non-empty list.
	 */
	public static String idx2Value(ObservableList<String> l, String idx) {
		try {
			int idx_int = Integer.parseInt(idx);
			if (0 > idx_int) {
				return "";
			}
			if (l.size() <= idx_int) {
				return l.get(0);
			}
			return l.get(idx_int);
		} catch (NumberFormatException e) {
			return "null";
		}
	}

	/**
	 * Replacing the bundle later does not relabel lists that were already built, because each
	 * getter returns its cached list without reading rb again.
	 */
	public static void setResourceBundle(ResourceBundle rb) {
		RadioGUIUtils.rb = rb;
	}

	/**
	 * Cache for getSubTonesList. It is null until the first call and afterwards always returns the
	 * same list object.
	 */
	private static ObservableList<String> sub_tones_list = null;

	/**
	 * Returns "-1" for text that is not in the list, and "0" for the off label.
	 */
	public static String subTonesValue2Idx(String value) {
		return Integer.toString(getSubTonesList().indexOf(value));
	}

	public static String subTonesIdx2Value(String idx) {
		return idx2Value(getSubTonesList(), idx);
	}

	/**
	 * Builds the tone choice list once. Stored values are positions in this list, so inserting or
	 * reordering entries changes what every saved index means.
	 */
	public static ObservableList<String> getSubTonesList() {
		if (null != sub_tones_list) {
			return sub_tones_list;
		}
		// The list is assigned before the bundle check, so a call made while rb is null leaves an
		// empty list cached for the rest of the run.
		sub_tones_list = FXCollections.observableArrayList();
		if (null == rb) {
			return sub_tones_list;
		}
		// Position 0 is the localized off label, so a stored index of 0 means off. Positions from
		// 1 onward hold the literal strings that follow.
		sub_tones_list.add(rb.getString("off"));
		sub_tones_list.add("62.5");
		sub_tones_list.add("64.7");
		sub_tones_list.add("67.0");
		sub_tones_list.add("69.3");
		sub_tones_list.add("71.9");
		sub_tones_list.add("74.4");
		sub_tones_list.add("77.0");
		sub_tones_list.add("79.7");
		sub_tones_list.add("82.5");
		sub_tones_list.add("85.4");
		sub_tones_list.add("88.5");
		sub_tones_list.add("91.5");
		sub_tones_list.add("94.8");
		sub_tones_list.add("97.4");
		sub_tones_list.add("100.0");
		sub_tones_list.add("103.5");
		sub_tones_list.add("107.2");
		sub_tones_list.add("110.9");
		sub_tones_list.add("114.8");
		sub_tones_list.add("118.8");
		sub_tones_list.add("123.0");
		sub_tones_list.add("127.3");
		sub_tones_list.add("131.8");
		sub_tones_list.add("136.5");
		sub_tones_list.add("141.3");
		sub_tones_list.add("146.2");
		sub_tones_list.add("151.4");
		sub_tones_list.add("156.7");
		sub_tones_list.add("159.8");
		sub_tones_list.add("162.2");
		sub_tones_list.add("165.5");
		sub_tones_list.add("167.9");
		sub_tones_list.add("171.3");
		sub_tones_list.add("173.8");
		sub_tones_list.add("177.3");
		sub_tones_list.add("179.9");
		sub_tones_list.add("183.5");
		sub_tones_list.add("186.2");
		sub_tones_list.add("189.9");
		sub_tones_list.add("192.8");
		sub_tones_list.add("196.6");
		sub_tones_list.add("199.5");
		sub_tones_list.add("203.5");
		sub_tones_list.add("206.5");
		sub_tones_list.add("210.7");
		sub_tones_list.add("218.1");
		sub_tones_list.add("225.7");
		sub_tones_list.add("229.1");
		sub_tones_list.add("233.6");
		sub_tones_list.add("241.8");
		sub_tones_list.add("250.3");
		sub_tones_list.add("254.1");
		sub_tones_list.add("D017N");
		sub_tones_list.add("D023N");
		sub_tones_list.add("D025N");
		sub_tones_list.add("D026N");
		sub_tones_list.add("D031N");
		sub_tones_list.add("D032N");
		sub_tones_list.add("D036N");
		sub_tones_list.add("D043N");
		sub_tones_list.add("D047N");
		sub_tones_list.add("D050N");
		sub_tones_list.add("D051N");
		sub_tones_list.add("D053N");
		sub_tones_list.add("D054N");
		sub_tones_list.add("D065N");
		sub_tones_list.add("D071N");
		sub_tones_list.add("D072N");
		sub_tones_list.add("D073N");
		sub_tones_list.add("D074N");
		sub_tones_list.add("D114N");
		sub_tones_list.add("D115N");
		sub_tones_list.add("D116N");
		sub_tones_list.add("D122N");
		sub_tones_list.add("D125N");
		sub_tones_list.add("D131N");
		sub_tones_list.add("D132N");
		sub_tones_list.add("D134N");
		sub_tones_list.add("D143N");
		sub_tones_list.add("D145N");
		sub_tones_list.add("D152N");
		sub_tones_list.add("D155N");
		sub_tones_list.add("D156N");
		sub_tones_list.add("D162N");
		sub_tones_list.add("D165N");
		sub_tones_list.add("D172N");
		sub_tones_list.add("D174N");
		sub_tones_list.add("D205N");
		sub_tones_list.add("D212N");
		sub_tones_list.add("D223N");
		sub_tones_list.add("D225N");
		sub_tones_list.add("D226N");
		sub_tones_list.add("D243N");
		sub_tones_list.add("D244N");
		sub_tones_list.add("D245N");
		sub_tones_list.add("D246N");
		sub_tones_list.add("D251N");
		sub_tones_list.add("D252N");
		sub_tones_list.add("D255N");
		sub_tones_list.add("D261N");
		sub_tones_list.add("D263N");
		sub_tones_list.add("D265N");
		sub_tones_list.add("D266N");
		sub_tones_list.add("D271N");
		sub_tones_list.add("D274N");
		sub_tones_list.add("D306N");
		sub_tones_list.add("D311N");
		sub_tones_list.add("D315N");
		sub_tones_list.add("D325N");
		sub_tones_list.add("D331N");
		sub_tones_list.add("D332N");
		sub_tones_list.add("D343N");
		sub_tones_list.add("D346N");
		sub_tones_list.add("D351N");
		sub_tones_list.add("D356N");
		sub_tones_list.add("D364N");
		sub_tones_list.add("D365N");
		sub_tones_list.add("D371N");
		sub_tones_list.add("D411N");
		sub_tones_list.add("D412N");
		sub_tones_list.add("D413N");
		sub_tones_list.add("D423N");
		sub_tones_list.add("D431N");
		sub_tones_list.add("D432N");
		sub_tones_list.add("D445N");
		sub_tones_list.add("D446N");
		sub_tones_list.add("D452N");
		sub_tones_list.add("D454N");
		sub_tones_list.add("D455N");
		sub_tones_list.add("D462N");
		sub_tones_list.add("D464N");
		sub_tones_list.add("D465N");
		sub_tones_list.add("D466N");
		sub_tones_list.add("D503N");
		sub_tones_list.add("D506N");
		sub_tones_list.add("D516N");
		sub_tones_list.add("D523N");
		sub_tones_list.add("D526N");
		sub_tones_list.add("D532N");
		sub_tones_list.add("D546N");
		sub_tones_list.add("D565N");
		sub_tones_list.add("D606N");
		sub_tones_list.add("D612N");
		sub_tones_list.add("D624N");
		sub_tones_list.add("D627N");
		sub_tones_list.add("D631N");
		sub_tones_list.add("D632N");
		sub_tones_list.add("D645N");
		sub_tones_list.add("D654N");
		sub_tones_list.add("D662N");
		sub_tones_list.add("D664N");
		sub_tones_list.add("D703N");
		sub_tones_list.add("D712N");
		sub_tones_list.add("D723N");
		sub_tones_list.add("D731N");
		sub_tones_list.add("D732N");
		sub_tones_list.add("D734N");
		sub_tones_list.add("D743N");
		sub_tones_list.add("D754N");
		sub_tones_list.add("D017I");
		sub_tones_list.add("D023I");
		sub_tones_list.add("D025I");
		sub_tones_list.add("D026I");
		sub_tones_list.add("D031I");
		sub_tones_list.add("D032I");
		sub_tones_list.add("D036I");
		sub_tones_list.add("D043I");
		sub_tones_list.add("D047I");
		sub_tones_list.add("D050I");
		sub_tones_list.add("D051I");
		sub_tones_list.add("D053I");
		sub_tones_list.add("D054I");
		sub_tones_list.add("D065I");
		sub_tones_list.add("D071I");
		sub_tones_list.add("D072I");
		sub_tones_list.add("D073I");
		sub_tones_list.add("D074I");
		sub_tones_list.add("D114I");
		sub_tones_list.add("D115I");
		sub_tones_list.add("D116I");
		sub_tones_list.add("D122I");
		sub_tones_list.add("D125I");
		sub_tones_list.add("D131I");
		sub_tones_list.add("D132I");
		sub_tones_list.add("D134I");
		sub_tones_list.add("D143I");
		sub_tones_list.add("D145I");
		sub_tones_list.add("D152I");
		sub_tones_list.add("D155I");
		sub_tones_list.add("D156I");
		sub_tones_list.add("D162I");
		sub_tones_list.add("D165I");
		sub_tones_list.add("D172I");
		sub_tones_list.add("D174I");
		sub_tones_list.add("D205I");
		sub_tones_list.add("D212I");
		sub_tones_list.add("D223I");
		sub_tones_list.add("D225I");
		sub_tones_list.add("D226I");
		sub_tones_list.add("D243I");
		sub_tones_list.add("D244I");
		sub_tones_list.add("D245I");
		sub_tones_list.add("D246I");
		sub_tones_list.add("D251I");
		sub_tones_list.add("D252I");
		sub_tones_list.add("D255I");
		sub_tones_list.add("D261I");
		sub_tones_list.add("D263I");
		sub_tones_list.add("D265I");
		sub_tones_list.add("D266I");
		sub_tones_list.add("D271I");
		sub_tones_list.add("D274I");
		sub_tones_list.add("D306I");
		sub_tones_list.add("D311I");
		sub_tones_list.add("D315I");
		sub_tones_list.add("D325I");
		sub_tones_list.add("D331I");
		sub_tones_list.add("D332I");
		sub_tones_list.add("D343I");
		sub_tones_list.add("D346I");
		sub_tones_list.add("D351I");
		sub_tones_list.add("D356I");
		sub_tones_list.add("D364I");
		sub_tones_list.add("D365I");
		sub_tones_list.add("D371I");
		sub_tones_list.add("D411I");
		sub_tones_list.add("D412I");
		sub_tones_list.add("D413I");
		sub_tones_list.add("D423I");
		sub_tones_list.add("D431I");
		sub_tones_list.add("D432I");
		sub_tones_list.add("D445I");
		sub_tones_list.add("D446I");
		sub_tones_list.add("D452I");
		sub_tones_list.add("D454I");
		sub_tones_list.add("D455I");
		sub_tones_list.add("D462I");
		sub_tones_list.add("D464I");
		sub_tones_list.add("D465I");
		sub_tones_list.add("D466I");
		sub_tones_list.add("D503I");
		sub_tones_list.add("D506I");
		sub_tones_list.add("D516I");
		sub_tones_list.add("D523I");
		sub_tones_list.add("D526I");
		sub_tones_list.add("D532I");
		sub_tones_list.add("D546I");
		sub_tones_list.add("D565I");
		sub_tones_list.add("D606I");
		sub_tones_list.add("D612I");
		sub_tones_list.add("D624I");
		sub_tones_list.add("D627I");
		sub_tones_list.add("D631I");
		sub_tones_list.add("D632I");
		sub_tones_list.add("D645I");
		sub_tones_list.add("D654I");
		sub_tones_list.add("D662I");
		sub_tones_list.add("D664I");
		sub_tones_list.add("D703I");
		sub_tones_list.add("D712I");
		sub_tones_list.add("D723I");
		sub_tones_list.add("D731I");
		sub_tones_list.add("D732I");
		sub_tones_list.add("D734I");
		sub_tones_list.add("D743I");
		sub_tones_list.add("D754I");		
		return sub_tones_list;
	}
	
		
	/**
	 * This list is separate from getSubTonesList and its positions differ. Off is at 0 and the
	 * auto label is at 1, so each numeric entry sits one position later than in the other list. An
	 * index taken from one list therefore cannot be read against the other.
	 */
	private static ObservableList<String> sub_tones_list_dr25 = null;

	public static ObservableList<String> getSubTonesListDR25(){
		if (null != sub_tones_list_dr25) {
			return sub_tones_list_dr25;
		}
		sub_tones_list_dr25 = FXCollections.observableArrayList();
		if (null == rb) {
			return sub_tones_list_dr25;
		}
		sub_tones_list_dr25.add(rb.getString("off"));
		sub_tones_list_dr25.add(rb.getString("auto"));
		sub_tones_list_dr25.add("62.5");
		sub_tones_list_dr25.add("64.7");
		sub_tones_list_dr25.add("67.0");
		sub_tones_list_dr25.add("69.3");
		sub_tones_list_dr25.add("71.9");
		sub_tones_list_dr25.add("74.4");
		sub_tones_list_dr25.add("77.0");
		sub_tones_list_dr25.add("79.7");
		sub_tones_list_dr25.add("82.5");
		sub_tones_list_dr25.add("85.4");
		sub_tones_list_dr25.add("88.5");
		sub_tones_list_dr25.add("91.5");
		sub_tones_list_dr25.add("94.8");
		sub_tones_list_dr25.add("97.4");
		sub_tones_list_dr25.add("100.0");
		sub_tones_list_dr25.add("103.5");
		sub_tones_list_dr25.add("107.2");
		sub_tones_list_dr25.add("110.9");
		sub_tones_list_dr25.add("114.8");
		sub_tones_list_dr25.add("118.8");
		sub_tones_list_dr25.add("123.0");
		sub_tones_list_dr25.add("127.3");
		sub_tones_list_dr25.add("131.8");
		sub_tones_list_dr25.add("136.5");
		sub_tones_list_dr25.add("141.3");
		sub_tones_list_dr25.add("146.2");
		sub_tones_list_dr25.add("151.4");
		sub_tones_list_dr25.add("156.7");
		sub_tones_list_dr25.add("159.8");
		sub_tones_list_dr25.add("162.2");
		sub_tones_list_dr25.add("165.5");
		sub_tones_list_dr25.add("167.9");
		sub_tones_list_dr25.add("171.3");
		sub_tones_list_dr25.add("173.8");
		sub_tones_list_dr25.add("177.3");
		sub_tones_list_dr25.add("179.9");
		sub_tones_list_dr25.add("183.5");
		sub_tones_list_dr25.add("186.2");
		sub_tones_list_dr25.add("189.9");
		sub_tones_list_dr25.add("192.8");
		sub_tones_list_dr25.add("196.6");
		sub_tones_list_dr25.add("199.5");
		sub_tones_list_dr25.add("203.5");
		sub_tones_list_dr25.add("206.5");
		sub_tones_list_dr25.add("210.7");
		sub_tones_list_dr25.add("218.1");
		sub_tones_list_dr25.add("225.7");
		sub_tones_list_dr25.add("229.1");
		sub_tones_list_dr25.add("233.6");
		sub_tones_list_dr25.add("241.8");
		sub_tones_list_dr25.add("250.3");
		sub_tones_list_dr25.add("254.1");
		return sub_tones_list_dr25;
	}
	
	private static ObservableList<String> bands_list = null;

	/**
	 * Unlike the tone lists, this getter only assigns the empty list inside the null branch. It
	 * still caches that empty list for good if the bundle is missing.
	 */
	public static ObservableList<String> getBandsList() {
		if (null != bands_list) {
			return bands_list;
		}
		if (null == rb) {
			bands_list = FXCollections.observableArrayList();
			return bands_list;
		}
		// Stored index 0 maps to the 25 kHz label and 1 to the 12.5 kHz label.
		bands_list = FXCollections
				.observableArrayList(new String[] { rb.getString("key.25_khz"), rb.getString("key.12_5_khz") });
		return bands_list;
	}

	public static String bandsValue2Idx(String value) {
		return Integer.toString(getBandsList().indexOf(value));
	}

	public static String bandsIdx2Value(String idx) {
		return idx2Value(getBandsList(), idx);
	}

	private static ObservableList<String> sql_list = null;

	public static ObservableList<String> getSqlList() {
		if (null != sql_list) {
			return sql_list;
		}
		if (null == rb) {
			sql_list = FXCollections.observableArrayList();
			return sql_list;
		}
		// Index 0 is the normal squelch label and index 1 the tight one.
		sql_list = FXCollections.observableArrayList(new String[] { rb.getString("key.sql_norm"), rb.getString("key.sql_tight") });
		return sql_list;
	}

	public static String sqlValue2Idx(String value) {
		return Integer.toString(getSqlList().indexOf(value));
	}

	public static String sqlIdx2Value(String idx) {
		return idx2Value(getSqlList(), idx);
	}

	private static ObservableList<String> pow_list = null;
	/**
	 * 3 состояния
	 * @return
	 */
	public static ObservableList<String> getPowList() {
		if (null != pow_list) {
			return pow_list;
		}
		if (null == rb) {
			pow_list = FXCollections.observableArrayList();
			return pow_list;
		}
		// Index 0 is low, 1 is middle and 2 is high power, matching the three states noted in the
		// Javadoc above.
		pow_list = FXCollections.observableArrayList(new String[] { rb.getString("key.pow_low"), rb.getString("key.pow_middle") , rb.getString("key.pow_high") });
		return pow_list;
		
	}

	public static String powValue2Idx(String value) {
		return Integer.toString(getPowList().indexOf(value));
	}

	public static String powIdx2Value(String idx) {
		return idx2Value(getPowList(), idx);
	}

	private static ObservableList<String> tot_list = null;

	public static ObservableList<String> getTotList() {
		if (null != tot_list) {
			return tot_list;
		}
		if (null == rb) {
			tot_list = FXCollections.observableArrayList();
			return tot_list;
		}
		// Index 0 is off, and the other positions hold literal numbers. For example, stored "1"
		// shows "90" and stored "4" shows "240".
		tot_list = FXCollections.observableArrayList(new String[] { rb.getString("off"), "90", "120", "180", "240" });
		
		return tot_list;
	}

	public static String totValue2Idx(String value) {
		return Integer.toString(getTotList().indexOf(value));
	}

	public static String totIdx2Value(String idx) {
		return idx2Value(getTotList(), idx);
	}
	
	private static ObservableList<String> mode_list = null;

	public static ObservableList<String> getModeList() {
		if (null != mode_list) {
			return mode_list;
		}
		if (null == rb) {
			mode_list = FXCollections.observableArrayList();
			return mode_list;
		}
		// Index 0 is analog and index 1 is digital.
		mode_list = FXCollections.observableArrayList(new String[] { rb.getString("key.ch_analog"), rb.getString("key.ch_digital") });
		return mode_list;

	}

	public static String modeValue2Idx(String value) {
		return Integer.toString(getModeList().indexOf(value));
	}

	public static String modeIdx2Value(String idx) {
		return idx2Value(getModeList(), idx);
	}

	private static ObservableList<String> a_polit_list = null;

	public static ObservableList<String> getAnalogPolitList() {
		if (null != a_polit_list) {
			return a_polit_list;
		}
		if (null == rb) {
			a_polit_list = FXCollections.observableArrayList();
			return a_polit_list;
		}
		// Index 0 is off, 1 is the carrier option and 2 is the subtone option.
		a_polit_list = FXCollections.observableArrayList(new String[] {rb.getString("off") , rb.getString("key.analog_polit_carier") , rb.getString("key.analog_polit_subtone") });
		return a_polit_list;
	}

	public static String analogPolitValue2Idx(String value) {
		return Integer.toString(getAnalogPolitList().indexOf(value));
	}

	public static String analogPolitIdx2Value(String idx) {
		return idx2Value(getAnalogPolitList(), idx);
	}

	private static ObservableList<String> d_polit_list = null;

	public static ObservableList<String> getDigitalPolitList() {
		if (null != d_polit_list) {
			return d_polit_list;
		}
		if (null == rb) {
			d_polit_list = FXCollections.observableArrayList();
			return d_polit_list;
		}
		// Index 0 is off, 1 is the carrier option and 2 is the cc option.
		d_polit_list = FXCollections.observableArrayList(new String[] {rb.getString("off") , rb.getString("key.digital_polit_carier") ,  rb.getString("key.digital_polit_cc")});
		return d_polit_list;
	}

	public static String digitalPolitValue2Idx(String value) {
		return Integer.toString(getDigitalPolitList().indexOf(value));
	}

	public static String digitalPolitIdx2Value(String idx) {
		return idx2Value(getDigitalPolitList(), idx);
	}

	private static ObservableList<String> ts_list = null;

	public static ObservableList<String> getTsList() {
		if (null != ts_list) {
			return ts_list;
		}
		if (null == rb) {
			ts_list = FXCollections.observableArrayList();
			return ts_list;
		}
		// The entries do not use the bundle, yet the list is still left empty if rb was null on
		// the first call. Displayed values are one more than their index: "0" shows "1".
		ts_list = FXCollections.observableArrayList(new String[] {  "1", "2"});
		return ts_list;
	}

	public static String tsValue2Idx(String value) {
		return Integer.toString(getTsList().indexOf(value));
	}

	public static String tsIdx2Value(String idx) {
		return idx2Value(getTsList(), idx);
	}

	private static ObservableList<String> cc_list = null;

	public static ObservableList<String> getCCList() {
		if (null != cc_list) {
			return cc_list;
		}
		if (null == rb) {
			cc_list = FXCollections.observableArrayList();
			return cc_list;
		}
		// Each entry's text equals its index, from 0 to 15, so the mapping is an identity within
		// that range. For example, "16" falls back to "0" through idx2Value.
		cc_list = FXCollections.observableArrayList();
		cc_list.add("0");
		cc_list.add("1");
		cc_list.add("2");
		cc_list.add("3");
		cc_list.add("4");
		cc_list.add("5");
		cc_list.add("6");
		cc_list.add("7");
		cc_list.add("8");
		cc_list.add("9");
		cc_list.add("10");
		cc_list.add("11");
		cc_list.add("12");
		cc_list.add("13");
		cc_list.add("14");
		cc_list.add("15");
		
		return cc_list;
	}

	public static String ccValue2Idx(String value) {
		return Integer.toString(getCCList().indexOf(value));
	}

	public static String ccIdx2Value(String idx) {
		return idx2Value(getCCList(), idx);
	}

	/**
	 * Parallel lists: the name at position i belongs to the contact ID at position i. Position 0
	 * pairs the off label with ID "0".
	 */
	private static ObservableList<String> cont_name_list = null;
	private static ObservableList<String> cont_id_list = null;

	public static ObservableList<String> getContactNameList() {
		if (null != cont_name_list) {
			return cont_name_list;
		}
		if (null == rb) {
			cont_name_list = FXCollections.observableArrayList();
			return cont_name_list;
		}
		cont_name_list = FXCollections.observableArrayList(new String[] { rb.getString("off") });
		return cont_name_list;
	}

	public static ObservableList<String> getContactIDList() {
		if (null != cont_id_list) {
			return cont_id_list;
		}
		if (null == rb) {
			// Unlike the name list, the ID list gets its "0" entry even without a bundle.
			cont_id_list = FXCollections.observableArrayList(new String[] { "0" });
			return cont_id_list;
		}
		cont_id_list = FXCollections.observableArrayList(new String[] { "0" });
		return cont_id_list;
	}

	/**
	 * Refills both contact lists from the "cont_setts" documents. rb is read directly here, so the
	 * bundle must be set before this is called.
	 */
	public static void updateContactList(DocumentsStorage c) {
		ObservableList<String> list = getContactNameList();
		ObservableList<String> id_list = getContactIDList();
		// Clearing the existing objects, rather than replacing them, keeps controls that already
		// hold these lists in step.
		list.clear();
		list.add(rb.getString("off"));
		id_list.clear();
		id_list.add("0");
		// Entries follow the iteration order of the returned Set. Names and IDs are appended in
		// the same loop, so matching indices stay paired.
		Set<Document> contacts = c.getDocuments("cont_setts");
		for (Document cs: contacts) {
			list.add(cs.getValue("cont_name"));
			id_list.add(cs.getValue("cont_id"));
		}
	}

	/**
	 * Removes references to the given contact from every "chan_setts" and "rx_list" document in
	 * storage. It does not touch the cached contact name and ID lists.
	 */
	public static void removeContactFromAllLists(DocumentsStorage c, Document cs) {
		String removed_tcont = cs.getValue("cont_id");
		// Receive-list members are stored as a type prefix plus the contact ID. For example,
		// contact ID "5" with cont_type "0" becomes "G5", and with any other type it becomes "I5".
		String idInRxList = (Objects.equals(cs.getValue("cont_type"), "0") ? "G" : "I") + removed_tcont;

		// Any channel transmitting to the removed contact is pointed back to ID "0", which is the
		// off entry in the contact ID list.
		c.getDocuments("chan_setts").forEach((Document chan)->{
			String tcont = chan.getValue("tx_contact");
			if (Objects.equals(tcont, removed_tcont)) {
				chan.setValue("tx_contact", "0");
			}
		});
		// Every member slot up to RxList.MAX_NOF_MEMBERS is checked, so all duplicate entries for
		// the contact are replaced by "-1", not just the first.
		c.getDocuments("rx_list").forEach((Document list) -> {
			for (int i = 0; i < RxList.MAX_NOF_MEMBERS; i++) {
				String key = RxList.memberKey(i);
				if (Objects.equals(list.getValue(key), idInRxList)) {
					list.setValue(key, "-1");
				}
			}
		});
	}

	private static ObservableList<String> key_id_list = null;

	/**
	 * Position 0 is off. Once keys exist, position 1 holds the auto label and key IDs start at
	 * position 2. Without a bundle, the literal "off" is cached in place of the localized label.
	 */
	public static ObservableList<String> getKeyIDList() {
		if (null != key_id_list) {
			return key_id_list;
		}
		if (null == rb) {
			key_id_list = FXCollections.observableArrayList(new String[] { "off" });
			return key_id_list;
		}
		key_id_list = FXCollections.observableArrayList(new String[] { rb.getString("off") });
		return key_id_list;
	}	

	private static ObservableList<String> lc_enc_key_id_list = null;
	/**
	 * rb is read with no null check, so the bundle must be set before the first call. This list
	 * holds off at position 0 and key IDs from position 1, with no auto entry.
	 */
	public static ObservableList<String> getLCEncKeyIDList() {
		if (null != lc_enc_key_id_list) {
			return lc_enc_key_id_list;
		}
		
		lc_enc_key_id_list = FXCollections.observableArrayList(new String[] { rb.getString("off")});
		return lc_enc_key_id_list;
	}

	/**
	 * Synchronizes both key ID lists with the "enc_key" documents in storage. IDs no longer
	 * present are removed, and new IDs are appended, while existing entries keep their positions.
	 */
	public static void updateKeyIDList(DocumentsStorage c) {
		ObservableList<String> id_list = getKeyIDList();
		ObservableList<String> lc_key_id_list = getLCEncKeyIDList();
		Set<Document> keys = c.getDocuments("enc_key");

		ArrayList<Integer> actual_sorted = new ArrayList<>();
		for (Document cs : keys) {
			// A key_id that does not parse as an integer is printed and skipped, so it never
			// appears in either list.
			try {
				actual_sorted.add(Integer.parseInt(cs.getValue("key_id")));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// IDs are sorted numerically before conversion back to strings, so "10" comes after "9",
		// not after "1".
		Collections.sort(actual_sorted);
		ArrayList<String> actual = new ArrayList<>();
		for (Integer i : actual_sorted) {
			actual.add(Integer.toString(i));
		}
		if (actual.isEmpty()) {
			// The remove(from, to) call drops everything after position 0, leaving only the off
			// entry in each list. This also removes auto from the main list.
			id_list.remove(1, id_list.size());
			lc_key_id_list.remove(1, lc_key_id_list.size());
			return;
		} 
		// The auto label is inserted only when the list holds nothing but off, so it appears once
		// no matter how often this runs.
		if (1 == id_list.size()) {
			id_list.add(1, rb.getString("auto"));
		}
		Set<String> for_remove = new HashSet<>();
		Set<String> id_list_set = new HashSet<>();
		ArrayList<String> for_add = new ArrayList<String>();
		// элементы 0 и 1 — «выкл» и «авто», идентификаторы ключей начинаются с 2
		for (int i = 2; i < id_list.size(); i++) {
			String s = id_list.get(i);
			id_list_set.add(s);
			if (!actual.contains(s)) {
				for_remove.add(s);
			}
		}
		// Removal is by value, so it works on both lists even though key IDs sit at different
		// positions in each.
		id_list.removeAll(for_remove);
		lc_key_id_list.removeAll(for_remove);
		
		// Missing IDs are appended at the end in sorted order, but they are not merged among the
		// retained ones. For example, [off, auto, 3, 7] with keys {1, 3, 5} becomes [off, auto, 3,
		// 1, 5].
		for (String s : actual) {
			if (!id_list_set.contains(s)) {
				for_add.add(s);
			}
		}
		id_list.addAll(for_add);
		lc_key_id_list.addAll(for_add);
	}

	/**
	 * Returns "-1" when the name is not in the contact name list.
	 */
	public static String contactName2Idx(String value) {
		return Integer.toString(getContactNameList().indexOf(value));
	}

	public static String contactIdx2Name(String idx) {
		return idx2Value(getContactNameList(), idx);
	}

	/**
	 * Returns an int, unlike the String-returning Value2Idx methods, and returns -1 for an unknown
	 * ID.
	 */
	public static int contactID2Idx(String value) {
		return getContactIDList().indexOf(value);
	}

	public static String contactIdx2ID(String idx) {
		return idx2Value(getContactIDList(), idx);
	}

	/**
	 * Looks up the ID's position and reads the name at that same position. An unknown ID maps to
	 * the name at position 0, which is the off label after updateContactList.
	 */
	public static String contactID2Name(String id) {
		int idx = getContactIDList().indexOf(id);
		if (0 > idx) {
			return idx2Value(getContactNameList(), "0");
		}
		return idx2Value(getContactNameList(), Integer.toString(idx));
	}

	/**
	 * This is the reverse of contactID2Name. An unknown name gives "0", the ID paired with off.
	 */
	public static String contactName2ID(String name) {
		int idx = getContactNameList().indexOf(name);
		if (0 > idx) {
			return "0";
		}
		return idx2Value(getContactIDList(), Integer.toString(idx));
	}

	/**
	 * Parallel lists for receive lists: position 0 pairs the off label with ID "-1", and later
	 * positions pair each list name with its ID.
	 */
	private static ObservableList<String> rxlists_names = null;
	private static ObservableList<String> rxlists_ids = null;

	public static ObservableList<String> getRxListsNames() {
		if (null != rxlists_names) {
			return rxlists_names;
		}
		if (null == rb) {
			rxlists_names = FXCollections.observableArrayList();
			return rxlists_names;
		}
		rxlists_names = FXCollections.observableArrayList(new String[] { rb.getString("off") });
		return rxlists_names;
	}

	public static ObservableList<String> getRxListsIDs() {
		if (null != rxlists_ids) {
			return rxlists_ids;
		}
		if (null == rb) {
			rxlists_ids = FXCollections.observableArrayList();
			return rxlists_ids;
		}
		rxlists_ids = FXCollections.observableArrayList(new String[] { "-1" });
		return rxlists_ids;
	}

	/**
	 * Refills both receive-list lists in place from "rx_list" documents, in Set iteration order,
	 * so indices stay paired. rb must be set before this is called.
	 */
	public static void updateRxLists(DocumentsStorage c) {
		ObservableList<String> names_list = getRxListsNames();
		ObservableList<String> ids_list = getRxListsIDs();
		names_list.clear();
		names_list.add(rb.getString("off"));
		ids_list.clear();
		ids_list.add("-1");
		Set<Document> lists = c.getDocuments("rx_list");
		for (Document cs: lists) {
			names_list.add(cs.getValue("list_name"));
			ids_list.add(cs.getValue("list_id"));
		}		
	}

	private static ObservableList<String> roamlists_ids = null;
	private static ObservableList<String> roamlists_names = null;

	public static ObservableList<String> getRoamListsNames() {
		if (null != roamlists_names) {
			return roamlists_names;
		}
		if (null == rb) {
			roamlists_names = FXCollections.observableArrayList();
			return roamlists_names;
		}
		roamlists_names = FXCollections.observableArrayList(new String[] { rb.getString("off") });
		return roamlists_names;
	}

	public static ObservableList<String> getRoamListsIDs() {
		if (null != roamlists_ids) {
			return roamlists_ids;
		}
		if (null == rb) {
			roamlists_ids = FXCollections.observableArrayList();
			return roamlists_ids;
		}
		roamlists_ids = FXCollections.observableArrayList(new String[] { "-1" });
		return roamlists_ids;
	}

	/**
	 * Same rebuild as updateRxLists, but it reads "roamlist" documents and their roamlist_name and
	 * roamlist_id values.
	 */
	public static void updateRoamLists(DocumentsStorage c) {
		ObservableList<String> names_list = getRoamListsNames();
		ObservableList<String> ids_list = getRoamListsIDs();
		names_list.clear();
		names_list.add(rb.getString("off"));
		ids_list.clear();
		ids_list.add("-1");
		Set<Document> lists = c.getDocuments("roamlist");
		for (Document cs: lists) {
			names_list.add(cs.getValue("roamlist_name"));
			ids_list.add(cs.getValue("roamlist_id"));
		}		
	}

	private static ObservableList<String> scanlists_ids = null;
	private static ObservableList<String> scanlists_names = null;

	public static ObservableList<String> getScanListsNames() {
		if (null != scanlists_names) {
			return scanlists_names;
		}
		if (null == rb) {
			scanlists_names = FXCollections.observableArrayList();
			return scanlists_names;
		}
		scanlists_names = FXCollections.observableArrayList(new String[] { rb.getString("off") });
		return scanlists_names;
	}

	public static ObservableList<String> getScanListsIDs() {
		if (null != scanlists_ids) {
			return scanlists_ids;
		}
		if (null == rb) {
			scanlists_ids = FXCollections.observableArrayList();
			return scanlists_ids;
		}
		scanlists_ids = FXCollections.observableArrayList(new String[] { "-1" });
		return scanlists_ids;
	}

	/**
	 * Same rebuild as updateRxLists, but it reads "scanlist" documents and their scanlist_name and
	 * scanlist_id values.
	 */
	public static void updateScanLists(DocumentsStorage c) {
		ObservableList<String> names_list = getScanListsNames();
		ObservableList<String> ids_list = getScanListsIDs();
		names_list.clear();
		names_list.add(rb.getString("off"));
		ids_list.clear();
		ids_list.add("-1");
		Set<Document> lists = c.getDocuments("scanlist");
		for (Document cs: lists) {
			names_list.add(cs.getValue("scanlist_name"));
			ids_list.add(cs.getValue("scanlist_id"));
		}		
	}

	/**
	 * Out-of-range indices fall back to position 0, which after an update is the "-1" off ID.
	 */
	public static String roamListIdx2ID(String idx) {
		return idx2Value(getRoamListsIDs(), idx);
	}

	/**
	 * Returns -1 when the roam list ID is not present.
	 */
	public static int roamListId2Idx(String list_id) {
		return getRoamListsIDs().indexOf(list_id);
	}

	public static String rxListIdx2ID(String idx) {
		return idx2Value(getRxListsIDs(), idx);
	}

	/**
	 * Returns -1 when the receive-list ID is not present. Note that this is different from the
	 * "-1" string stored at position 0.
	 */
	public static int rxListId2Idx(String list_id) {
		return getRxListsIDs().indexOf(list_id);
	}

	/**
	 * An unknown ID is returned unchanged, unlike contactID2Name, which falls back to the off
	 * label.
	 */
	public static String rxListID2Name(String id) {
		int idx = getRxListsIDs().indexOf(id);
		if (0 > idx) {
			return id;
		}
		return idx2Value(getRxListsNames(), Integer.toString(idx));
	}
	/**
	 * An unknown name gives "-1", the ID paired with off. A known name gives the ID at the same
	 * position.
	 */
	public static String rxListName2ID(String name) {
		int idx = getRxListsNames().indexOf(name);
		if (0 > idx) {
			return "-1";
		}
		return idx2Value(getRxListsIDs(), Integer.toString(idx));
	}	
}
