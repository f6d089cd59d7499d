/*
 * A ring-signal list preference whose dialog lists ring tone titles from AudioHelper, previews a
 * tone when an item is tapped and reports the choice through its own button listeners. Entries and
 * index-label values are loaded on the first dialog open. selectedIndex holds the highlighted
 * position and is read, together with context and changeListener, by SingleChoiceClickListener,
 * PositiveClickListener, NegativeClickListener and NeutralClickListener. The stored value is the
 * list position as a string, or noValue.
 */
package se.solbetec.appdrive.optionmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;

import se.solbetec.util.AudioHelper;
import se.solbetec.util.PreferenceStore;

public class RingsignalListPreference
		extends TitledListPreference {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	private static final String TAG = RingsignalListPreference.class.getSimpleName();

	/**
	 * Value meaning no choice: onPrepareDialogBuilder maps it to position 0, and
	 * NeutralClickListener reports it.
	 */
	public static String noValue     = "";

	/**
	 * Passed to AudioHelper.getRingtoneTitles; call setRingtoneKey before the first dialog open,
	 * because entries are loaded only while they are still null.
	 */
	String key       = "";
	/**
	 * Highlighted list position; the listeners pass selectedIndex - 1 to AudioHelper.
	 */
	int    selectedIndex;

	//////////////////////////////////////////////////////////////////
	// STORES
	//////////////////////////////////////////////////////////////////
	Preference.OnPreferenceChangeListener changeListener;
	Context context;
	//////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////
	public RingsignalListPreference( Context context ) {
		super( context );
		this.context = context;
	}

	public final void setRingtoneKey( String key ) {
		this.key = key;
	}

	//////////////////////////////////////////////////////////////////
	// SUPERCALLS
	//////////////////////////////////////////////////////////////////
	@Override
	protected void onPrepareDialogBuilder( AlertDialog.Builder builder ) {

		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		// Entries are loaded lazily the first time the dialog is opened
		if( entries == null || entryValues == null ) {
			entries = AudioHelper.getRingtoneTitles( context, key );
			setEntries( entries );
			entries = getEntries();
			// Values are built from the entry count rather than loaded separately.
			entryValues = AudioHelper.createIndexLabels( entries.length );
			setEntryValues( entryValues );
			entryValues = getEntryValues();
		}

		// Throws instead of building a dialog whose arrays disagree.
		if( entries == null || entryValues == null || entries.length != entryValues.length ) {
			throw new IllegalStateException( "ListPreference requires an entries array and an entryValues array which are both the same length:" + "entries=" + entries + ":entryValues=" + entryValues + ":entries.length=" + ( entries == null ? "nulla" : entries.length ) + ":entryValues.length=" + ( entryValues == null ? "nulla" : entryValues.length ) );
		}

		// Runs first so TitledListPreference adds the custom title; the builder calls below then
		// replace the list and buttons the superclass set.
		super.onPrepareDialogBuilder( builder );

		final String selectedValue = getValue();
		// A stored value such as "3" highlights position 3, and noValue highlights position 0; a
		// null or non-numeric value makes parseInt throw.
		selectedIndex = ( noValue.equals( selectedValue ) ) ? 0 : Integer.parseInt( selectedValue );

		builder.setSingleChoiceItems( entries, selectedIndex, new SingleChoiceClickListener( this ) );
		builder.setNegativeButton( super.getNegativeButtonText(), new NegativeClickListener( this ) );
		builder.setPositiveButton( super.getPositiveButtonText(), new PositiveClickListener( this ) );
		// The neutral button is labelled with savedValue from TitledListPreference.
		builder.setNeutralButton( savedValue, new NeutralClickListener( this ) );

	}

	@Override
	public void setEntries( CharSequence[] entries ) {
		super.setEntries( entries );
		// Both setters reset selectedIndex from the stored ring-signal index using its absolute
		// value, e.g. "-2" gives 2 and a missing key gives the default 0; onPrepareDialogBuilder
		// later overwrites it from getValue().
		String value = PreferenceStore.getString( context, "gCallRingsignalIndexKey", "0" );
		selectedIndex = ( "".equals( value ) ) ? 0 : ( ( Integer.parseInt( value ) >= 0 ) ? Integer.parseInt( value ) : -Integer.parseInt( value ) );
	}

	@Override
	public void setEntryValues( CharSequence[] entryValues ) {
		super.setEntryValues( entryValues );
		String value = PreferenceStore.getString( context, "gCallRingsignalIndexKey", "0" );
		selectedIndex = ( "".equals( value ) ) ? 0 : ( ( Integer.parseInt( value ) >= 0 ) ? Integer.parseInt( value ) : -Integer.parseInt( value ) );
	}

	@Override
	public void setOnPreferenceChangeListener( Preference.OnPreferenceChangeListener onPreferenceChangeListener ) {
		// Kept so the dialog button listeners can call it directly.
		changeListener = onPreferenceChangeListener;
		super.setOnPreferenceChangeListener( onPreferenceChangeListener );
	}

}
