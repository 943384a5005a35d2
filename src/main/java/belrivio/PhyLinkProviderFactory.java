/*
 * Picks a physical link provider from the radio's protocol string: RK and ARG get the COM port
 * provider, DR the network one, and any other value the standard-output provider.
 */
package belrivio;

import gen.radio.RadioDescriptor;

public class PhyLinkProviderFactory {
    public static PhyLinkProvider getProvider(RadioDescriptor descr){
        PhyLinkProvider provider;
        // A switch on a String throws NullPointerException if getProtocolString returns null.
        switch (descr.getProtocolString()) {
            case "RK":
            case "ARG":
                provider = new PhyLinkProviderCOMPort();
                break;
            case "DR":
                provider = new PhyLinkProviderNET();
                break;
            default:
                provider = new PhyLinkProviderSTDIO();
                break;
        }
        return provider;
    }
}
