/*
 * Tracks which of sixteen key banks hold additional encryption keys, and fills banks with keys
 * that copy a main key's id and length but get a fresh random value. Each operation first reads
 * the stored "additional_enc_key" documents, so bank use is rebuilt from storage on every call.
 */
package gen.configurations.documents;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;

import java.util.Arrays;
import java.util.Set;

public class AdditionalEncryptionKey extends EncryptionKey  {
		public static final int MAX_NOF_BANKS = 16;
		public static final String TYPE_KEY_SETS = "additional_enc_key";
		public static final String BANK_ID = "bank";
		
		private static final long serialVersionUID = 561128351L;
	    
	    /**
	     * Makes one flag per bank. A key without a bank counts as bank 0, and a bank value of 17
	     * wraps to 17 % 16 = 1.
	     */
	    public static boolean[] getAlreadyUsedBanks(DocumentsStorage storage) {
	    	boolean[] usedBanks = new boolean[MAX_NOF_BANKS];

	    	Arrays.fill(usedBanks, false);
	    	
	    	Set<Document> keys = storage.getDocuments(TYPE_KEY_SETS);
	    	
	    	keys.forEach( k -> { usedBanks[k.getValueInt(BANK_ID, 0) % MAX_NOF_BANKS] = true; } );
	    	
	    	return usedBanks;
	    }
	    
	    /**
	     * For each bank already in use, saves a copy of the main key with a new random hex value
	     * of the same length. With no banks in use, nothing is saved.
	     */
	    public static void addAdditionalEncryptionKeys(DocumentsStorage storage, EncryptionKey mainKey) {
	    	boolean[] usedBanks = getAlreadyUsedBanks(storage);
	    	
	    	int len = mainKey.getValueInt(KEY_LEN, -1);
	    	
	    	String keyId = mainKey.getValue(KEY_ID);
	    	
	    	for(int bank = 0; bank < MAX_NOF_BANKS; bank++ ) {
	    		if( usedBanks[bank] ) {
			    	AdditionalEncryptionKey doc = new AdditionalEncryptionKey();
			        doc.setType(AdditionalEncryptionKey.TYPE_KEY_SETS);
			        doc.setValue(KEY_ID, keyId);
			        doc.setValue(KEY_LEN, ""+len);
			        doc.setValue(BANK_ID, ""+bank);
			        doc.setValue(KEY_V, EncryptionKey.getRandomHexString(len));
			        
			        storage.saveDocument(doc);
	    		}
	    	}
	    	
	    }
	    
		/**
		 * Takes the lowest free bank from 1 upward, so bank 0 is never handed out here. Fills it
		 * with one random key for each stored main key that has a length, and returns the bank, or
		 * -1 when banks 1 to 15 are all taken. For example, with banks 0, 1 and 3 used it returns
		 * 2.
		 */
		public static int addBank(DocumentsStorage storage) {
	    	boolean[] usedBanks = getAlreadyUsedBanks(storage);
	    	
	    	for(int bank = 1; bank < MAX_NOF_BANKS; bank++ ) {
	    		if( !usedBanks[bank] ) {
	    	    	Set<Document> documents = storage.getDocuments(EncryptionKey.TYPE_KEY_SETS);
	    	    	
	    	    	int finalBank = bank;
	    	    	
	    	    	documents.forEach( k -> { 
	    	    		int len = k.getValueInt(EncryptionKey.KEY_LEN, -1);
	    	    		
	    	    		if( len < 0 ) {
	    	    			return;
	    	    		}
	    	    		
	    	    		AdditionalEncryptionKey doc = new AdditionalEncryptionKey();
	    	            doc.setType(AdditionalEncryptionKey.TYPE_KEY_SETS);
	    	            doc.setValue(KEY_ID, k.getValue(EncryptionKey.KEY_ID));
	    	            doc.setValue(KEY_LEN, ""+len);
	    	            doc.setValue(BANK_ID, ""+finalBank);
	    	            doc.setValue(KEY_V, EncryptionKey.getRandomHexString(len));
	    	            
	    	            storage.saveDocument(doc);	    	    		
	    	    	} );
	    	    	
	    			return bank;
	    		}
	    	}
	    	
			return -1;
		}

		public static void deleteBank(DocumentsStorage storage, int bank) {
	    	Set<Document> keys = storage.getDocuments(TYPE_KEY_SETS);
	    	
	    	keys.forEach( k -> {
	    		if( k.getValueInt(BANK_ID, -1) == bank ) {
	    			storage.removeDocument(k);
	    		}
	    	});
			
		}
		
		/**
		 * Hashes by key id, type and bank, so one key id in two banks hashes differently.
		 */
		@Override
		public int hashCode() {
				final int prime = 31;
				int result = 1;
				String bank_id = get(BANK_ID);
				String key_id = get(KEY_ID);
				
				if( null != key_id && null != bank_id ) {
					result = prime * result + key_id.hashCode() + TYPE_KEY_SETS.hashCode() + bank_id.hashCode();
					
					return result;
				} else {
					return super.hashCode();
				}
			}
	
}
