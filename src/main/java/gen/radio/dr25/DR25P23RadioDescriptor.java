/*
 * Describes the 135–175 MHz DR25 model. It shares the 6.25 kHz frequency checker and the default
 * configuration of the UHF descriptor, so only the bounds and the name differ.
 */
package gen.radio.dr25;

import gen.configurations.DocumentsStorage;
import gen.radio.RadioDescriptor;

public class DR25P23RadioDescriptor implements RadioDescriptor
{
    @Override
    public int getFreqLow()
    {
        return 135000000;
    }

    @Override
    public int getFreqHigh()
    {
        return 175000000;
    }

    @Override
    public String getName()
    {
        return "DR25.DMR.135175";
    }

    @Override
    public String getProtocolString()
    {
        return "DR";
    }

    @Override
    public FrequencyChecker getFrequencyChecker()
    {
        return DR25P45RadioDescriptor.checker;
    }

    @Override
    public void newConfiguration(DocumentsStorage c)
    {
        // model_id comes from the name: "DR25.DMR.135175" becomes "DMR.135175".
        DR25P45RadioDescriptor.s_newConfiguration(c, getName());
    }
}
