/*
 * Reuses the 470 MHz DR25 model, with a 430 MHz lower bound and a DR50 name.
 */
package arg.radio.dr50;

import gen.radio.dr25.DR25P45RadioDescriptor;

public class DR50P45RadioDescriptor extends DR25P45RadioDescriptor
{
    @Override
    public int getFreqLow()
    {
        return 430000000;
    }

    @Override
    public String getName()
    {
        return "DR50.DMR.430470";
    }
}
