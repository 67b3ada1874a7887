/*
 * Models a log entry as it is stored locally and sent to the backend. The transient fields hold
 * the entry's local bookkeeping, and only the message code, message, date and params are
 * serialized. The constructor stamps the creation time, and the parameter list is never null as
 * long as it is set only through setParams.
 */
package de.rendavia.mticket.model.log;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mticket.model.KeyValueParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A log entry kept in the database until it is sent to the backend's log endpoint as
 * {"message_code","message","date","params":[{"key","value"}]}. Id, backend, error count and
 * retry date are local bookkeeping and not sent.
 */
public class LogMessage {
    /**
     * 24-hour time with no zone, so the text depends on the device's default time zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * -1 marks an entry that has no database row yet; setId records the row id once it is stored.
     */
    private transient long id = -1;
    private transient String backendKey;
    /**
     * Transient, and changed only through the setters together with the retry date; neither value
     * is sent.
     */
    private transient int errorcount;
    private transient long retrydate;

    @SerializedName("message_code")
    private String messageCode;
    private String message;
    private String date;
    /**
     * Starts empty so addParam works on a new message without any setup.
     */
    private List<KeyValueParam> params = new ArrayList<>();

    public LogMessage() {
        // Stamps the creation time; setDate(String) can later replace it with a stored value.
        setDate(new Date());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBackendKey() {
        return backendKey;
    }

    public void setBackendKey(String backendKey) {
        this.backendKey = backendKey;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the date as "yyyy-MM-dd HH:mm:ss" in the device time zone.
     */
    public String getDate() {
        return date;
    }

    public void setDate(Date date) {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device language is.
        this.date = new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    public void setDate(String date) {
        // Stores the text as given, without checking that it matches the pattern.
        this.date = date;
    }

    public List<KeyValueParam> getParams() {
        return params;
    }

    public void setParams(List<KeyValueParam> params) {
        // Turns null into an empty list, so a later addParam cannot fail on a null list.
        this.params = params != null ? params : new ArrayList<KeyValueParam>();
    }

    public void addParam(KeyValueParam param) {
        params.add(param);
    }

    /**
     * Adds manufacturer, model and Android version of this device.
     */
    public void addDeviceParams() {
        addParam(new KeyValueParam("device_manufacturer", Build.MANUFACTURER));
        addParam(new KeyValueParam("device_model", Build.MODEL));
        addParam(new KeyValueParam("os_version", Build.VERSION.RELEASE));
        // SDK_INT is an int, so it is turned into a string like the other parameter values.
        addParam(new KeyValueParam("sdk_version", String.valueOf(Build.VERSION.SDK_INT)));
    }

    public int getErrorcount() {
        return errorcount;
    }

    public void setErrorcount(int errorcount) {
        this.errorcount = errorcount;
    }

    public long getRetrydate() {
        return retrydate;
    }

    public void setRetrydate(long retrydate) {
        this.retrydate = retrydate;
    }
}
