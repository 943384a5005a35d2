package arg;

import static arg.Cps.action;
import static arg.Cps.fx;
import static arg.Cps.lookup;
import static arg.Cps.result;
import static arg.Cps.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belrivio.ERRORS;
import com.fazecast.jSerialComm.SerialPort;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.AdditionalEncryptionKey;
import gen.configurations.documents.EncryptionKey;
import gen.prefs.App;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The jobs that talk to a radio, against the stand-in stubs/radio.py.
 */
class RadioJobsTest {

    /**
     * Fires the field's action after setting the text, so the form takes the value as if Enter
     * were pressed.
     */
    private static void type(String id, String v) throws Exception {
        TextField t = lookup(id);
        fx(() -> {
            t.setText(v);
            t.fireEvent(new ActionEvent());
            return null;
        });
    }

    /**
     * Fires through Cps.later, so the test can go on to result() or Cps.answer while the click's
     * job is still running.
     */
    private static void press(String id) throws Exception {
        Button b = lookup(id);
        Cps.later(() -> { b.fire(); return null; });
    }

    /** Read or Write from the Actions menu: its dialog's button, then the result box. */
    private static String run(Cps cps, boolean write) throws Exception {
        fx(() -> {
            if (write)
                cps.main.writeAction(null);
            else
                cps.main.readAction(null);
            return null;
        });
        press("button");
        String r = result();
        fx(() -> { ((Button) lookup("button")).getScene().getWindow().hide(); return null; });
        return r;
    }

    /** Actions › Write encryption keys: its dialog's button, then the result box. */
    private static String writeKeys() throws Exception {
        action(text("key.write_encryption_keys"));
        press("button");
        return result();
    }

    /**
     * The port choice takes effect on the combo's action event. The password needs no event, as
     * PreferencesTest shows by reading it straight after setText.
     */
    private static String a73Password(Cps cps, String pwd) throws Exception {
        fx(() -> { cps.main.prefsFile(null); return null; });
        ComboBox<String> port = lookup("comPortSelector");
        fx(() -> {
            port.getSelectionModel().select("ttyRADIO0");
            port.fireEvent(new ActionEvent());
            ((TextField) lookup("password")).setText(pwd);
            port.getScene().getWindow().hide();
            return null;
        });
        return App.get(App.COM_PORT_NAME, "");
    }

    @Test
    void a73WriteReadPasswordKeysAndRestore() throws Exception {
        try (Stub radio = new Stub("--mode", "a73")) {
            Cps cps = Cps.start("start.a73_choose_uhf");
            // Starts with ttyRADIO0 selected and no radio password.
            assertEquals("ttyRADIO0", a73Password(cps, ""));

            // a port that another program holds: the read says so at once
            SerialPort held = SerialPort.getCommPort("ttyRADIO0");
            assertTrue(held.openPort());
            try {
                assertEquals(text("progress.error_msg") + ": " + ERRORS.getMsg(ERRORS.PORT_OPEN_ERROR), run(cps, false));
            } finally {
                held.closePort();
            }

            cps.open(cps.item(text("key.main_settings")));
            type("station_name", "BASE7");
            cps.open(cps.item(text("key.zone") + " 1"));
            type("zone_name", "North");
            // Both changes go to the radio in one Write.
            assertEquals(text("progress.succ_msg"), run(cps, true));

            cps.open(cps.item(text("key.main_settings")));
            // A local edit that the following Read must overwrite with the radio's BASE7. The zone
            // named North must also come back as a tree item.
            type("station_name", "OTHER");
            assertEquals(text("progress.succ_msg"), run(cps, false));
            cps.open(cps.item(text("key.main_settings")));
            assertEquals("BASE7", fx(() -> ((TextField) lookup("station_name")).getText()));
            assertTrue(fx(() -> cps.item("North")) != null);

            // a radio password: written, then a read without it fails, with it succeeds
            fx(() -> { ((CheckBox) lookup("password_on")).fire(); return null; });
            type("password", "abc");
            assertEquals(text("progress.succ_msg"), run(cps, true));
            // Clears the CPS-side password, so the read is refused with PASSWORD_INCORRECT.
            // Setting it to abc lets the read through.
            a73Password(cps, "");
            assertEquals(text("progress.error_msg") + ": " + ERRORS.getMsg(ERRORS.PASSWORD_INCORRECT), run(cps, false));
            a73Password(cps, "abc");
            assertEquals(text("progress.succ_msg"), run(cps, false));

            // Actions › Write encryption keys
            cps.open(cps.item(text("key.encryption_settings")));
            fx(() -> { ((Button) ((ComboBox<?>) lookup("key_len")).getParent().lookup(".button")).fire(); return null; });
            assertEquals(text("progress.succ_msg"), writeKeys());
            // Waits for the receive line in the stub's log as well, since a success box alone does
            // not show that the radio got the keys.
            radio.waitFor("RX: cmd_enc_keys write");

            // a key read back masked shows an empty field; a new full-length key replaces it on Write
            assertEquals(text("progress.succ_msg"), run(cps, false));
            cps.open(cps.item(text("key.encryption_settings")));
            TextField key = lookup("key_value");
            assertEquals("", fx(() -> {
                ((javafx.scene.control.TableView<?>) lookup("keys_table")).getSelectionModel().select(0);
                return key.getText();
            }));
            fx(() -> { key.setText("0123456789ABCDEF0123456789ABCDEF"); return null; });
            // Searching from the current log length ignores the write logged earlier, so only this
            // new write can match.
            int from = radio.log().length();
            assertEquals(text("progress.succ_msg"), writeKeys());
            Cps.waitFor(() -> radio.log().indexOf("RX: cmd_enc_keys write id=", from) > 0);

            // extra keys in the last bank and no basic keys: written and read back
            DocumentsStorage c = cps.main.getConfiguration();
            fx(() -> {
                // Removing while iterating works because getDocuments returns a copy.
                c.getDocuments(EncryptionKey.TYPE_KEY_SETS).forEach(c::removeDocument);
                Document k = new AdditionalEncryptionKey();
                k.setType(AdditionalEncryptionKey.TYPE_KEY_SETS);
                k.setValue(EncryptionKey.KEY_ID, "0");
                k.setValue(EncryptionKey.KEY_LEN, "32");
                k.setValue(EncryptionKey.KEY_V, "0123456789ABCDEF0123456789ABCDEF");
                k.setValue(AdditionalEncryptionKey.BANK_ID, "15");
                c.saveDocument(k);
                return null;
            });
            assertEquals(text("progress.succ_msg"), writeKeys());
            assertEquals(text("progress.succ_msg"), run(cps, false));
            assertEquals("15", fx(() -> c.getDocuments(AdditionalEncryptionKey.TYPE_KEY_SETS).iterator().next().getValue("bank")));

            // a key that the radio reports with no value: the read fails, and the next job still starts
            fx(() -> {
                // A key with an empty value is written. The radio then reports it back without a
                // value, and the read fails with INCORRECT_ANSWER.
                Document k = EncryptionKey.newConfigurationSection(c, 32);
                k.setValue(EncryptionKey.KEY_V, "");
                c.saveDocument(k);
                return null;
            });
            assertEquals(text("progress.succ_msg"), writeKeys());
            assertEquals(text("progress.error_msg") + ": " + ERRORS.getMsg(ERRORS.INCORRECT_ANSWER), run(cps, false));

            // Actions › Restore radio
            action(text("key.restore_radio"));
            // The job that follows the failed read must still start and ask for confirmation.
            press("button");
            Cps.answer(text("key.radio_restore_confirmation"), ButtonType.YES);
            assertEquals(text("progress.succ_msg"), result());
            radio.waitFor("flash erased");
        }
    }

    @Test
    void drWriteReadRebootAndFirmwareUpdate() throws Exception {
        // The DR stub listens on port 8080.
        try (Stub radio = new Stub("--mode", "dr", "--port", "8080")) {
            Cps cps = Cps.start("start.dr50_choose_uhf");
            fx(() -> { cps.main.prefsFile(null); return null; });
            type("ip_address", "127.0.0.1");
            type("user_name", "admin");
            type("user_pwd", "admin");

            // a radio that was never given a working channel
            assertEquals(text("progress.succ_msg"), run(cps, false));

            cps.open(cps.item(text("key.access_settings")));
            type("dev_name", "ROIP7");
            cps.open(cps.item(text("key.digradio_settings")));
            type("ts1_zone_id", "9");
            assertEquals(text("progress.succ_msg"), run(cps, true));
            // Waits for the stub to confirm that it stored the configuration.
            radio.waitFor("configuration saved");

            cps.open(cps.item(text("key.access_settings")));
            type("dev_name", "X");
            assertEquals(text("progress.succ_msg"), run(cps, false));
            cps.open(cps.item(text("key.access_settings")));
            assertEquals("ROIP7", fx(() -> ((TextField) lookup("dev_name")).getText()));
            cps.open(cps.item(text("key.digradio_settings")));
            assertEquals("9", fx(() -> ((TextField) lookup("ts1_zone_id")).getText()));

            // the radio info's Reboot button
            cps.open(fx(() -> cps.tree().getRoot()));
            press("reboot_btn");
            // Two dialogs come in this order: the confirmation, then the done notice.
            Cps.answer(text("reboot.alert_msg"), ButtonType.YES);
            Cps.answer(text("reboot.ok_msg"), ButtonType.OK);
            radio.waitFor("-- reboot");

            // Actions › Firmware update: the radio fetches the image from the CPS
            action(text("key.fw_update_title"));
            Label avail = lookup("jfx_avail_text");
            // Upload is pressed only once the dialog reports an image as available.
            Cps.waitFor(() -> text("key.avail").equals(avail.getText()));
            press("jfx_upload_btn");
            Cps.answer(text("key.update_confirm"), ButtonType.YES);
            assertEquals(text("progress.succ_msg"), result());
            // The byte count must equal the bundled image's length, so the radio fetched the whole
            // file.
            radio.waitFor("-- update: fetched " + getClass().getResourceAsStream("/cps/updates/drc.roip").readAllBytes().length + " bytes");
        }
    }
}
