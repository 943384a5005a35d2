/*
 * Builds a fresh configuration for each of ten descriptors from the DR50, DR25, A73, A74 and A703
 * families. For each one it checks the channel count, a single radio_info document, the model id
 * for ARG-protocol models and that every channel's receive and transmit frequencies lie within the
 * descriptor's band. A second test checks that DR frequencies are rounded down and checks one
 * descriptor's name.
 */
package gen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arg.radio.a703.A703UHFRadioDescriptor;
import arg.radio.a703.A703VHFRadioDescriptor;
import arg.radio.a73.A73UHFRadioDescriptor;
import arg.radio.a73.A73VHFRadioDescriptor;
import arg.radio.a74.A74UHFRadioDescriptor;
import arg.radio.a74.A74VHFRadioDescriptor;
import arg.radio.dr50.DR50P23RadioDescriptor;
import arg.radio.dr50.DR50P45RadioDescriptor;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.DocumentsStorageLinkedHashSet;
import gen.radio.dr25.DR25P23RadioDescriptor;
import gen.radio.dr25.DR25P45RadioDescriptor;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RadioDescriptorsTest {

    @BeforeAll
    static void bundle() throws Exception {
        gen.RBundle.set(new java.util.PropertyResourceBundle(RadioDescriptorsTest.class.getResourceAsStream("/lang_ru.properties")));
    }

    @Test
    void newConfigurationPutsEveryChannelInsideTheBand() {
        RadioDescriptor[] all = {new DR50P45RadioDescriptor(), new DR50P23RadioDescriptor(),
            new DR25P45RadioDescriptor(), new DR25P23RadioDescriptor(),
            new A73UHFRadioDescriptor(), new A73VHFRadioDescriptor(), new A74UHFRadioDescriptor(),
            new A74VHFRadioDescriptor(), new A703UHFRadioDescriptor(), new A703VHFRadioDescriptor()};
        for (RadioDescriptor d : all) {
            // Radio's static descriptor is set to d before d builds its configuration, as in the
            // other tests that call newConfiguration.
            Radio.setDescriptor(d);
            DocumentsStorage s = new DocumentsStorageLinkedHashSet();
            d.newConfiguration(s);
            Set<Document> chans = s.getDocuments("chan_setts");
            // DR-protocol descriptors give 8 channels and all others give 16; d.getName() in the
            // message identifies the failing descriptor.
            assertEquals("DR".equals(d.getProtocolString()) ? 8 : 16, chans.size(), d.getName());
            assertEquals(1, s.getDocuments("radio_info").size(), d.getName());
            // The expected model id is chosen by the upper band edge: exactly 174_000_000 selects
            // the first string, and any other edge selects the second.
            if ("ARG".equals(d.getProtocolString()))
                assertEquals(d.getFreqHigh() == 174_000_000 ? "135175DMR" : "400480DMR",
                    s.getDocuments("radio_info").iterator().next().getValue("model_id"), d.getName());
            for (Document c : chans) {
                for (String k : new String[] {"rx_freq", "tx_freq"}) {
                    // A missing value reads as 0, so a channel lacking it fails unless the band
                    // starts at 0.
                    int f = c.getValueInt(k, 0);
                    assertTrue(f >= d.getFreqLow() && f <= d.getFreqHigh(), d.getName() + " " + k + " " + f);
                }
            }
        }
    }

    @Test
    void drFrequenciesAreRoundedDownToTheStep() {
        RadioDescriptor.FrequencyChecker c = new DR50P23RadioDescriptor().getFrequencyChecker();
        // 145_009_999 comes back as 145_006_250, 3_749 lower, so a frequency between steps is
        // never rounded up.
        assertEquals(145_006_250, (int) c.check(145_009_999));
        assertEquals("DR50.DMR.430470", new DR50P45RadioDescriptor().getName());
    }
}
