/*
 * Describes the A703 UHF radio model: a band of 400 to 480 MHz, the name A703.UHF, the ARG
 * protocol string, and a frequency checker that snaps values to a channel step. It also fills a
 * new document storage with the model's default documents. The instance method newConfiguration
 * delegates to the static s_newConfiguration, which can also be called without an instance.
 */
package arg.radio.a703;

import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.Channel;
import gen.configurations.documents.Contact;
import gen.configurations.documents.Roamlist;
import gen.configurations.documents.RxList;
import gen.configurations.documents.Scanlist;
import gen.configurations.documents.Zone;
import gen.radio.RadioDescriptor;

public class A703UHFRadioDescriptor implements RadioDescriptor {
    
    // frequencies on a 5 kHz or 6.25 kHz grid pass, others are rounded down to 6.25 kHz
    private static final FrequencyChecker checker = hz -> {
        // Works on int hertz; the cast truncates hz before the grid tests.
        int hz_int = (int)hz;
        if (0 == (hz_int % 5000))
            return hz_int;
        if (0 == (hz_int % 6250))
            return hz_int;
        // Integer division and then multiplication floor the value to a 6.25 kHz step. For
        // example, 446,013,000 leaves 3,000 modulo 5,000 and 500 modulo 6,250, so it becomes
        // 71,362 × 6,250 = 446,012,500.
        hz_int /= 6250;
        hz_int *= 6250;
        return hz_int;
    };

    /**
     * Saves defaults in a fixed order: 16 channels, contacts 1 to 5 with 0 as the second argument,
     * 3 RX lists, 4 zones, one roam list, one scan list, and finally a radio_info record.
     */
    public static void s_newConfiguration(DocumentsStorage c) {
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Channel.newConfigurationSection(c));
        c.saveDocument(Contact.newDocument(c, 1, 0));
        c.saveDocument(Contact.newDocument(c, 2, 0));
        c.saveDocument(Contact.newDocument(c, 3, 0));
        c.saveDocument(Contact.newDocument(c, 4, 0));
        c.saveDocument(Contact.newDocument(c, 5, 0));
        c.saveDocument(RxList.newConfigurationSection(c));
        c.saveDocument(RxList.newConfigurationSection(c));
        c.saveDocument(RxList.newConfigurationSection(c));
        c.saveDocument(Zone.newConfigurationSection(c));
        c.saveDocument(Zone.newConfigurationSection(c));
        c.saveDocument(Zone.newConfigurationSection(c));
        c.saveDocument(Zone.newConfigurationSection(c));
        c.saveDocument(Roamlist.newConfigurationSection(c));
        c.saveDocument(Scanlist.newConfigurationSection(c));
        // radio_info is built by hand as a plain map document with a fixed model_id, firmware and
        // hardware version, and "-" for the unit id and the last write time.
        Document sec = new DocumentHashMap();
        sec.setType("radio_info");
        sec.setValue("model_id","400480DMR");
        sec.setValue("uhwid","-");
        sec.setValue("fw_ver","1.0");
        sec.setValue("hardware_id", "1.0");
        sec.setValue("last_wr_time", "-");
        c.saveDocument(sec);
    }
    @Override
    public int getFreqLow() { return 400_000_000; }
    @Override
    public int getFreqHigh() { return 480_000_000; }
    @Override
    public String getName() { return "A703.UHF"; }
    
    @Override
    public String getProtocolString() { return "ARG"; }
    
    @Override
    public FrequencyChecker getFrequencyChecker() { return checker; }
    
    @Override
    public void newConfiguration(DocumentsStorage c) { s_newConfiguration(c); }
}
