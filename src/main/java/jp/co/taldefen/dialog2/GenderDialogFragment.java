/*
 * Gender single-choice dialog that preselects a value, lets the user pick one and hands the label
 * and id to the host activity.
 */
package jp.co.taldefen.dialog2;

import android.app.Dialog;
import android.os.Bundle;

import jp.co.taldefen.R;
import jp.co.taldefen.callback.ProfileDialogCallback;
import jp.co.taldefen.dialog.SingleChoiceDialog;

public class GenderDialogFragment extends SingleChoiceDialog {
  private ProfileDialogCallback listener;

  /**
   * 選択結果をActivityへ通知する。
   * @param name 選択項目名。
   * @param id 選択値。
   */
  @Override
  protected void onSelected(String name, int id) {
    listener.onSexSelected(name, id);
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
    // Labels and ids come from two resource arrays, set on each creation before the dialog is
    // built.
    setTitle(getString(R.string.dialog_gender_title));
    setItems(getResources().getStringArray(R.array.gender_items));
    setValues(getResources().getIntArray(R.array.gender_id_items));
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int defaultValue = getResources().getInteger(R.integer.gender_default);
    // The "checked_id" argument wins; without arguments or that key, the gender_default resource
    // value is selected.
    int value = (getArguments() != null) ? getArguments().getInt("checked_id", defaultValue) : defaultValue;
    // The selection is set before super.onCreateDialog runs.
    selectValue(value);

    return super.onCreateDialog(savedInstanceState);
  }
}
