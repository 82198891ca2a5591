/*
 * Birth-date picker that reports a past date to the host activity and rejects other dates with a
 * centered toast.
 */
package jp.co.taldefen.dialog2;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.Toast;

import java.util.GregorianCalendar;

import jp.co.taldefen.R;
import jp.co.taldefen.callback.ProfileDialogCallback;
import jp.co.taldefen.dialog.DateDialogBase;

public class DatePickerFragment extends DateDialogBase {
  private ProfileDialogCallback listener;

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    GregorianCalendar today = new GregorianCalendar();
    GregorianCalendar select = new GregorianCalendar();
    // Only the date fields are replaced, so select keeps the time of day read just after today's.
    // Picking today's date is therefore not before today and is rejected like a future date.
    select.set(year, month, day);
    if(select.before(today)) {
      // The picker's month is zero-based; March arrives as 2 and is passed on as 3.
      listener.onBirthSet(year, month + 1, day);
    } else {
      Toast toast = Toast.makeText(view.getContext(), R.string.dialog_err_future_message, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The host activity must implement ProfileDialogCallback, or creation fails.
    if(getActivity() instanceof ProfileDialogCallback) {
      listener = (ProfileDialogCallback) getActivity();
    } else {
      throw new ClassCastException("activity does not implement DialogListener.");
    }

    // Opens at 1 January 1980.
    setYear(1980);
    setMonth(0);
    setDay(1);
  }
}
