/*
 * A list preference that, each time its dialog is built, replaces its entries with the TTS
 * controller's display names and its values with the controller's locale ids, then lets
 * TitledListPreference add the custom title. If either array is missing or the two lengths differ,
 * a one-item placeholder is shown instead, so ListPreference never receives mismatched arrays.
 * Each instance also takes a sequence number from a shared static counter.
 */
package se.solbetec.appdrive.optionmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;

import se.solbetec.appdrive.AppAdmin;

/**
 * List preference whose entries are reloaded from the TTS controller every time the dialog opens.
 * Display names are the entries and locale ids the values.
 */
public class AppListPreference
		extends TitledListPreference {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	private static final String TAG = AppListPreference.class.getSimpleName();

	/**
	 * Counts constructed instances; the constructor copies the new count into instanceNumber, so
	 * the third instance built gets 3.
	 */
	static int instanceCount  = 0;

	Context context;
	int     instanceNumber = 0;

	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	public AppListPreference( Context context ) {
		super( context );
		this.context = context;
		instanceCount++;
		instanceNumber = instanceCount;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	protected void onPrepareDialogBuilder( AlertDialog.Builder builder ) {

		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		// The arrays read just above are replaced by fresh controller data on every dialog open.
		entries = AppAdmin.getInstance().getTtsController().getDisplayNames();
		entryValues = AppAdmin.getInstance().getTtsController().getLocaleIds();

		setEntries( entries );
		setEntryValues( entryValues );

		// Read back through the getters so the check below tests what the preference now holds.
		entries = getEntries();
		entryValues = getEntryValues();

		// Placeholder until the list data is available
		if( entries == null || entryValues == null || entries.length != entryValues.length ) {

			// One entry and one value keep both arrays the same length; choosing it stores the
			// value "1".
			entries = new CharSequence[]{"Waiting for update. Press cancel and open dialog again"};
			entryValues = new CharSequence[]{"1"};

			setEntries( entries );
			setEntryValues( entryValues );
		}
		// Called last so the superclass builds the dialog from the arrays set above.
		super.onPrepareDialogBuilder( builder );
	}

	@Override
	public void setEntries( CharSequence[] entries ) {
		super.setEntries( entries );
	}

	@Override
	public void setEntryValues( CharSequence[] entryValues ) {
		super.setEntryValues( entryValues );
	}

	@Override
	public void setOnPreferenceChangeListener( Preference.OnPreferenceChangeListener onPreferenceChangeListener ) {
		super.setOnPreferenceChangeListener( onPreferenceChangeListener );
	}

}
