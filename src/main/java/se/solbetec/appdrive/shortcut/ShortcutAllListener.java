package se.solbetec.appdrive.shortcut;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import se.solbetec.apprite.R;

/**
 * Marks the all row as chosen: highlights the row, checks only its radio and stores option 4.
 */
final class ShortcutAllListener implements View.OnClickListener {

	final Shortcut shortcut;
	
	ShortcutAllListener(Shortcut shortcut) {
		this.shortcut = shortcut;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onClick(final View v) {
		
		// setBackground is only available from API 16. Below that, only the radio state changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The rows not chosen get no background, as in the layout. The tapped row's own
			// background may already be the highlight.
			Drawable old = null;
			Drawable selected = shortcut.getResources().getDrawable(R.drawable.ic_button_blue4_inverse);
			shortcut.allRow.setBackground(selected);
			shortcut.favoritesRow.setBackground(old);
			shortcut.bookRow.setBackground(old);
		}
		
		shortcut.favoritesRadio.setChecked(false);
		shortcut.bookRadio.setChecked(false);
		shortcut.allRadio.setChecked(true);
		
		shortcut.selectedOption = 4;
	}

}
