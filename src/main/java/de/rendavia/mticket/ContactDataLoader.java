/*
 * Reads one device contact from the Android contacts provider, flattens it into a string map keyed
 * by the EOS_ constants, and helps push that map into form fields. getContactData runs one query
 * per data kind through queryData, each limited to the contact's ID and one mimetype. Most put
 * methods copy only the first row, while putPhone may take two. putAddress must run first, because
 * it records whether the contact has more than one address, and that flag decides whether the
 * company is read. The static applyPhone and applyPhoto take the finished map and write into
 * fields that they find through a FieldHandler.
 */
package de.rendavia.mticket;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.price.LayoutFieldIdentification;
import de.rendavia.mticket.peer.SQLiteUtils;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewTypeProfileImage;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ContactDataLoader {

    /**
     * Keys of the map built by getContactData. A key is absent when the contact has no matching
     * data, except street and street_number, which are always written together once a street is
     * found.
     */
    public static final String EOS_TITLE = "title";

    public static final String EOS_FIRST_NAME = "first_name";

    public static final String EOS_LAST_NAME = "last_name";

    public static final String EOS_COMPANY = "company";

    public static final String EOS_EMAIL = "email";

    public static final String EOS_EMAIL2 = "email2";

    public static final String EOS_BIRTHDAY = "birthday";

    public static final String EOS_PHONE = "phone";

    public static final String EOS_MOBILE_PHONE = "mobile_phone";

    public static final String EOS_STREET = "street";

    public static final String EOS_STREET_NUMBER = "street_number";

    public static final String EOS_CITY = "city";

    public static final String EOS_COUNTRY = "country";

    public static final String EOS_POSTAL_CODE = "postal_code";

    /**
     * Map key holding the contact URI string. applyPhoto reads it back to load the contact photo.
     */
    public static final String CONTACT_URI = ContactDataLoader.class.getName() + ".URI";

    private static final String TAG = "ContactDataLoader";

    /**
     * These two identifiers are the fields that applyPhone looks up to decide where a lone mobile
     * number goes.
     */
    private static final LayoutFieldIdentification IDENT_CONTACT_PHONE =
            new FieldIdentifier(null, "customer", "phone");

    private static final LayoutFieldIdentification IDENT_CONTACT_MOBILE_PHONE =
            new FieldIdentifier(null, "customer", "mobile_phone");

    private final ContentResolver mContentResolver;
    private final String mContactId;
    private final String mContactUri;
    /**
     * TRUE if more than one address was found
     */
    private boolean mMultipleAddresses = false;

    /**
     * @param contactUri contact URI, its last path segment is used as contact ID
     */
    @SuppressLint("NullContext")
    public ContactDataLoader(final Uri contactUri, final Context context) {
        // Only the content resolver is kept, not the context. For example, a URI ending in
        // /contacts/42 gives contact ID "42", which queryData binds as the contact_id argument.
        mContentResolver = context.getContentResolver();
        mContactId = contactUri.getLastPathSegment();
        mContactUri = contactUri.toString();
    }

    /**
     * Fallback for forms that have no mobile field. When the map holds only a mobile number, and
     * the form has a phone field but no mobile field, the mobile number is written into the phone
     * field. In every other case nothing changes, and the map itself is never modified.
     */
    public static void applyPhone(final HashMap<String, String> map, final FieldHandler pFieldHandler) {
        final String phone = map.get(EOS_PHONE);
        final String mobilePhone = map.get(EOS_MOBILE_PHONE);
        if (phone == null && mobilePhone != null) {
            final LayoutFieldView pContactPhone = pFieldHandler.findField(IDENT_CONTACT_PHONE);
            final LayoutFieldView pContactMobilePhone = pFieldHandler.findField(IDENT_CONTACT_MOBILE_PHONE);
            if (pContactPhone != null && pContactMobilePhone == null) {
                pContactPhone.getViewType().setValue(mobilePhone);
            }
        }
    }

    /**
     * The field must use a ViewTypeProfileImage, or the cast throws. Nothing happens when the
     * field or the CONTACT_URI entry is missing. If loading throws FileNotFoundException, the
     * image is left as it was. If the image loads but then reports local errors, it is cleared
     * again.
     */
    public static void applyPhoto(
            final HashMap<String, String> map,
            final FieldHandler fieldHandler,
            final LayoutFieldIdentification view
    ) {
        final LayoutFieldView photoView = fieldHandler.findField(view);
        if (photoView != null) {
            final String contactUri = map.get(CONTACT_URI);
            final ViewTypeProfileImage image = (ViewTypeProfileImage) photoView.getViewType();
            if (contactUri != null) {
                final Uri uri = Uri.parse(contactUri);
                boolean hasImage = false;
                try {
                    image.loadContactImage(uri);
                    hasImage = true;
                } catch (FileNotFoundException e) {
                    /* ignore */
                }
                if (hasImage && image.hasLocalErrors(false, null)) {
                    image.clearBitmap();
                }
            }
        }
    }

    /**
     * Follows the same cast rule as applyPhoto, and returns null when the form has no such field.
     */
    public static ViewTypeProfileImage getViewTypeProfileImage(
            final FieldHandler fieldHandler,
            final LayoutFieldIdentification view
    ) {
        final LayoutFieldView photoView = fieldHandler.findField(view);
        if (photoView != null) {
            return (ViewTypeProfileImage) photoView.getViewType();
        }
        return null;
    }

    /**
     * parses date of YYYY-MM-DD format into the yyyy-mm-dd hh:mm:ss format
     *
     * @param date date in YYYY-MM-DD format
     * @return date in the yyyy-mm-dd hh:mm:ss format
     */
    private static String parseBirthdate(final String date) {
        // Parsing and formatting both use the default time zone, so the day is kept and the time
        // is midnight: 1980-05-17 becomes 1980-05-17 00:00:00. Input that does not parse is logged
        // and returned unchanged.
        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            final Date birthday = format.parse(date);
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);
            return String.format(
                    "%tY-%tm-%td %tT",
                    calendar,
                    calendar,
                    calendar,
                    calendar
            );
        } catch (ParseException e) {
            LogCat.stackTrace(TAG, e.getMessage(), e);
            return date;
        }
    }

    @SuppressLint("InlinedApi")
    private void putAddress(final HashMap<String, String> map) {
        Cursor cursor = null;
        try {
            // Only the first row is used. The sort expression is 0 for home rows and 1 for all
            // others, so with SQLite's ascending default a home address is chosen whenever one
            // exists.
            cursor = queryData(
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, // mimetype
                    new String[] { // projection
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY, // data7
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET, // data4
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, // data9
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, // data10
                    },
                    null, // selection
                    // sort order: home addresses first
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE +
                            " != " +
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME
            );
            if (cursor != null && cursor.moveToFirst()) {
                String value;
                int columnIndex;
                columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                // The street line goes through putSplitStreetNumber, which writes both street and
                // street_number.
                value = cursor.getString(columnIndex);
                if (value != null) {
                    putSplitStreetNumber(map, value);
                }
                columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                value = cursor.getString(columnIndex);
                if (value != null) {
                    map.put(EOS_POSTAL_CODE, value);
                }
                columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                value = cursor.getString(columnIndex);
                if (value != null) {
                    map.put(EOS_CITY, value);
                }
                columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                value = cursor.getString(columnIndex);
                if (value != null) {
                    map.put(EOS_COUNTRY, value);
                }
                // True when another address row follows the one used; getContactData then skips
                // the company.
                mMultipleAddresses = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void putBirthday(final HashMap<String, String> map) {
        Cursor cursor = null;
        try {
            // The extra selection keeps only birthday events, so anniversaries and other dates are
            // ignored. Only the first matching row is read.
            cursor = queryData(
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, // mimetype
                    new String[] { // projection
                            ContactsContract.CommonDataKinds.Event.START_DATE, // data1
                    },
                    ContactsContract.CommonDataKinds.Event.TYPE +
                            " = " +
                            ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, // selection
                    null // sort order
            );
            if (cursor != null && cursor.moveToFirst()) {
                final String birthday = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)
                );
                if (birthday != null) {
                    map.put(EOS_BIRTHDAY, parseBirthdate(birthday));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void putCompany(final HashMap<String, String> map) {
        Cursor cursor = null;
        try {
            // Reads only the first organization row. getContactData skips this call when the
            // contact has several addresses.
            cursor = queryData(
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, // mimetype
                    new String[] { // projection
                            ContactsContract.CommonDataKinds.Organization.COMPANY, // data1
                    },
                    null, // selection
                    null // sort order
            );
            if (cursor != null && cursor.moveToFirst()) {
                final String value = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)
                );
                if (value != null) {
                    map.put(EOS_COMPANY, value);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @TargetApi(11)
    @SuppressLint("InlinedApi")
    private void putEmail(final HashMap<String, String> map) {
        Cursor cursor = null;
        try {
            // Uses the same ordering expression as putAddress, so a home address sorts first. The
            // first address fills both email and email2 with the same value.
            cursor = queryData(
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    new String[] {
                            ContactsContract.CommonDataKinds.Email.ADDRESS
                    },
                    null,
                    ContactsContract.CommonDataKinds.Email.TYPE +
                            " != " +
                            ContactsContract.CommonDataKinds.Email.TYPE_HOME
            );
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                final String value = cursor.getString(columnIndex);
                if (value != null) {
                    map.put(EOS_EMAIL, value);
                    map.put(EOS_EMAIL2, value);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void putName(final HashMap<String, String> map) {
        Cursor cursor = null;
        try {
            // Reads the first structured-name row: the prefix becomes title, the given name
            // becomes first_name, and the family name becomes last_name.
            cursor = queryData(
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, // mimetype
                    new String[] { // projection
                            ContactsContract.CommonDataKinds.StructuredName.PREFIX, // data4
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, // data3
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, // data2
                    },
                    null, // selection
                    null // sort order
            );
            if (cursor != null && cursor.moveToFirst()) {
                String value;
                int columnIndex;
                columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
                value = cursor.getString(columnIndex);
                if (value != null) {
                    map.put(EOS_TITLE, value);
                }
                columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                value = cursor.getString(columnIndex);
                if (value != null) {
                    map.put(EOS_FIRST_NAME, value);
                }
                columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                value = cursor.getString(columnIndex);
                if (value != null) {
                    map.put(EOS_LAST_NAME, value);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void putPhone(final HashMap<String, String> map) {
        Cursor cursor = null;
        try {
            // The sort puts home and mobile numbers (expression 0) ahead of all other phone types
            // (expression 1).
            cursor = queryData(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    new String[] {
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                    },
                    null,
                    ContactsContract.CommonDataKinds.Phone.TYPE +
                            " NOT IN (" +
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME +
                            ", " +
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE +
                            ")"
            );
            if (cursor != null) {
                int lastType = -1;
                // take the first phone; take the second one only if it differs in being mobile or not
                for (int count = 0; count < 2 && cursor.moveToNext(); count++) {
                    String value;
                    // The normalized number is preferred and the raw number is the fallback. A row
                    // with neither is skipped, but it still counts toward the two rows read.
                    value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    if (value == null) {
                        value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    if (value != null) {
                        final int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                        final int type = cursor.getInt(columnIndex);
                        // A second number is kept only if it differs from the first in being
                        // mobile or not, so the map ends with at most one phone and one
                        // mobile_phone. For example, rows home then mobile give both keys, while
                        // rows home then work keep only the home number.
                        if (count > 0 &&
                                (lastType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) ==
                                        (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) {
                            break;
                        }
                        map.put(
                                type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ?
                                        EOS_MOBILE_PHONE :
                                        EOS_PHONE,
                                value
                        );
                        lastType = type;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Splits a trailing house number off a street line. A last word of digits with an optional
     * letter is taken as the number, so "Hauptstrasse 12a" gives "Hauptstrasse" and "12a". A lone
     * letter as the last word triggers a second look, so "Main Street 12 b" gives "Main Street"
     * and "12 b". Otherwise the whole trimmed line is the street and the number is empty.
     */
    private static void putSplitStreetNumber(
            final HashMap<String, String> map,
            final String value
    ) {
        String street = value.trim();
        String streetNumber = "";
        int pos = street.lastIndexOf(' ');

        if (pos >= 0) {
            String tmpStreet = street.substring(0, pos).trim();
            String tmpStreetNumber = street.substring(pos + 1, street.length());

            if (tmpStreetNumber.matches("[0-9]+[a-zA-Z]?")) {
                street = tmpStreet;
                streetNumber = tmpStreetNumber;
            } else if (tmpStreetNumber.matches("[a-zA-Z]")) { // check for case street name {space} number {space} [a-zA-Z]
                pos = tmpStreet.lastIndexOf(' ');
                if (pos >= 0) {
                    tmpStreet = tmpStreet.substring(0, pos).trim();
                    // pos was found in tmpStreet, which is a prefix of street, so it indexes
                    // street as well. The substring then spans the number, the space and the
                    // letter.
                    tmpStreetNumber = street.substring(pos + 1, street.length());

                    if (tmpStreetNumber.matches("[0-9]+\\s+[a-zA-Z]")) {
                        street = tmpStreet;
                        streetNumber = tmpStreetNumber;
                    }
                }
            }
        }
        map.put(EOS_STREET, street);
        map.put(EOS_STREET_NUMBER, streetNumber);
    }

    /**
     * Queries the generic data table for rows of one mimetype that belong to mContactId. The two
     * arguments fill the two placeholders in that order, so any extra selection must carry its
     * values inline, as the birthday selection does. The caller owns the returned cursor, which
     * may be null, and must close it.
     */
    private Cursor queryData(
            final String mimetype,
            final String[] projection,
            final String selection,
            final String sortOrder
    ) {
        final String newSelection = SQLiteUtils.concatenateWhere(
                ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " +
                        ContactsContract.Data.CONTACT_ID + " = ?",
                selection
        );
        final String[] selectionArgs = {
                mimetype,
                mContactId,
        };
        return mContentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                newSelection,
                selectionArgs,
                sortOrder
        );
    }

    /**
     * Builds a new map on every call. The company is skipped when putAddress saw more than one
     * address. The contact URI is always added, so applyPhoto can find the photo.
     */
    public HashMap<String, String> getContactData() {
        final HashMap<String, String> map = new HashMap<>();
        putAddress(map);
        if (!mMultipleAddresses) {
            putCompany(map);
        }
        putPhone(map);
        putEmail(map);
        putName(map);
        putBirthday(map);

        map.put(CONTACT_URI, mContactUri);

        return map;
    }

}
