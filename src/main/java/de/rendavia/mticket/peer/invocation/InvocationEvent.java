/*
 * Records one test, activity, call or callback event with its method name, JSON arguments and
 * result, and the stack trace of any thrown exception, and moves that record between three forms:
 * ContentValues via putInto, a Cursor row via fromCursor and the Cursor constructor, and a Parcel
 * via writeToParcel and the Parcel constructor. putInto writes getType into the type column, and
 * fromCursor reads it back to choose between this class and ProductInvocationEvent. The format
 * methods turn the record into display text under the FORMAT_PRETTY and FORMAT_SHORT bits, and
 * getResultType classifies the outcome from the exception and the result JSON.
 */
package de.rendavia.mticket.peer.invocation;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonParcelUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * A remote procedure call (successful or unsuccessful ...).
 *
 */
public class InvocationEvent implements Parcelable {

    /**
     * Bit flags that can be combined; FORMAT_PRETTY | FORMAT_SHORT gives 3 and enables both.
     */
    public static final int FORMAT_PRETTY = 0x0001;
    public static final int FORMAT_SHORT = 0x0002;

    public static final int KIND_TEST = 1;
    public static final int KIND_ACTIVITY = 2;
    public static final int KIND_CALL = 3;
    public static final int KIND_CALLBACK = 4;

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_EXCEPTION = 2;

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_PRODUCT = 1;

    private static final String TAG = "InvocationEvent";
    /**
     * createFromParcel throws UnsupportedOperationException, so reading from a parcel works only
     * through a subclass with its own CREATOR, such as ProductInvocationEvent.
     */
    public static final Creator<InvocationEvent> CREATOR = new Creator<InvocationEvent>() {
        @Override
        public InvocationEvent createFromParcel(Parcel in) {
            throw new UnsupportedOperationException();
        }

        @Override
        public InvocationEvent[] newArray(int size) {
            return new InvocationEvent[size];
        }
    };

    private final long mId;  // -1, if not set
    private final long mTime;  // System.currentTimeMillis();

    private final int mKind;
    private final String mMethod;
    private final String mException;  // stack trace of the thrown exception, or null
    private final JsonElement mArgs;  // arguments (whatever you think them to be)
    private final JsonElement mResult;  // result (of the same sort)

    public InvocationEvent(int kind, String method, Throwable t, JsonElement args, JsonElement result) {
        this(-1, System.currentTimeMillis(), kind, method, t, args, result);
    }

    public InvocationEvent(long id, long time, int kind, String method, Throwable t, JsonElement args, JsonElement result) {
        mId = id;
        mTime = time;

        mKind = kind;
        mMethod = method;

        // The throwable is kept only as its printed stack trace, so the event holds plain text
        // that fits a database column and a parcel string.
        if (t != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);

            t.printStackTrace(pw);
            pw.close();

            mException = sw.toString();
        } else {
            mException = null;
        }

        mArgs = args;
        mResult = result;
    }

    /**
     * Args and result are parsed from stored JSON text, so a column that putInto filled with
     * "null" comes back as a JsonNull element rather than a Java null.
     */
    public InvocationEvent(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex(InvocationPeer.COLUMN_ID));
        mTime = cursor.getLong(cursor.getColumnIndex(InvocationPeer.COLUMN_TIME));

        mKind = cursor.getInt(cursor.getColumnIndex(InvocationPeer.COLUMN_KIND));
        mMethod = cursor.getString(cursor.getColumnIndex(InvocationPeer.COLUMN_METHOD));

        mException = cursor.getString(cursor.getColumnIndex(InvocationPeer.COLUMN_EXCEPTION));
        mArgs = getJson(cursor.getString(cursor.getColumnIndex(InvocationPeer.COLUMN_ARGS)));
        mResult = getJson(cursor.getString(cursor.getColumnIndex(InvocationPeer.COLUMN_RESULT)));
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other misreads every later value.
     */
    public InvocationEvent(Parcel parcel) {
        mId = parcel.readLong();
        mTime = parcel.readLong();

        mKind = parcel.readInt();
        mMethod = parcel.readString();

        mException = parcel.readString();
        mArgs =  GsonParcelUtils.readFromParcel(parcel);
        mResult =  GsonParcelUtils.readFromParcel(parcel);
    }

    public static InvocationEvent fromCursor(Cursor cursor) {
        // The type column holds getType() of the stored event, 0 for this class and 1 for
        // ProductInvocationEvent; any other value throws.
        final int type = cursor.getInt(cursor.getColumnIndex(InvocationPeer.COLUMN_TYPE));
        switch (type) {
            case TYPE_DEFAULT:
                return new InvocationEvent(cursor);

            case TYPE_PRODUCT:
                return new ProductInvocationEvent(cursor);

            default:
                throw new UnsupportedOperationException("invalid type: " + type);
        }
    }

    protected static JsonElement getJson(String string) {
        if (string == null) {
            return null;
        }
        return new JsonParser().parse(string);
    }

    private boolean hasException() {
        return mException != null && mException.length() > 0;
    }

    /**
     * Only FORMAT_PRETTY affects this method; FORMAT_SHORT is ignored here. A null element becomes
     * the text "null", which is also what putInto stores for a missing value.
     */
    protected static String toJsonStr(JsonElement element, int flags) {
        if (element == null) {
            return "null";
        }

        final GsonBuilder builder = new GsonBuilder();
        if ((flags & FORMAT_PRETTY) == FORMAT_PRETTY) {
            builder.setPrettyPrinting();
        }

        return builder.create().toJson(element);
    }

    public void appendFullInfo(StringBuilder sb, int format) {
        sb.append("Time: ").append(new Date(mTime));
        sb.append("\nMethod: ").append(mMethod).append("\n");

        sb.append(formatArgs(format)).append("\n").append(formatReturnValue(format));

        // An empty trace string counts as no exception, so no Exception line is added.
        if (hasException()) {
            sb.append("\n").append(formatException(format));
        }
    }

    public CharSequence formatArgs(int format) {
        return new StringBuilder("Arguments: ").append(toJsonStr(mArgs, format)).toString();
    }

    public CharSequence formatReturnValue(int format) {
        return new StringBuilder("Result: ").append(toJsonStr(mResult, format)).toString();
    }

    public CharSequence formatResult(int format) {
        if (hasException()) {
            return formatException(format);
        }
        return formatReturnValue(format);
    }

    private String formatException(int format) {
        String exceptionMsg = mException;

        // FORMAT_SHORT keeps only the first line of the stack trace, which printStackTrace fills
        // with the exception's class and message; a trace without a newline is kept whole. Callers
        // reach this only after hasException, so mException is not null.
        if ((format & FORMAT_SHORT) == FORMAT_SHORT) {
            final int firstNewlineIndex = exceptionMsg.indexOf("\n");
            if (firstNewlineIndex >= 0) {
                exceptionMsg = exceptionMsg.substring(0, firstNewlineIndex);
            }
        }

        return new StringBuilder("Exception: ").append(exceptionMsg).toString();
    }

    /* getters ... */

    public JsonElement getArgs() {
        return mArgs;
    }

    public long getId() {
        return mId;
    }

    public int getKind() {
        return mKind;
    }

    public String getMethod() {
        return mMethod;
    }

    public JsonElement getResult() {
        return mResult;
    }

    public int getResultType() {
        // A non-empty trace gives RESULT_EXCEPTION even when the result JSON itself looks
        // successful.
        if (hasException()) {
            return RESULT_EXCEPTION;
        }
        return getSubResultType();
    }

    /**
     * Only three shapes count as failure: the primitive false, a number whose getAsInt is 0, and
     * an object whose "success" member is the primitive false. Everything else, including null,
     * JsonNull, strings, arrays, 1 or {"success":true}, gives RESULT_SUCCESS.
     */
    public int getSubResultType() {
        final JsonElement result = mResult;
        if (result != null) {
            if (result.isJsonPrimitive()) {
                final JsonPrimitive primitive = result.getAsJsonPrimitive();
                if (primitive.isBoolean() && !primitive.getAsBoolean()) {
                    return RESULT_FAIL;
                } else if (primitive.isNumber() && (primitive.getAsInt() == 0)) {
                    return RESULT_FAIL;
                }
            } else if (result.isJsonObject()) {
               final JsonElement success = result.getAsJsonObject().get("success");
               if (success != null && success.isJsonPrimitive()) {
                   final JsonPrimitive successPrim = success.getAsJsonPrimitive();
                   if (successPrim.isBoolean() && !successPrim.getAsBoolean()) {
                       return RESULT_FAIL;
                   }
               }
            }
        }

        return RESULT_SUCCESS;
    }

    public long getTime() {
        return mTime;
    }

    public int getType() {
        return TYPE_DEFAULT;
    }

    /**
     * The id is not written; args and result are stored as compact JSON because no format flags
     * are passed.
     */
    public void putInto(ContentValues values) {
        values.put(InvocationPeer.COLUMN_TIME, mTime);
        values.put(InvocationPeer.COLUMN_TYPE, getType());
        values.put(InvocationPeer.COLUMN_KIND, mKind);
        values.put(InvocationPeer.COLUMN_METHOD, mMethod);
        values.put(InvocationPeer.COLUMN_EXCEPTION, mException);
        values.put(InvocationPeer.COLUMN_ARGS, toJsonStr(mArgs, 0));
        values.put(InvocationPeer.COLUMN_RESULT, toJsonStr(mResult, 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor.
        dest.writeLong(mId);
        dest.writeLong(mTime);

        dest.writeInt(mKind);
        dest.writeString(mMethod);

        dest.writeString(mException);
        GsonParcelUtils.writeToParcel(mArgs, dest);
        GsonParcelUtils.writeToParcel(mResult, dest);
    }

}
