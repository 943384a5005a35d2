package gen.configurations;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

    private static final String[] KEY_TYPES = {"enc_key", "additional_enc_key"};

    private static void write(ArrayList<Document> docs, String path) throws IOException {
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(path))) {
            os.writeObject(docs);
        }
    }

    private static ArrayList<Document> read(InputStream is) throws IOException {
        try (ObjectInputStream ois = new ObjectInputStream(is)) {
            ArrayList<Document> docs = new ArrayList<>();
            for (Object d : (ArrayList<?>) ois.readObject()) {
                docs.add((Document) d);
            }
            return docs;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    public static void readFromDisk(DocumentsStorage storage, InputStream is) throws IOException {
        read(is).forEach(storage::saveDocument);
    }

    public static void readFromDisk(DocumentsStorage storage, String path) throws IOException {
        readFromDisk(storage, new FileInputStream(path));
    }

    public static void saveToDisk(DocumentsStorage storage, String path) throws IOException {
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
            if (Arrays.asList(KEY_TYPES).contains(d.getType())) {
                storage.saveDocument(d);
            }
        }
    }

    // новый документ типа type со значениями по умолчанию: пары ключ, значение
    private static Document newSection(String type, String... values) {
        Document d = new DocumentHashMap();
        d.setType(type);
        for (int i = 0; i + 1 < values.length; i += 2) {
            d.setValue(values[i], values[i + 1]);
        }
        return d;
    }

    public static Document newMainSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("main_sets");
    }

    public static Document newButtonsSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("btns_sets");
    }

    public static Document newDigitalSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("digi_sets");
    }

    public static Document newAudioSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("audio_setts");
    }

    public static Document newRoamingSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("roam_sets");
    }

    public static Document newNetAccessSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("net_access_sets");
    }

    public static Document newDMRMultisiteSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("dmr_multisite_sets");
    }

    public static Document newDMRWDTSettingsConfigurationSection(DocumentsStorage storage) {
        return newSection("dmr_wdt_sets");
    }
}
