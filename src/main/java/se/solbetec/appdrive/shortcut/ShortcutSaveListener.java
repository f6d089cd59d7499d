/*
 * Saves the current choice by passing Shortcut's selectedOption to createShortcut when the save
 * button is clicked.
 */
package se.solbetec.appdrive.shortcut;

import android.view.View;

final class ShortcutSaveListener implements View.OnClickListener {

	final Shortcut shortcut;
	
	ShortcutSaveListener(Shortcut shortcut) {
		this.shortcut = shortcut;
	}

	@Override
	public final void onClick(final View v) {
		shortcut.createShortcut(shortcut.selectedOption);
	}

}
