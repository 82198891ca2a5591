/*
 * Maps each error code to the title and message string resources shown in an error dialog.
 * fromCode turns a raw code string into an ErrorCode and then into one of these constants, falling
 * back to SYSTEM, and the getters hand the code and resource IDs to whoever builds the dialog.
 */
package jp.co.taldefen.dialog;

import jp.co.taldefen.R;
import jp.co.taldefen.common.ErrorCode;

/**
 * エラーダイアログの種別を定義.
 */
public enum ErrorType {
    SERVER              (ErrorCode.E01,  R.string.dialog_e01_title,  R.string.dialog_e01_message),
    IF_CONNECT          (ErrorCode.E02,  R.string.dialog_e02_title,  R.string.dialog_e02_message),
    NW_CONNECT_TIMEOUT  (ErrorCode.E03T, R.string.dialog_e03t_title,  R.string.dialog_e03t_message),
    NW_CONNECT          (ErrorCode.E03,  R.string.dialog_e03_title,  R.string.dialog_e03_message),
    NW_CONNECT_STARTUP  (ErrorCode.E03S, R.string.dialog_e03s_title,  R.string.dialog_e03s_message),

    INTERNAL            (ErrorCode.E04,  R.string.dialog_e04_title,  R.string.dialog_e04_message),
    SYSTEM              (ErrorCode.E05,  R.string.dialog_e05_title,  R.string.dialog_e05_message),
    LOCATION            (ErrorCode.E06,  R.string.dialog_e06_title,  R.string.dialog_e06_message),
    AUTH                (ErrorCode.E07,  R.string.dialog_e07_title,  R.string.dialog_e07_message),
    ANTS_CONNECT        (ErrorCode.E50,  R.string.dialog_e50_title,  R.string.dialog_e50_message),

    VIDEO               (ErrorCode.E60,  R.string.dialog_e60_title,  R.string.dialog_e60_message),
    USR_REGIST_ERROR    (ErrorCode.E99,  R.string.dialog_regist_err_title,  R.string.dialog_regist_err_body);

    /**
     * Set once by the constructor; no setter exists, so each constant keeps its code and resource
     * IDs.
     */
    private ErrorCode code;
    private int titleRes;
    private int messageRes;

    public static ErrorType fromCode(String code) {
        ErrorCode err = ErrorCode.fromCode(code);
        // SYSTEM is the fallback: any ErrorCode without a case below, such as E05, E50 or E99,
        // returns it, so fromCode never yields ANTS_CONNECT or USR_REGIST_ERROR.
        ErrorType res = SYSTEM;

        // For example, a string that ErrorCode.fromCode resolves to E03T yields
        // NW_CONNECT_TIMEOUT, with the dialog_e03t title and message.
        switch (err) {
            case E01:
                res = SERVER;
                break;
            case E02:
                res = IF_CONNECT;
                break;
            case E03:
                res = NW_CONNECT;
                break;
            case E03T:
                res = NW_CONNECT_TIMEOUT;
                break;
            case E03S:
                res = NW_CONNECT_STARTUP;
                break;
            case E04:
                res = INTERNAL;
                break;
            case E06:
                res = LOCATION;
                break;
            case E07:
                res = AUTH;
                break;
            case E60:
                res = VIDEO;
                break;
            default:
                break;
        }

        return res;
    }

    private ErrorType(ErrorCode code, int title, int message) {
        this.code = code;
        this.titleRes = title;
        this.messageRes = message;
    }

    /**
     * Returns a fresh clone of the constants array in declaration order, so a caller may reorder
     * or overwrite it without affecting other callers.
     */
    public static ErrorType[] copyValues() {
        return ErrorType.values().clone();
    }

    /**
     * エラーコードを取得.
     *
     * @return エラーコード
     */
    public ErrorCode getCode() {
        return this.code;
    }

    /**
     * エラーメッセージ用の文字列リソースID を取得.
     *
     * @return 文字列リソースID
     */
    public int getMessageRes() {
        return this.messageRes;
    }

    /**
     * エラータイトル用の文字列リソースID を取得.
     *
     * @return 文字列リソースID
     */
    public int getTitleRes() {
        return this.titleRes;
    }
}
