/*
 * Abstract date picker fragment: subclasses may preset year, month and day, and onCreateDialog
 * resolves them into a DatePickerDialog that reports the chosen date to the subclass's onDateSet.
 */
package jp.co.taldefen.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Calendar;

/**
 * 日付選択ダイアログの基底クラス.
 */
public abstract class DateDialogBase extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

    //指定日付
    private int year = -1;
    /**
     * A value of -1 marks a field as unset; month is zero-based like Calendar.MONTH, so March is
     * 2.
     */
    private int month = -1;
    private int day = -1;

    protected void setDay(int day) {
        this.day = day;
    }

    protected void setMonth(int month) {
        this.month = month;
    }

    protected void setYear(int year) {
        this.year = year;
    }


    /**
     * 処理を初期化.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();

        // 日付未指定時は現在日付を指定
        if (this.year < 0) {
            this.year = calendar.get(Calendar.YEAR);
        }
        if (this.month < 0) {
            this.month = calendar.get(Calendar.MONTH);
        }
        if (this.day < 0) {
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // Arguments win over both the setters and today's date: a key present in the Bundle
        // replaces the value, and a missing key keeps it.
        Bundle args = this.getArguments();
        if (args != null) {
            this.year = args.getInt("args_key_year", this.year);
            this.month = args.getInt("args_key_month", this.month);
            this.day = args.getInt("args_key_day", this.day);
        }

        DatePickerDialog dlg = new DatePickerDialog(getActivity(), this, this.year, this.month, this.day);
        // 周辺をタップしても消えないようにする
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

}
