/*
 * Runs the standalone updater's main on a daemon thread against the Python radio script in DR mode
 * on port 2323, then fills in the address and credentials. It checks availability, starts the
 * upload, confirms the dialog and waits for the success message. Finally it checks that the script
 * logged receiving as many bytes as the bundled drc.roip resource holds. The script is ended by
 * try-with-resources, even when an assertion fails.
 */
package gen.radio.dr25.updater;

import static arg.Cps.fx;
import static arg.Cps.lookup;
import static arg.Cps.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import arg.Cps;
import arg.Stub;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class UpdaterTest {

    @Test
    void theStandaloneUpdaterServesTheImageToTheRadio() throws Exception {
        try (Stub radio = new Stub("--mode", "dr", "--port", "2323")) {
            // main runs on its own thread so the test thread stays free to drive the window; as a
            // daemon, that thread cannot keep the JVM alive.
            Thread t = new Thread(() -> Main.main(new String[0]));
            t.setDaemon(true);
            t.start();
            // Polls every 50 ms until AppInstance reports an application, and only then looks up
            // controls.
            while (gen.radio.AppInstance.getApp() == null)
                Thread.sleep(50);
            for (String[] f : new String[][] {{"ip_address", "127.0.0.1"}, {"user_name", "admin"}, {"user_pwd", "admin"}}) {
                TextField field = lookup(f[0]);
                fx(() -> {
                    field.setText(f[1]);
                    // Each value is committed with an action event, as in PreferencesTest.
                    field.fireEvent(new ActionEvent());
                    return null;
                });
            }
            Button upload = lookup("jfx_upload_btn");
            // The first press is followed by a wait until the availability label reads the
            // key.avail text.
            fx(() -> { upload.fire(); return null; });
            Label avail = lookup("jfx_avail_text");
            Cps.waitFor(() -> text("key.avail").equals(avail.getText()));
            Button start = lookup("jfx_upload_btn");
            // Fired through later rather than fx, because the confirmation it opens is answered
            // with YES on the next line.
            Cps.later(() -> { start.fire(); return null; });
            Cps.answer(text("key.update_confirm"), ButtonType.YES);
            assertEquals(text("progress.succ_msg"), Cps.result());
            // The expected log line embeds the byte length of the bundled drc.roip image.
            radio.waitFor("-- update: fetched " + getClass().getResourceAsStream("/cps/updates/drc.roip").readAllBytes().length + " bytes");
        }
    }
}
