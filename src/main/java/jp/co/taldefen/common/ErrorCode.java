/*
 * Error codes whose string value equals the constant's name; fromCode turns a code string back
 * into a constant.
 */
package jp.co.taldefen.common;

/**
 * エラーコードを定義するEnum
 */
public enum ErrorCode {
		E01("E01")
	, 	E02("E02")
	,	E03("E03")
	,	E03T("E03T")
	,	E03S("E03S")
	,	E04("E04")
	,	E05("E05")
	,	E06("E06")
	,	E07("E07")
	,	E50("E50")
	,	E99("E99")
	, 	E60("E60")
	;
	private String code = null;

	/** コード値の文字列 */
	ErrorCode(final String code) {
		this.code = code;
	}

	/**
	 * Only E01–E07 and E60 are matched. E03T, E03S, E50, E99, unknown strings and null all give
	 * E05, e.g. fromCode("E99") returns E05.
	 */
	public static ErrorCode fromCode(final String code) {
		final ErrorCode ret;
		if (E01.code.equals(code)) {
			ret = E01;
		} else if (E02.code.equals(code)) {
			ret = E02;
		} else if (E03.code.equals(code)) {
			ret = E03;
		} else if (E04.code.equals(code)) {
			ret = E04;
		} else if (E05.code.equals(code)) {
			ret = E05;
		} else if (E06.code.equals(code)) {
            ret = E06;
        } else if (E07.code.equals(code)) {
            ret = E07;
        }else if (E60.code.equals(code)) {
			ret = E60;
		} else {
			ret = E05;
		}

		return ret;
	}
}
