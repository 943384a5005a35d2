/*
 * Round-trips configuration files through ConfigurationUtils. A full A73 UHF configuration saved
 * and read into a fresh storage keeps its document count, its concrete document class and a
 * non-ASCII value. A keys export read back holds only the key documents. Both tests set Radio's
 * descriptor before calling newConfiguration on it.
 */
package gen.configurations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arg.radio.a73.A73UHFRadioDescriptor;
import gen.configurations.documents.AdditionalEncryptionKey;
import gen.configurations.documents.EncryptionKey;
import gen.configurations.documents.Zone;
import gen.radio.Radio;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationUtilsTest {

    /**
     * Installs the lang_ru.properties bundle through RBundle.set once, before any test in the
     * class runs.
     */
    @BeforeAll
    static void bundle() throws Exception {
        gen.RBundle.set(new java.util.PropertyResourceBundle(ConfigurationUtilsTest.class.getResourceAsStream("/lang_ru.properties")));
    }

    @TempDir
    Path dir;

    @Test
    void confKeepsTheDocumentClassesAndValues() throws Exception {
        Radio.setDescriptor(new A73UHFRadioDescriptor());
        DocumentsStorage s = new DocumentsStorageLinkedHashSet();
        Radio.getDescriptor().newConfiguration(s);
        Document zone = s.getDocuments("radio_zone").iterator().next();
        // A Cyrillic value checks that the file keeps non-ASCII text intact.
        zone.setValue("zone_name", "Север");
        String path = new File(dir.toFile(), "a.conf").getPath();
        ConfigurationUtils.saveToDisk(s, path);

        DocumentsStorage r = new DocumentsStorageLinkedHashSet();
        ConfigurationUtils.readFromDisk(r, path);
        // Equal counts mean no document was lost or duplicated by the round trip.
        assertEquals(s.getDocuments().size(), r.getDocuments().size());
        Document read = r.getDocuments("radio_zone").iterator().next();
        // Reading must restore the Zone class, not just a generic document holding the same
        // values.
        assertInstanceOf(Zone.class, read);
        assertEquals("Север", read.getValue("zone_name"));
    }

    @Test
    void keysFileHoldsOnlyTheKeys() throws Exception {
        Radio.setDescriptor(new A73UHFRadioDescriptor());
        DocumentsStorage s = new DocumentsStorageLinkedHashSet();
        Radio.getDescriptor().newConfiguration(s);
        EncryptionKey key = EncryptionKey.newConfigurationSection(s, 32);
        s.saveDocument(key);
        AdditionalEncryptionKey.addBank(s);
        String path = new File(dir.toFile(), "a.keys").getPath();
        ConfigurationUtils.exportKeysToDisk(s, path);

        DocumentsStorage r = new DocumentsStorageLinkedHashSet();
        ConfigurationUtils.readKeysFromDisk(r, path);
        // The export holds exactly two documents: the key saved above and the bank added by
        // addBank.
        assertEquals(2, r.getDocuments().size());
        Document k = r.getDocuments(EncryptionKey.TYPE_KEY_SETS).iterator().next();
        assertEquals(key.getValue(EncryptionKey.KEY_V), k.getValue(EncryptionKey.KEY_V));
        assertInstanceOf(AdditionalEncryptionKey.class, r.getDocuments(AdditionalEncryptionKey.TYPE_KEY_SETS).iterator().next());
        // The source configuration holds more documents than the export, so everything other than
        // the keys was left out.
        assertTrue(s.getDocuments().size() > r.getDocuments().size());
    }
}
