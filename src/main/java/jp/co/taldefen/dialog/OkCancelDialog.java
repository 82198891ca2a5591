/*
 * Confirmation dialog fragment whose title, message, left icon and button labels come from its
 * arguments Bundle, and whose outcome goes to the hosting activity through DialogCallback.
 * onCreate takes the activity as listener, onCreateDialog builds the AlertDialog, and the button
 * handlers, onCancel and onDismiss report the result. The notifyDismiss flag, shared between the
 * button handlers and onDismiss, makes a button press report only onConfirm or onCancel, while any
 * other close also reports onDismiss.
 */
package jp.co.taldefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.taldefen.R;
import jp.co.taldefen.callback.DialogCallback;

/**
 * メッセージ本文（画像＋文字列）と、Ok/Cancel ボタンを持つダイアログ.
 */
public class OkCancelDialog extends BaseDialogFragment {
    /**
     * Holds a string resource ID, not text, for the positive button label, with R.string.positive
     * used when absent; the negative key works the same way with R.string.negative.
     */
    protected final static String KEY_BUTTON_POSITIVE = "jp.co.taldefen.dialog.button.positive";
    /** メッセージ文字列の引数用キー. */
    protected final static String KEY_MESSAGE = "jp.co.taldefen.dialog.message";
    protected final static String KEY_BUTTON_NEGATIVE = "jp.co.taldefen.dialog.button.negative";
    /** アイコンの引数用キー（画像）. */
    protected final static String KEY_ICON = "jp.co.taldefen.dialog.icon";

    /** タイトルの引数用キー（文字列）. */
    protected final static String KEY_TITLE = "jp.co.taldefen.dialog.title";

    private DialogCallback listener;
    private boolean notifyDismiss = true;

    /**
     * キャンセル時にリスナーへ通知.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on a back press, which leaves notifyDismiss true, so the listener later receives
        // onDismiss as well.
        this.listener.onCancel();
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement DialogCallback; otherwise creation fails here rather
        // than at the first callback.
        if (!(this.getActivity() instanceof DialogCallback)) {
            throw new ClassCastException("activity does not implement OkCancelListener.");
        }

        this.listener = (DialogCallback) this.getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read without a null check, so the dialog must be created with an arguments
        // Bundle.
        Bundle args = this.getArguments();
        Activity parent = this.getActivity();

        AlertDialog.Builder dlg = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = (LayoutInflater) parent
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View vs = inflater.inflate(R.layout.dialog_base,
                (ViewGroup) parent.findViewById(R.id.dialog_root));

        if (args.containsKey(KEY_TITLE)) {
            dlg.setTitle(args.getString(KEY_TITLE));
        }

        TextView tvBody = (TextView) vs.findViewById(R.id.alert_body);
        // アイコンと文字列を設定
        if (args.containsKey(KEY_MESSAGE)) {
            tvBody.setText(args.getString(KEY_MESSAGE));
        }

        if (args.containsKey(KEY_ICON)) {
            // The icon argument is a drawable resource ID placed left of the message text at its
            // intrinsic size.
            tvBody.setCompoundDrawablesWithIntrinsicBounds(args.getInt(KEY_ICON), 0, 0, 0); // 左アイコン
        }

        dlg.setView(vs);
        // ボタン選択時に notify を行わないようにする
        dlg.setNegativeButton(
            args.containsKey(KEY_BUTTON_NEGATIVE) ? args.getInt(KEY_BUTTON_NEGATIVE) : R.string.negative,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared before the dismiss that follows the click, so onDismiss skips its
                    // callback and the listener hears only onCancel.
                    notifyDismiss = false;
                    listener.onCancel();
                }
            }
        );
        dlg.setPositiveButton(
                args.containsKey(KEY_BUTTON_POSITIVE) ? args.getInt(KEY_BUTTON_POSITIVE) : R.string.positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyDismiss = false;
                        listener.onConfirm();
                    }
                }
            );

        Dialog ret = dlg.create();
        // 周辺をタップしても消えないようにする
        ret.setCanceledOnTouchOutside(false);

        return ret;
    }

    /**
     * 正常にボタン選択されなかった場合は DialogCallback.onDismiss を実行.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.notifyDismiss) {
            this.listener.onDismiss();
        }
    }
}
