/*
 * Creates, looks up and fills in channel settings documents, each keyed by a numeric channel id
 * string from 0 to 1199. The factory scans the stored "chan_setts" documents for the lowest free
 * id and then calls init. init writes defaults that depend on the current radio descriptor: NAC
 * values when the radio name contains "P25", colour codes otherwise, and frequencies computed from
 * the id and the radio's low frequency. The mode field, "0" for analog and "1" for digital, is
 * what the two mode lookups read.
 */
package gen.configurations.documents;

import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;
import gen.radio.Radio;
import gen.radio.RadioDescriptor;

import java.util.Set;

public class Channel extends DocumentHashMap {
	public static final int MAX_NOF_CHANNELS = 1200;
	public static final String TYPE_CHAN_SETTS = "chan_setts";
	public static final String CHAN_ID = "chan_id";
	public static final String CHAN_NAME = "chan_name";
	public static final String RX_FREQ_KEY = "rx_freq";
	public static final String TX_FREQ_KEY = "tx_freq";
	public static final String SQL_KEY = "sql";
	public static final String RNAC_KEY = "rnac";
	public static final String TNAC_KEY = "tnac";
	public static final String POWER_KEY = "power";
	public static final String MODE_KEY = "mode";            // 0 - analog, 1 - digital
	public static final String SCANLIST_KEY = "scanlist";
	public static final String AUTOSCAN_KEY = "autoscan";
	public static final String RX_PL_DPL_KEY = "rx_pl_dpl";  
	public static final String TX_PL_DPL_KEY = "tx_pl_dpl";
	public static final String BAND_KEY = "band";
	public static final String RX_CC_KEY = "rx_cc";
	public static final String TX_CC_KEY = "tx_cc";
	public static final String TOT_KEY = "tot";
	public static final String ANALOG_POLIT_KEY = "analog_polit";
	public static final String DIGITAL_POLIT_KEY = "digital_polit";
	public static final String RMO_DIRECT_CALL = "rmo_direct_call";
	public static final String TS = "ts";

	public static final String TX_CONTACT = "tx_contact";  // contact id
	public static final String RX_LIST = "rx_list";
	public static final String ROAM_LIST = "roam_list";
	public static final String SYS_REG_TMT = "sys_reg_tmt";
	public static final String ENC_KEY = "enc_key";
	public static final String ENC_LEVEL = "enc_level";
	public static final String LC_ENC_KEY = "lc_enc_key";
	public static final String SFR = "sfr";
	public static final String BASIC_PRIVACY_FID = "b_priv_fid";
	public static final String CHAN_ON = "chan_on";
	public static final String CHAN_RPTR = "chan_rptr";
	
	private static final long serialVersionUID = 562242353L;
	
    /**
     * Tries ids from 0 upward and returns an initialised but unsaved channel for the first id that
     * no stored channel uses. Returns null when all 1200 ids are taken. Each candidate id rescans
     * every section, so the cost grows with ids times channels.
     */
    public static Channel newConfigurationSection (DocumentsStorage storage) {
    	Set<Document> sections = storage.getDocuments(TYPE_CHAN_SETTS);

    	int id = 0;
    	for(id = 0; id < MAX_NOF_CHANNELS; id++) {
    		boolean next = false;
    		String id_str = Integer.toString(id);
    		
    		for( Document sec : sections ) {
    			String id_str2  = sec.getValue(CHAN_ID);
    			
    			if( id_str2.equals(id_str) ) {
    				next = true;
    				
    				break;
    			}
    		}
    		
    		if( !next ) {
    	        Channel ret = new Channel();
    	        ret.setType(Channel.TYPE_CHAN_SETTS);
    	        ret.setValue(CHAN_ID, id_str);
    	        
    	        ret.init();
    	        
    	        return ret;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Stored channels that lack an id are skipped rather than compared.
     */
    public static boolean isChannelExist (DocumentsStorage storage, String ch_id) {
    	Set<Document> sections = storage.getDocuments(TYPE_CHAN_SETTS);
		
    	for( Document sec : sections ) {
			String id_str2  = sec.getValue(CHAN_ID);
			
			if( id_str2 != null && id_str2.equals(ch_id) ) {
				return true;
			}
		}
		
    	return false;
    }
    
    /**
     * Returns true only if the first channel with this id has mode "1". An unknown id, or any
     * other mode value, gives false.
     */
    public static boolean isChannelDigital (DocumentsStorage storage, String ch_id) {
    	Set<Document> sections = storage.getDocuments(TYPE_CHAN_SETTS);
		
    	for( Document sec : sections ) {
			String id_str2  = sec.getValue(CHAN_ID);
			
			if( id_str2.equals(ch_id) ) {
				return ("1".equalsIgnoreCase(sec.getValue(MODE_KEY)));
			}
		}
		
    	return false;
    }
    
    /**
     * Mirrors the digital check for mode "0", so an unknown id counts as neither analog nor
     * digital.
     */
    public static boolean isChannelAnalog (DocumentsStorage storage, String ch_id) {
    	Set<Document> sections = storage.getDocuments(TYPE_CHAN_SETTS);
		
    	for( Document sec : sections ) {
			String id_str2  = sec.getValue(CHAN_ID);
			
			if( id_str2.equals(ch_id) ) {
				return ("0".equalsIgnoreCase(sec.getValue(MODE_KEY)));
			}
		}
		
    	return false;
    }

	/**
	 * Hashes by channel id alone, so two settings of one channel hash alike whatever their other
	 * fields hold.
	 */
	@Override
	public int hashCode() {
			final int prime = 31;
			int result = 1;
			String chan_id = get(CHAN_ID);
			
			if( null != chan_id ) {
				result = prime * result + chan_id.hashCode();
				
				return result;
			} else {
				return super.hashCode();
			}
		}
	
	/**
	 * Does nothing when the id is missing. A non-numeric id makes Integer.parseInt throw before
	 * any field is set.
	 */
	public void init() {
		String id = getValue(CHAN_ID);
		
		if( null == id ) { return; }
		
		// The display name is one-based, so id 0 becomes "CH 1".
		setValue(CHAN_NAME, "CH " + (Integer.parseInt(id)+1) );
		setValue(ANALOG_POLIT_KEY, "0");
		setValue(BAND_KEY, "1");
		setValue(MODE_KEY, "0");
		setValue(POWER_KEY, "1");
		
		if( Radio.getDescriptor().getName().contains("P25") ) {
			setValue(RNAC_KEY, "293");
			setValue(TNAC_KEY, "293");
		} else {
			setValue(RX_CC_KEY, "1");
			setValue(TX_CC_KEY, "1");
		}
		
		// Frequencies step by 25000 per channel above the checked low frequency plus 10000000. For
		// id 2 and a checked low of 400000000, freq is 50000 + 400000000 + 10000000 = 410050000.
		RadioDescriptor.FrequencyChecker checker = Radio.getDescriptor().getFrequencyChecker();
		int flow = (int) checker.check(Radio.getDescriptor().getFreqLow());
		int freq = Integer.parseInt(id) * 25000 + flow + 10000000;
		
		// RX goes through the checker again, while TX is freq plus 10000000 without a check,
		// giving 420050000 in that example.
		setValue(RX_FREQ_KEY, Integer.toString((int) checker.check(freq)));
		setValue(TX_FREQ_KEY, Integer.toString(freq + 10000000) );
		setValue(RX_PL_DPL_KEY, "0");
		setValue(TX_PL_DPL_KEY, "0");
		setValue(SQL_KEY, "0");
		setValue(TOT_KEY, "1");
		
		setValue(DIGITAL_POLIT_KEY, "0");
		setValue(TS, "0");
		setValue(TX_CONTACT, "0");
		// The lists use "-1" as their empty value, the same marker Roamlist uses for unused member
		// slots.
		setValue(RX_LIST, "-1");
		setValue(ROAM_LIST, "-1");
		setValue(CHAN_ON, "1");
		setValue(CHAN_RPTR, "1");
		setValue(SYS_REG_TMT, "0");
		setValue(ENC_KEY, "0");
		setValue(ENC_LEVEL, "0");
		setValue(LC_ENC_KEY, "0");
		setValue(RMO_DIRECT_CALL, "0");
		setValue(SFR, "0");
		setValue(BASIC_PRIVACY_FID, "0");
	}
}
