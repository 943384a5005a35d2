/*
 * Stores and loads configuration as one Java-serialized ArrayList of Document objects, so the
 * concrete document classes are written together with their values. saveToDisk writes a whole
 * storage. readFromDisk adds every loaded document to the given storage and leaves what is already
 * there in place. The key methods write and read only documents whose type is listed in KEY_TYPES.
 * The newXxx methods build default sections through newSection, each a DocumentHashMap with a type
 * and string values.
 */
package gen.configurations;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Чтение и запись конфигурации (.conf) и ключей шифрования (.keys),
 * создание документов настроек по умолчанию.
 * Файлы - сериализованный список документов: классы документов сохраняются.
 */
public class ConfigurationUtils {

    /**
     * Types treated as encryption keys. exportKeysToDisk writes them in this order, all enc_key
     * documents first, and readKeysFromDisk drops every loaded document whose type is not listed
     * here.
     */
    private static final String[] KEY_TYPES = {"enc_key", "additional_enc_key"};

    private static void write(ArrayList<Document> docs, String path) throws IOException {
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(path))) {
            // The list object itself is serialized, so read must find an ArrayList at the top of
            // the stream.
            os.writeObject(docs);
        }
    }

    // в файле могут быть только список, документы и их строки
    private static final ObjectInputFilter DOCUMENTS_FILTER = ObjectInputFilter.Config.createFilter(
        "java.util.ArrayList;java.util.HashMap;java.util.Map$Entry;java.lang.Object;java.lang.String;gen.configurations.**;!*");

    private static ArrayList<Document> read(InputStream is) throws IOException {
        // Declaring the caller's stream as a resource closes it even when the ObjectInputStream
        // constructor fails on a bad stream header.
        try (InputStream in = is; ObjectInputStream ois = new ObjectInputStream(in)) {
            // The filter is set before readObject. Any class outside the pattern list then stops
            // deserialization with an InvalidClassException, which leaves this method as an
            // IOException.
            ois.setObjectInputFilter(DOCUMENTS_FILTER);
            ArrayList<Document> docs = new ArrayList<>();
            // Each element is cast on its own, so a list holding a non-Document object ends in a
            // ClassCastException. That exception, like an unknown class, is turned into an
            // IOException below.
            for (Object d : (ArrayList<?>) ois.readObject()) {
                docs.add((Document) d);
            }
            return docs;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    public static void readFromDisk(DocumentsStorage storage, InputStream is) throws IOException {
        // Documents are added one by one in file order and existing ones stay, so a caller that
        // wants only the file's contents must clear the storage first.
        read(is).forEach(storage::saveDocument);
    }

    public static void readFromDisk(DocumentsStorage storage, String path) throws IOException {
        readFromDisk(storage, new FileInputStream(path));
    }

    public static void saveToDisk(DocumentsStorage storage, String path) throws IOException {
        // The storage's set is copied into an ArrayList because write and read both deal in that
        // list type.
        write(new ArrayList<>(storage.getDocuments()), path);
    }

    public static void exportKeysToDisk(DocumentsStorage storage, String path) throws IOException {
        ArrayList<Document> keys = new ArrayList<>();
        for (String type : KEY_TYPES) {
            keys.addAll(storage.getDocuments(type));
        }
        write(keys, path);
    }

    public static void readKeysFromDisk(DocumentsStorage storage, String path) throws IOException {
        for (Document d : read(new FileInputStream(path))) {
            // Example: a file holding a main_sets document and two enc_key documents adds only the
            // two keys to the storage.
            if (Arrays.asList(KEY_TYPES).contains(d.getType())) {
                storage.saveDocument(d);
            }
        }
    }

    // новый документ типа type со значениями по умолчанию: пары ключ, значение
    private static Document newSection(String type, String... values) {
        Document d = new DocumentHashMap();
        d.setType(type);
        // Values are read as key, value pairs. With four values, i takes 0 and 2. With five, the
        // last unpaired value is skipped because i + 1 would reach the length.
        for (int i = 0; i + 1 < values.length; i += 2) {
            d.setValue(values[i], values[i + 1]);
        }
        return d;
    }

    /**
     * newSection builds a new document on every call, so changing one returned section never
     * alters the defaults handed out later.
     */
    public static Document newMainSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("main_sets",
            // A73, A74, A703
            "station_name", "Radio", "silence_mode", "0", "start_sound", "1", "call_end_sound", "1",
            "chan_alert", "1", "batt_save", "0", "startup_pin_set", "0",
            "startup_pin_d1", "1", "startup_pin_d2", "1", "startup_pin_d3", "1",
            "radio_password_set", "false", "radio_password", "",
            // DR
            "current_channel", "0", "sql_level", "0");
    }

    public static Document newButtonsSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("btns_sets",
            "btn1_short", "0", "btn1_long", "0", "btn2_short", "0", "btn2_long", "0",
            "btn3_short", "0", "btn3_long", "0", "btn4_short", "0", "btn4_long", "0",
            "btn5_short", "0", "btn5_long", "0",
            "long_press_duration", "1000", "mic_vox_threshold", "0", "ptt_btn_settings", "3",
            "calltone_level", "200", "calltone_duration", "2");
    }

    public static Document newDigitalSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("digi_sets",
            "station_id", "1", "grp_call_tmt", "4000", "ind_call_tmt", "4000", "bs_act_timeout", "200",
            "vocoder", "0", "bcast_dec", "1", "c_alert_dec", "1", "r_check_dec", "1", "radio_mon_dec", "0",
            "dmr_data_on", "0", "station_id_increment", "0");
    }

    public static Document newAudioSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("audio_setts",
            "a_mic_level", "4", "d_mic_level", "4", "a_spk_level", "4", "d_spk_level", "4");
    }

    public static Document newRoamingSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("roam_sets",
            "active_roaming", "0", "roam_beacon_tmt", "30", "roam_rssi_thresd", "-100", "roam_not_found_tmt", "10");
    }

    public static Document newNetAccessSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("net_access_sets",
            "ip_address", "10.100.100.100", "gw_address", "10.100.100.1", "new_mask", "255.255.255.0",
            "dhcp", "0", "login", "admin", "password", "admin", "dev_name", "-",
            "diag_server_address", "0.0.0.0", "diag_server_port", "0");
    }

    public static Document newDMRMultisiteSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("dmr_multisite_sets",
            "ts1_zone_id", "0", "ts2_zone_id", "0", "beacon_tmt", "0", "beacon_dur", "5");
    }

    public static Document newDMRWDTSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("dmr_wdt_sets",
            "wdt_id_0", "0", "wdt_id_1", "0", "wdt_id_2", "0", "wdt_id_3", "0", "wdt_id_4", "0",
            "wdt_id_slot_0", "1", "wdt_id_slot_1", "1", "wdt_id_slot_2", "1", "wdt_id_slot_3", "1",
            "wdt_id_slot_4", "1", "wdt_timeout_sec", "600");
    }
}
