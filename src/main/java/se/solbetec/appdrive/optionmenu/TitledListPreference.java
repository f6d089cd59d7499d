/*
 * ListPreference whose dialog uses a custom title view inflated from a layout, showing the title
 * passed to setDialogTitle in black text. Subclasses get this title by calling
 * super.onPrepareDialogBuilder; the savedValue field is declared here for subclasses, and
 * RingsignalListPreference uses it as a button label.
 */
package se.solbetec.appdrive.optionmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import se.solbetec.apprite.R;

public class TitledListPreference
		extends ListPreference {

	//////////////////////////////////////////////////////////////////
	// FIELDS
	//////////////////////////////////////////////////////////////////
	private static final String TAG = TitledListPreference.class.getSimpleName();

	CharSequence dialogTitle;
	String       savedValue;

	public TitledListPreference( Context context ) {
		super( context );
	}

	@Override
	protected void onPrepareDialogBuilder( AlertDialog.Builder builder ) {
		super.onPrepareDialogBuilder( builder );
		// Inflated with a null parent, so the title view takes no layout params from a container.
		View customView = LayoutInflater.from( getContext() ).inflate( R.layout.custom_dialog_title_simple, null );
		builder.setCustomTitle( customView );
		TextView tv = (TextView) customView.findViewById( R.id.id_title );
		tv.setText( dialogTitle );
		tv.setTextColor( Color.BLACK );
	}

	@Override
	public void setDialogTitle( CharSequence dialogTitle ) {
		// Copied into this field because the custom title reads dialogTitle rather than the
		// superclass title.
		this.dialogTitle = dialogTitle;
		super.setDialogTitle( dialogTitle );
	}

}
