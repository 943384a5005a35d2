/*
 * Same as the 135–175 MHz DR25 model, with a DR50 name.
 */
package arg.radio.dr50;

import gen.radio.dr25.DR25P23RadioDescriptor;

public class DR50P23RadioDescriptor extends DR25P23RadioDescriptor
{
    @Override
    public String getName()
    {
        return "DR50.DMR.135175";
    }
}
