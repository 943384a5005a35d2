/*
 * Describes the VHF variant, 136 to 174 MHz, with the same frequency rounding as the UHF
 * descriptor and the same default documents except for its model id.
 */
package arg.radio.a73;

import gen.configurations.DocumentsStorage;
import gen.radio.RadioDescriptor;

public class A73VHFRadioDescriptor implements RadioDescriptor
{
    private final static FrequencyChecker checker = hz ->
    {
        int hz_int = (int) hz;
        if (0 == (hz_int % 5000))
            return hz_int;
        if (0 == (hz_int % 6250))
            return hz_int;
        hz_int /= 6250;
        hz_int *= 6250;
        return hz_int;
    };

    @Override
    public int getFreqLow()
    {
        return 136000000;
    }

    @Override
    public int getFreqHigh()
    {
        return 174000000;
    }

    @Override
    public String getName()
    {
        return "A73.VHF";
    }

    @Override
    public String getProtocolString()
    {
        return "ARG";
    }

    @Override
    public FrequencyChecker getFrequencyChecker()
    {
        return checker;
    }

    @Override
    public void newConfiguration(DocumentsStorage c)
    {
        A73UHFRadioDescriptor.s_newConfiguration(c);
        // Depends on s_newConfiguration having saved a radio_info document; the first one found
        // gets the VHF model id.
        c.getDocuments("radio_info").iterator().next().setValue("model_id", "135175DMR");
    }
}
