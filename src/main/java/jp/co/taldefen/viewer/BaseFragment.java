/*
 * Fragment base class giving subclasses empty hide and show hooks.
 */
package jp.co.taldefen.viewer;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

	/** hidden */
	public void onHidden() {}

	/** shown */
	public void onShown() {}
}
