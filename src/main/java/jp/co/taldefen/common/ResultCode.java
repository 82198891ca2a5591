/*
 * Result codes whose integer valueText returns as text, e.g. AUTH_ERROR gives "-2". Values repeat:
 * SUCCESS and CANNOT_EXCHANGE both give "0".
 */
package jp.co.taldefen.common;

public enum ResultCode {
	  SUCCESS(0)
	, AUTH_ERROR(-2)
	, ERROR(-1)

	, CANNOT_EXCHANGE(0)			// 交換できない
	, CAN_EXCHANGE(1)				// 交換できる
	, EXCHANGED(2)					// 交換済み

	, IS_SHOP_DEV(1)
	;

	private int value;

	ResultCode(final int value) {
		this.value = value;
	}

	public String valueText() {
		return Integer.toString(value);
	}
}
