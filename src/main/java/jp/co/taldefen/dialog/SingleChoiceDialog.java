/*
 * Abstract radio-list dialog whose labels and int values are parallel arrays matched by index.
 * Subclasses call setTitle, setItems, setValues and then selectValue before showing; each radio
 * click records the matching label and value, and the Select button passes them to onSelected and
 * closes the dialog.
 */
package jp.co.taldefen.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.taldefen.R;

/**
 * ラジオボタン形式の選択ダイアログの共通処理.
 */
public abstract class SingleChoiceDialog extends BaseDialogFragment {

    /**
     * Until selectValue runs or a row is clicked, selectedItem stays null and selectedValue -1,
     * even though row 0 is shown checked.
     */
    private int selectedIndex = 0;
    private String title = "";
    private String[] items = null;
    private String selectedItem = null;
    private int[] values = null;
    private int selectedValue = -1;

    /**
     * 選択時のイベント.
     * @param item 選択された項目の文字列
     * @param value 入力値
     */
    protected abstract void onSelected(String item, int value);

    /**
     * 選択値を初期設定.
     * @param value 選択値
     */
    protected void selectValue(int value) {
        // Matches the first equal value; with no match, or no values set, row 0 is preselected.
        // For values {10, 20, 30}, selectValue(20) picks index 1 and selectValue(99) picks index
        // 0, storing 10.
        this.selectedIndex = 0;
        if (this.values != null) {
            for (int i = 0; i < this.values.length; i++) {
                if (this.values[i] == value) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }

        // The bounds checks cover arrays of different lengths, leaving the old selection fields
        // untouched when the index falls outside one.
        if (this.items != null && this.selectedIndex < this.items.length) {
            this.selectedItem = this.items[this.selectedIndex];
        }

        if (this.values != null && this.selectedIndex < this.values.length) {
            this.selectedValue = this.values[this.selectedIndex];
        }
    }

    /**
     * 選択リストを指定.
     * @param items 選択リスト
     */
    protected void setItems(String[] items) {
        this.items = items;
    }

    /**
     * 選択値を指定.
     * @param values 入力値
     */
    protected void setValues(int[] values) {
        this.values = values;
    }

    /**
     * タイトルを指定.
     * @param title タイトル
     */
    protected void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog ret = new AlertDialog.Builder(this.getActivity())
        .setTitle(this.title)
        //リスト
        .setSingleChoiceItems(this.items, this.selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items != null) {
                    selectedItem = items[which];
                }
                if (values != null) {
                    selectedValue = values[which];
                }
            }
        })
        // 選択ボタン
        .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSelected(selectedItem, selectedValue);
                // Uses cancel() rather than dismiss(), so the fragment's onCancel also runs after
                // onSelected.
                dialog.cancel();
            }
        })
        .create();

        // 周辺をタップしても消えないようにする
        ret.setCanceledOnTouchOutside(false);

        return ret;

    }
}
