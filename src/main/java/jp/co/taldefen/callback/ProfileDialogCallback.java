package jp.co.taldefen.callback;

/**
 * onSexSelected receives the chosen item's name and value. onBirthSet receives year, month (1 to
 * 12) and day.
 */
public interface ProfileDialogCallback {
    void onSexSelected(String name, int id);
    void onBirthSet(int year, int month, int day);
}
