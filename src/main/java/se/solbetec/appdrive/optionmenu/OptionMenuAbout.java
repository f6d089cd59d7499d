/*
 * Shows the About screen: it sets layoutId before super.onCreate runs, then fills text views with
 * a bold title followed by release, change, address, phone and email text, all rendered as HTML.
 * The phone and email views get a LinkMovementMethod so links in their text can be tapped.
 */
package se.solbetec.appdrive.optionmenu;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import se.solbetec.apprite.R;
import se.solbetec.util.AppInfo;

public class OptionMenuAbout
		extends OptionMenuActivity {

	private static final String TAG = OptionMenuAbout.class.getSimpleName();

	//////////////////////////////////////////////////////////////////
	// LIFECYCLE
	//////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		layoutId = R.layout.activity_about;

		// The findViewById calls below need the content view, so they must follow this call.
		super.onCreate( savedInstanceState );

		final TextView releaseView = (TextView) findViewById( R.id.id_about_release );

		// Release text is version name, a dash, version code, a line break and the build date,
		// e.g. version name 1.2 and code 15 give 1.2-15 followed by the date.
		final String releaseInfo = AppInfo.getVersionName( super.getApplicationContext() ) + "-" + AppInfo.getVersionCode( super.getApplicationContext() ) + "<br>" + AppInfo.getBuildDate( super.getApplicationContext() );
		releaseView.setText( Html.fromHtml( "<b>" + getString( R.string.about_release_title ) + "</b><br>" + releaseInfo ) );

		final TextView changesView = (TextView) findViewById( R.id.id_about_changes );
		final TextView addressView = (TextView) findViewById( R.id.id_about_address );
		final TextView phoneView = (TextView) findViewById( R.id.id_about_phone );
		final TextView emailView = (TextView) findViewById( R.id.id_about_email );

		// Newlines in the string resources are turned into <br> because Html.fromHtml treats plain
		// newlines as whitespace.
		changesView.setText( Html.fromHtml( "<b>" + getText( R.string.about_changes_title ) + "</b><br>" + getText( R.string.about_changes_1 ).toString().replace( "\n", "<br>" ) + "</b><br>" + getText( R.string.about_changes_2 ).toString().replace( "\n", "<br>" ) ) );
		final String addressText = getText( R.string.company_address ).toString().replace( "\n", "<br>" );
		addressView.setText( Html.fromHtml( "<b>" + getText( R.string.about_adress_title ) + "</b><br>" + addressText ) );

		phoneView.setText( Html.fromHtml( "<b>" + getText( R.string.about_phone_title ) + "</b><br>" + getText( R.string.company_phone ) ) );
		// Without a movement method, links inside the HTML would show but not respond to taps.
		phoneView.setMovementMethod( LinkMovementMethod.getInstance() );
		emailView.setText( Html.fromHtml( "<b>" + getText( R.string.about_email_title ) + "</b><br>" + getText( R.string.company_email ) ) );
		emailView.setMovementMethod( LinkMovementMethod.getInstance() );

	}

}
