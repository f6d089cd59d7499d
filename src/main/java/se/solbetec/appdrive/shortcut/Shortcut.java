/*
 * Lets the user pick one of three home-screen shortcuts (favourites, book or all) and returns it
 * to the launcher that started this activity. The three row listeners each update the highlight,
 * the radio buttons and the shared selectedOption field. The save listener then passes that field
 * to createShortcut, which builds the result intent and finishes.
 */
package se.solbetec.appdrive.shortcut;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import se.solbetec.appdrive.AppSplashScreen;
import se.solbetec.appdrive.optionmenu.OptionMenuActivity;
import se.solbetec.apprite.R;

public class Shortcut extends OptionMenuActivity {

	@SuppressWarnings("unused")
	private static final String TAG = Shortcut.class.getSimpleName();
	
	Button saveButton;
	RadioButton favoritesRadio;
	RadioButton bookRadio;
	RadioButton allRadio;
	RelativeLayout favoritesRow;
	RelativeLayout bookRow;
	RelativeLayout allRow;
	
	/**
	 * Option code read by createShortcut. It starts at 2, so saving before tapping any row
	 * produces the favourites shortcut.
	 */
	int selectedOption = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_shortcut_reversed;
		super.onCreate(savedInstanceState);

		saveButton = (Button) this.findViewById(R.id.button1);
		
		favoritesRadio = (RadioButton) this.findViewById(R.id.radio1);
		bookRadio = (RadioButton) this.findViewById(R.id.radio2);
		allRadio = (RadioButton) this.findViewById(R.id.radio3);
		
		// These tags mirror the option codes 2, 3 and 4 that the row listeners store in
		// selectedOption.
		favoritesRadio.setTag(2);
		bookRadio.setTag(3);
		allRadio.setTag(4);
		
		favoritesRow = (RelativeLayout) this.findViewById(R.id.id_line1);
		bookRow = (RelativeLayout) this.findViewById(R.id.id_line2);
		allRow = (RelativeLayout) this.findViewById(R.id.id_line3);
		
		favoritesRow.setOnClickListener(new ShortcutFavoritesListener(this));
		bookRow.setOnClickListener(new ShortcutBookListener(this));
		allRow.setOnClickListener(new ShortcutAllListener(this));
		saveButton.setOnClickListener(new ShortcutSaveListener(this));

	}
	
	/**
	 * Any code other than 2 or 3 takes the last branch, so 4, and also an unexpected value such as
	 * 7, yields the "all" shortcut.
	 */
	public final void createShortcut(int app) {
		String name = getText(R.string.app_shortcut_name).toString();
		Intent sintent = null;
		Intent.ShortcutIconResource resource = null;
		int icon = 0;
		if (app == 2) {
			sintent = new Intent(getApplicationContext(), AppSplashScreen.class);
		    sintent.setAction("se.solbetec.android.TOGGLE_FAVOS");
		    name = getText(R.string.option_shortcut_2).toString();
		    icon = R.drawable.ic_shortcut_category_star;
		} else if (app == 3) {
			sintent = new Intent(getApplicationContext(), AppSplashScreen.class);
		    sintent.setAction("se.solbetec.android.TOGGLE_BOOK");
		    name = getText(R.string.option_shortcut_3).toString();
		    icon = R.drawable.ic_shortcut_category_contacts2;
		} else {
			sintent = new Intent(getApplicationContext(), AppSplashScreen.class);
		    sintent.setAction("se.solbetec.android.TOGGLE_ALL");
		    name = getText(R.string.option_shortcut_4).toString();
		    icon = R.drawable.ic_shortcut_category_all;
		}
	    // Set on the inner launch intent, so the flag travels with the intent the shortcut will
	    // fire, not with the result.
	    sintent.putExtra("duplicate", false);

	    final Intent intent = new Intent();
	    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, sintent);
	    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
	    resource = Intent.ShortcutIconResource.fromContext(this, icon);
	    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, resource);
	    // Nothing is installed here; the launcher that started this activity receives the result
	    // intent and creates the shortcut from it.
	    setResult(RESULT_OK, intent);
	    finish();
	}
}
