/*
 * Holds one key and one value, with no setters after construction.
 */
package de.rendavia.mticket.model;

import android.text.TextUtils;

/**
 * A key and a value, as in {"key":"ticket_id","value":"P1"}.
 */
public class KeyValueParam {
    private String key;
    private String value;

    public KeyValueParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isKeyEmpty() {
        // TextUtils.isEmpty is true for null as well as for an empty string.
        return TextUtils.isEmpty(key);
    }

    public boolean isValueEmpty() {
        return TextUtils.isEmpty(value);
    }
}
