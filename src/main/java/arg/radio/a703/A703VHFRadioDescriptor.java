/*
 * Describes the A703 VHF radio: a 136–174 MHz band, the "ARG" protocol, and a frequency checker.
 * New configurations reuse the UHF model's builder and then override the model id.
 */
package arg.radio.a703;

import gen.configurations.DocumentsStorage;
import gen.radio.RadioDescriptor;

public class A703VHFRadioDescriptor implements RadioDescriptor {
    
    // frequencies on a 5 kHz or 6.25 kHz grid pass, others are rounded down to 6.25 kHz
    private static final FrequencyChecker checker = hz -> {
        // The cast truncates any fractional part. Example: 146_003_000 fits neither grid, so
        // 146_003_000 / 6250 = 23360, and 23360 × 6250 = 146_000_000.
        int hz_int = (int)hz;
        if (0 == (hz_int % 5000))
            return hz_int;
        if (0 == (hz_int % 6250))
            return hz_int;
        hz_int /= 6250;
        hz_int *= 6250;
        return hz_int;
    };
    
    @Override
    public int getFreqLow() { return 136_000_000; }
    @Override
    public int getFreqHigh() { return 174_000_000; }
    @Override
    public String getName() { return "A703.VHF"; }
    
    @Override
    public String getProtocolString() { return "ARG"; }
    
    @Override
    public FrequencyChecker getFrequencyChecker() { return checker; }
    
    @Override
    public void newConfiguration(DocumentsStorage c) {
        // The shared builder runs first so that the model_id set below overwrites its value; an
        // empty "radio_info" collection would make next() throw.
        A703UHFRadioDescriptor.s_newConfiguration(c);
        c.getDocuments("radio_info").iterator().next().setValue("model_id", "135175DMR");
    }
}
