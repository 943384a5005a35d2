/*
 * Creates encryption key documents that hold an id, a length in hex characters and a random hex
 * key. getRandomHexString draws hex text from SecureRandom, and checkWeakKey converts it to bytes,
 * changes bytes with fewer than two set bits, and converts it back to text before the key is
 * stored. newConfigurationSection assigns the lowest free key id from 0 to 31.
 */
package gen.configurations.documents;

import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Set;

public class EncryptionKey extends DocumentHashMap  {
		public static final int MAX_NOF_KEYS = 32;
		public static final String TYPE_KEY_SETS = "enc_key";
		public static final String KEY_ID = "key_id";
		public static final String KEY_LEN = "key_len";
		public static final String KEY_V = "key_v";
		
		private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
		private static final long serialVersionUID = 562242351L;
	    
		/**
		 * Each pair of characters becomes one byte, high digit first, so "A5" gives 0xA5. An odd
		 * length makes charAt run past the end and throw.
		 */
		public static byte[] hexStringToByteArray(String s) {
		    int len = s.length();
		    byte[] data = new byte[len / 2];
		    for (int i = 0; i < len; i += 2) {
		        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i+1), 16));
		    }
		    return data;
		}
	    
		private static String bytesToHex(byte[] bytes) {
		    char[] hexChars = new char[bytes.length * 2];
		    for ( int j = 0; j < bytes.length; j++ ) {
		        // The 0xFF mask undoes sign extension, so v stays within 0..255 and both nibble
		        // indexes fall inside HEX_ARRAY.
		        int v = bytes[j] & 0xFF;
		        hexChars[j * 2] = HEX_ARRAY[v >>> 4];
		        hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		    }
		    return new String(hexChars);
		}
		
		private static String checkWeakKey(String ret) {
			// Если в байте выставлено слишком мало бит, накладываю битовый паттерн
			byte[] b = hexStringToByteArray(ret);
			for(int i = 0; i < b.length; i++) {
				// The byte is sign-extended before counting, so a negative byte always shows many
				// set bits. Only 0x00 and the single-bit values 0x01 to 0x40 are changed, e.g.
				// 0x04 becomes 0xA1.
				if( Integer.bitCount(b[i]) < 2 ) {
					b[i] ^= 0xA5; // 1010 0101
				}
			}
			
			return bytesToHex(b);
		}
		
		public static String getRandomHexString(int numchars){
		    SecureRandom r = new SecureRandom();
		    StringBuilder sb = new StringBuilder();
		    
		    LocalDateTime now = LocalDateTime.now();
		    
		    int second = now.getSecond();
		    int minutes = now.getMinute();
		    
		    // Discards as many generator outputs as the current second plus the current minute
		    // before the key is drawn.
		    for(int i = 0; i < second; i++) {
		    	r.nextInt();
		    }
		    
		    for(int i = 0; i < minutes; i++) {
		    	r.nextInt();
		    }
		    
		    while(sb.length() < numchars){
		        // toHexString drops leading zeros, so each draw adds one to eight characters. The
		        // substring trims the overshoot to numchars, which must be even for the byte
		        // conversion.
		        sb.append(Integer.toHexString(r.nextInt()).toUpperCase());
		    }
		    return checkWeakKey(sb.substring(0, numchars));
		}
		
	    public static EncryptionKey newConfigurationSection (DocumentsStorage storage, int len) {
	    	Set<Document> sections = storage.getDocuments(EncryptionKey.TYPE_KEY_SETS);

	    	// When the storage returns no key set, the first key gets id "0" without a search.
	    	if( sections == null ) {
		        EncryptionKey ret = new EncryptionKey();
		        ret.setType(EncryptionKey.TYPE_KEY_SETS);
		        ret.setValue(KEY_ID, "0");
		        ret.setValue(KEY_LEN, ""+len);
		        ret.setValue(KEY_V, EncryptionKey.getRandomHexString(len));
		        
		        return ret;
	    	}
	    	
	    	int id = 0;
	    	for(id = 0; id < MAX_NOF_KEYS; id++) {
	    		boolean next = false;
	    		String id_str = Integer.toString(id);
	    		
	    		for( Document sec : sections ) {
	    			String id_str2  = sec.getValue(KEY_ID);
	    			
	    			if( id_str2.equals(id_str) ) {
	    				next = true;
	    				
	    				break;
	    			}
	    		}
	    		
	    		if( !next ) {
	    	        EncryptionKey ret = new EncryptionKey();
	    	        ret.setType(EncryptionKey.TYPE_KEY_SETS);
	    	        ret.setValue(KEY_ID, id_str);
	    	        ret.setValue(KEY_LEN, ""+len);
	    	        ret.setValue(KEY_V, EncryptionKey.getRandomHexString(len));
	    	        
	    	        return ret;
	    		}
	    	}
	    	
	    	// Reached only when all 32 ids from 0 to 31 are in use.
	    	return null;
	    }
	    
		@Override
		public int hashCode() {
				final int prime = 31;
				int result = 1;
				String key_id = get(KEY_ID);
				
				if( null != key_id ) {
					result = prime * result + key_id.hashCode() + TYPE_KEY_SETS.hashCode();
					
					return result;
				} else {
					return super.hashCode();
				}
			}
}
