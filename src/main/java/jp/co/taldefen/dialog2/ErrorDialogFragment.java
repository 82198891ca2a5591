/*
 * Shows at most one error alert at a time while the app is in the foreground, with a message built
 * from the error type and its code. The active flag and isDialogShowing block a second show until
 * dismissal. The error type is saved in the instance state so a recreated dialog can rebuild
 * itself. OK broadcasts an app-finish action for some error types, and both OK and back-key cancel
 * report to the listener.
 */
package jp.co.taldefen.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.taldefen.R;
import jp.co.taldefen.callback.ErrorDialogListener;
import jp.co.taldefen.common.ActivityTracker;
import jp.co.taldefen.common.DialogType;
import jp.co.taldefen.common.ErrorCode;
import jp.co.taldefen.dialog.BaseDialogFragment;
import jp.co.taldefen.dialog.ErrorType;

public class ErrorDialogFragment extends BaseDialogFragment {
	private ErrorType errorType;

	private boolean active = false;
	private ErrorDialogListener listener = null;

	public boolean isActive() {
		return this.active;
	}

	public void setListener(ErrorDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Synchronized on this instance, so concurrent calls see active already set by the first and
	 * only one dialog is shown.
	 */
	public synchronized void showError(final ErrorType errorType, final FragmentManager fm) {
		/**
		 * 1．エラーダイアログ表示は、アプリがフォアグラウンドの時のみ
		 */
		if (!ActivityTracker.isAppForeground()) return;

		/**
		 * 2．エラーダイアログ表示済みの場合、ただ１つのインスタンスを表示する
		 */
		if (fm != null && !this.isDialogShowing() && !this.active) {
			this.errorType = errorType;
			this.active = true;

			this.show(fm, DialogType.ALERT.toString());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle arg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Set here too, so a dialog recreated by the system counts as active.
		this.active = true;

		// After recreation the field is empty, and the type comes from the bundle written in
		// onSaveInstanceState.
		if (this.errorType == null && arg != null) {
			this.errorType = (ErrorType) arg.getSerializable("KEY_ERROR_TYPE");
		}

		builder.setTitle(this.errorType.getTitleRes());

		ErrorCode code = this.errorType.getCode();
		String msg = getActivity().getString(this.errorType.getMessageRes());
		// Codes E01–E07 get their name appended, e.g. "(E04)". E03S is shown as "(E03)", and E03T,
		// E50, E60 and E99 add nothing.
		if (code == ErrorCode.E01 || code == ErrorCode.E02
				|| code == ErrorCode.E03 || code == ErrorCode.E04
				|| code == ErrorCode.E05 || code == ErrorCode.E06|| code == ErrorCode.E07) {
			msg += "(" + this.errorType.getCode() + ")";

		} else if (code == ErrorCode.E03S) {
			msg += "(E03)";
		}
		builder.setMessage(msg);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {
				final Intent intent = new Intent();

				// 特定のエラー種別ではアプリ終了を通知する
				if (errorType == ErrorType.NW_CONNECT_TIMEOUT || errorType == ErrorType.NW_CONNECT_STARTUP
						|| errorType == ErrorType.INTERNAL || errorType == ErrorType.SYSTEM) {
					// Sent through LocalBroadcastManager, so only receivers registered in this
					// process for that action get it.
					intent.setAction("jp.co.taldefen.APP_FINISH");
					LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
							.sendBroadcast(intent);
				}

				if (listener != null) {
					listener.onErrorAnswered(errorType);
				}

				// onDismiss resets it too, after a cancel.
				active = false;
				dismiss();
			}
		});

		// Back-key cancel notifies onErrorAnswered; touching outside cannot cancel.
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.onErrorAnswered(errorType);
						}
					}
				});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs after both OK and cancel, so onErrorDismissed always follows onErrorAnswered.
		super.onDismiss(dialog);
		this.active = false;
		if (this.listener != null) {
			this.listener.onErrorDismissed(this.errorType);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		// Same key that onCreateDialog reads back.
		savedInstanceState.putSerializable("KEY_ERROR_TYPE", this.errorType);

	}
}
