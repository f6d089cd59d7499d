/*
 * Serves switches that need nothing done at change time; returning true lets the preference
 * persist the new value.
 */
package se.solbetec.appdrive.optionmenu;

import android.preference.Preference;

/**
 * Accepts every change without acting on it. newValue must be a Boolean, or the cast throws.
 */
final class IgnoreBooleanChangeListener implements Preference.OnPreferenceChangeListener
{
    final OptionMenuPreferences parent;

    IgnoreBooleanChangeListener(OptionMenuPreferences menu)
    {
       parent = menu;
    }

	@Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
		/* The new value is only unboxed; the change is always accepted */
		((Boolean) newValue).booleanValue();
		// Returning false would stop the switch from moving and the value from being saved.
		return (true);
    }
}
