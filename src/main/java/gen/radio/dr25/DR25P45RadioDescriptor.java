/*
 * Describes the 400–470 MHz DR25 model and holds the frequency checker and default-configuration
 * code that the VHF descriptor and its subclasses reuse.
 */
package gen.radio.dr25;

import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.Channel;
import gen.radio.RadioDescriptor;

public class DR25P45RadioDescriptor implements RadioDescriptor
{
    // частота округляется вниз до шага 6.25 кГц
    final static FrequencyChecker checker = hz ->
    {
        int hz_int = (int) hz;
        hz_int /= 6250;
        hz_int *= 6250;
        return hz_int;
    };

    /**
     * Saves eight default channels, then one radio_info document. model_id drops only "DR25." from
     * the name, so "DR25.DMR.400470" becomes "DMR.400470" while "DR50.DMR.430470" stays whole.
     */
    public static void s_newConfiguration(DocumentsStorage c, String name)
    {
        for (int i = 0; i < 8; i++)
            c.saveDocument(Channel.newConfigurationSection(c));

        Document sec = new DocumentHashMap();
        sec.setType("radio_info");
        sec.setValue("model_id", name.replace("DR25.", ""));
        sec.setValue("uhwid", "-");
        sec.setValue("fw_ver", "1.0");
        sec.setValue("hardware_id", "1.0");
        sec.setValue("last_wr_time", "-");
        c.saveDocument(sec);
    }

    @Override
    public int getFreqLow()
    {
        return 400000000;
    }

    @Override
    public int getFreqHigh()
    {
        return 470000000;
    }

    @Override
    public String getName()
    {
        return "DR25.DMR.400470";
    }

    @Override
    public String getProtocolString()
    {
        return "DR";
    }

    @Override
    public FrequencyChecker getFrequencyChecker()
    {
        return checker;
    }

    @Override
    public void newConfiguration(DocumentsStorage c)
    {
        // getName is virtual, so subclasses get their own name in model_id.
        s_newConfiguration(c, getName());
    }
}
