/*
 * Shows the preference screen loaded from an XML resource in onCreate and, once the activity
 * exists, clears the divider of the fragment's list view.
 */
package unnamed;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import net.ia.iawriter.R;

public class SettingsFragment extends PreferenceFragment {
	/*
	 * Removes the divider of the preference list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View rootView = getView();

		// These checks cover a missing view or a layout without the android list id; in either
		// case nothing is changed.
		if (rootView != null) {
			ListView list = (ListView) rootView.findViewById(android.R.id.list);

			if (list != null) {
				list.setDivider(null);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
	}
}
