/*
 * Chooses and loads the pane manager for the selected radio descriptor. Both DR50 descriptors get
 * the DR25 manager, and the A73, A74 and A703 UHF and VHF descriptors all get the A73 manager.
 * Each branch builds the manager from the inherited settings tree, center panel and resource
 * bundle, calls load() and then returns it. Any other descriptor ends in an IllegalStateException.
 */
package arg;

import arg.radio.a703.A703UHFRadioDescriptor;
import arg.radio.a703.A703VHFRadioDescriptor;
import arg.radio.a73.A73UHFRadioDescriptor;
import arg.radio.a73.A73VHFRadioDescriptor;
import arg.radio.a73.gui.PanesManagerA73;
import arg.radio.a74.A74UHFRadioDescriptor;
import arg.radio.a74.A74VHFRadioDescriptor;
import arg.radio.dr50.DR50P23RadioDescriptor;
import arg.radio.dr50.DR50P45RadioDescriptor;

import gen.gui.PanesManager;
import gen.radio.RadioDescriptor;
import gen.radio.RadioGUI;
import gen.radio.dr25.gui.PanesManagerDR25;

public class PaneManagerLoader extends RadioGUI.PanesManagerLoader {
    @Override
    public PanesManager load(RadioDescriptor d) {
        // The instanceof tests run in order and the first match returns, so a subclass of a listed
        // descriptor gets that descriptor's manager.
        if (d instanceof DR50P45RadioDescriptor) {
            PanesManager m = new PanesManagerDR25(settings_tree, center_panel, rb);
            // load() runs before return, so callers always receive a populated manager.
            m.load();
            return m;
        }
        if (d instanceof DR50P23RadioDescriptor) {
            PanesManager m = new PanesManagerDR25(settings_tree, center_panel, rb);
            m.load();
            return m;
        }
        if (d instanceof A73UHFRadioDescriptor) {
            PanesManager m = new PanesManagerA73(settings_tree, center_panel, rb);
            m.load();
            return m;
        }
        if (d instanceof A74UHFRadioDescriptor) {
            PanesManager m = new PanesManagerA73(settings_tree, center_panel, rb);
            m.load();
            return m;
        }
        if (d instanceof A74VHFRadioDescriptor) {
            PanesManager m = new PanesManagerA73(settings_tree, center_panel, rb);
            m.load();
            return m;
        }
        if (d instanceof A73VHFRadioDescriptor) {
            PanesManager m = new PanesManagerA73(settings_tree, center_panel, rb);
            m.load();
            return m;
        }
        if (d instanceof A703UHFRadioDescriptor) {
            PanesManager m = new PanesManagerA73(settings_tree, center_panel, rb);
            m.load();
            return m;
        }
        if (d instanceof A703VHFRadioDescriptor) {
            PanesManager m = new PanesManagerA73(settings_tree, center_panel, rb);
            m.load();
            return m;
        }
        // A null descriptor also lands here, because instanceof is false for null.
        throw new IllegalStateException("NO GUI for selected radio model");
    }
}
