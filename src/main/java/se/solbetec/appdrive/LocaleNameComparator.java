/*
 * Orders locales alphabetically by their display names in the default display locale, using the
 * supplied Collator so ordering follows language-aware rules rather than raw character codes.
 */
package se.solbetec.appdrive;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

final class LocaleNameComparator implements Comparator<Locale> {
    
    private final Collator collator;
    
    LocaleNameComparator(final Collator collator) {
        this.collator = collator;
    }
    
    public final int compare(final Locale o1, final Locale o2) {
        return this.collator.compare(o1.getDisplayName(), o2.getDisplayName());
    }
}
