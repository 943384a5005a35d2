/*
 * Shows a blocking JavaFX alert whose kind and buttons come from bits of one int style, and maps
 * the pressed button back to the same bit values.
 */
package gen.gui.messagebox;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Модальное окно сообщения.
 * Биты стиля: YES 0x40000, NO 0x80000, значки ошибки 0x1000000, информации 0x4000000,
 * предупреждения 0x8000000. Без битов YES/NO окно показывает кнопку OK.
 * Возвращает бит нажатой кнопки (YES или NO), для OK - 0.
 */
public class MessageBox {
    public static final int YES = 0x40000;
    public static final int NO = 0x80000;
    public static final int ICON_ERROR = 0x1000000;
    public static final int ICON_INFORMATION = 0x4000000;
    public static final int ICON_WARNING = 0x8000000;

    public static int show(Window owner, String message, String title, int style) {
        // Icon bits are checked in the order error, warning, information, and only the first one
        // set counts. With none set, the alert type stays NONE. Example: ICON_WARNING |
        // ICON_INFORMATION gives a warning.
        Alert.AlertType type = Alert.AlertType.NONE;
        if (0 != (style & ICON_ERROR))
            type = Alert.AlertType.ERROR;
        else if (0 != (style & ICON_WARNING))
            type = Alert.AlertType.WARNING;
        else if (0 != (style & ICON_INFORMATION))
            type = Alert.AlertType.INFORMATION;

        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(null);
        if (null != owner)
            alert.initOwner(owner);
        // The Alert constructor adds default buttons for its type, so they are cleared here. OK is
        // added back only when neither YES nor NO is set.
        alert.getButtonTypes().clear();
        if (0 != (style & YES))
            alert.getButtonTypes().add(ButtonType.YES);
        if (0 != (style & NO))
            alert.getButtonTypes().add(ButtonType.NO);
        if (alert.getButtonTypes().isEmpty())
            alert.getButtonTypes().add(ButtonType.OK);

        // showAndWait blocks until the box closes and, as JavaFX requires, must run on the FX
        // application thread. Pressing OK or closing the window without a button returns 0.
        Optional<ButtonType> res = alert.showAndWait();
        if (res.isPresent() && res.get() == ButtonType.YES)
            return YES;
        if (res.isPresent() && res.get() == ButtonType.NO)
            return NO;
        return 0;
    }
}
