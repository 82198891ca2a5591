/*
 * Dialog kinds; ALERT's name serves as the error dialog's fragment tag.
 */
package jp.co.taldefen.common;

public enum DialogType {
	BASE,
	ALERT,
	RADIO,
	PICKER,

	PUSH_DIALOG,
	PUSH_NOTIFICATION;

	public static DialogType[] copyValues() {
		return DialogType.values().clone();
	}
}
