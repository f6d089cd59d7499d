/*
 * Looks up a phone number in the contacts provider: getStarredState returns the starred flag of
 * the first match, and getContactName returns that match's name.
 */
package se.solbetec.appdrive;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

public class ContactLookup
{
    private static final String TAG = ContactLookup.class.getSimpleName();
    
    public static int getStarredState(Context context, String phoneNumber)
    {
        // -1 means that no lookup was possible or nothing matched: a null or empty number, a null
        // cursor or an empty result.
        int starState = -1;
        if (phoneNumber != null && phoneNumber.length() != 0)
        {
            ContentResolver contentResolver = context.getContentResolver();
            Uri baseUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
            // Uri.encode escapes the number into a single path segment, so "+46 70" is appended as
            // "%2B46%2070".
            Uri contactUri = Uri.withAppendedPath(baseUri, Uri.encode(phoneNumber));
            String[] contactProjection = new String[]{ContactsContract.PhoneLookup.STARRED};
            Cursor cursor = contentResolver.query(contactUri, contactProjection, null, null, null);
            if (cursor != null)
            {
                // Only the first row counts; the provider stores starred as 0 or 1.
                if (cursor.moveToFirst())
                    starState = cursor.getInt(0);
                // Closed whenever the cursor is non-null, including when no row matched.
                cursor.close();
            }
        }
        return starState;
    }

    /**
     * Returns the first matching contact name, or "" when none matches or the query gives no
     * cursor. SDK 5 and up query the phone_lookup provider, older releases the legacy phones
     * filter.
     */
    public static String getContactName(Context context, String phoneNumber)
    {
        String[] phoneProjectionEclair;
        Uri baseUri;
        // The URI and the projected column are chosen as a pair and must stay matched: the legacy
        // filter is queried with "name", the newer lookup with DISPLAY_NAME.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
        {
            baseUri = Uri.parse("content://com.android.contacts/phone_lookup");
            phoneProjectionEclair = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
        }
        else
        {
            baseUri = Uri.parse("content://contacts/phones/filter");
            phoneProjectionEclair = new String[] { "name" };
        }
        String contactSelector = Uri.encode(phoneNumber);
        Uri contactUri = Uri.withAppendedPath(baseUri, contactSelector);

        ContentResolver contentResolver = context.getContentResolver();
        Cursor result = contentResolver.query(contactUri, phoneProjectionEclair, null, null, null);
        // Index 0 is valid because the projection has exactly one column.
        int resultIndex = 0;
        String resultName = "";
        if (result != null)
        {
            if (result.moveToFirst())
                resultName = result.getString(resultIndex);
            result.close();
        }

        return resultName;
    }
}
