/*
 * Shows a fixed-size window with a host label above a progress bar that tracks a caller-supplied
 * DoubleProperty. The constructor binds the bar to that property and listens for the value to
 * reach exactly 1.0, then closes the window on the JavaFX application thread. Callers drive
 * progress by setting the property and must show the stage themselves.
 */
package gen.radio.dr25.updater;

import gen.RBundle;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class ProgressWindow extends Stage {
    public ProgressWindow(String host, DoubleProperty p) {
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(5);
        grid.setHgap(5);

        Label hostLabel = new Label(host);
        GridPane.setConstraints(hostLabel, 1, 0);
        GridPane.setColumnSpan(hostLabel, 2);
        grid.getChildren().add(hostLabel);

        ProgressBar progressBar = new ProgressBar(0.0);
        progressBar.setMinWidth(330);
        GridPane.setColumnSpan(progressBar, 2);
        GridPane.setConstraints(progressBar, 1, 1);
        grid.getChildren().add(progressBar);

        Scene scene = new Scene(grid, 360, 50);

        setResizable(false);
        setTitle(RBundle.get().getString("key.update_in_progress"));
        setScene(scene);

        progressBar.progressProperty().bind(p);
        p.addListener((Observable observable) -> {
            // The check uses exact equality, so a final value such as 0.9999 never closes the
            // window.
            if (((DoubleProperty)observable).get() == 1.0)
                doClose();
        });
    }

    private void doClose() {
        // The close is posted with runLater because the listener runs on whichever thread set the
        // property.
        Platform.runLater(() -> {
            close();
        });
    }
}
