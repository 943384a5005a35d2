/*
 * A text field for entering a frequency: edits are filtered so only digits and a decimal point get
 * in, and when the field loses focus the text is parsed against the current radio's frequency
 * range, passed through the radio's frequency checker and rewritten in Hz. Text that fails to
 * parse is replaced by the checked lower bound.
 */
package gen.gui;

import gen.gui.utils.FrequencyParser;
import gen.radio.Radio;
import gen.radio.RadioDescriptor;

import javafx.scene.control.TextField;

import belrivio.PRINT;

public class FrequencyTextField extends TextField {
	private final static String POINT = ".";

	public FrequencyTextField() {
		focusedProperty().addListener((observable, oldValue, newValue) -> {
			// Gaining focus needs nothing; only losing focus commits the value.
			if (newValue) {
				return;
			}
			RadioDescriptor d = Radio.getDescriptor();
			RadioDescriptor.FrequencyChecker checker = d.getFrequencyChecker();
			try {
				double hz = FrequencyParser.toHz(getText(), d.getFreqLow(), d.getFreqHigh());
				PRINT.LN(hz);
				hz = checker.check(hz);
				setText(FrequencyParser.hzToFormat(FrequencyParser.HZ, (int) hz));
			} catch (IllegalArgumentException iae) {
				setText(Integer.toString((int) checker.check(d.getFreqLow())));
			}
		});
	}

	public static boolean isNumeric(String value) {
		return value.matches("\\d+(\\.\\d+)?");
	}

	/**
	 * start and end are not used; for example "7", "12.5" and "." pass, while "a" and "1.2.3" are
	 * rejected, and an empty fragment passes so that deletions still work.
	 */
	private boolean isInputCorrect(int start, int end, String text) {

		if (text.isEmpty()) {
			return true;
		}


		if (text.matches("[a-z]")) {
			return false;
		}


		if (text.contentEquals(POINT)) {
			return true;
		}


		return isNumeric(text);
	}

	@Override
	public void replaceSelection(String text) {
		if (isInputCorrect(0, 0, text)) {
			super.replaceSelection(text);
		}
	}

	@Override
	public void replaceText(int start, int end, String text) {
		if (isInputCorrect(start, end, text)) {
			super.replaceText(start, end, text);
		}

	}
}
