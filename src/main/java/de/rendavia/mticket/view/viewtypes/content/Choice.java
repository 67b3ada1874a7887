/*
 * Models one option of a choice field: a key that is submitted, a value that is shown, an optional
 * Field describing a second input, a semester type id, and a selected field value that can be set
 * later. fromJson builds a Choice from a JSON object; key and value are required and the other
 * members fall back to zero or null. toUserString and toValueString give the shown and the
 * submitted form. equals and hashCode cover all five members, including the mutable selected
 * value.
 */
package de.rendavia.mticket.view.viewtypes.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.common.GsonUtils;

public class Choice {

	/**
	 * JSON member names read by fromJson; the field2 ones feed the nested Field.
	 */
	public static final String KEY_KEY = "key";
	public static final String KEY_VALUE = "value";
	public static final String KEY_LEN = "field2_length";
	public static final String KEY_LABEL = "field2_label";
	public static final String KEY_HINT = "field2_hint";
	public static final String KEY_PATTERN = "field2_pattern";
	public static final String KEY_SEMESTER = "semester_type_id";

	/**
	 * Separates key and selected field value in toValueString.
	 */
	public static final String DELIMETER = "|";

	private final String key;
	private final String value;
	private final Field mField;
	private final int semester_type_id;
	private String mSelectedFieldValue;

	/**
	 * Uses one string as both key and shown value.
	 */
	public Choice(String keyAndValue) {
		this(keyAndValue, keyAndValue);
	}

	/**
	 * Without a Field, hasField is false and the semester type id is zero.
	 */
	public Choice(String key, String value) {
		this(key, value, null, 0);
	}

	/**
	 * Provide more than key and value. Allows to define a dynamic field which
	 * must be filled out.
	 */
	public Choice(String key, String value, Field mField, int semesterTypId) {
		this.key = key;
		this.value = value;
		this.mField = mField;
		this.semester_type_id = semesterTypId;
	}

	/**
	 * Throws JsonParseException when key or value is missing or JSON null; getAsJsonObject also
	 * fails for input that is not an object.
	 */
	public static Choice fromJson(JsonElement choiceElement) {
		JsonObject choiceObj = choiceElement.getAsJsonObject();
		JsonElement keyElement = choiceObj.get(KEY_KEY);
		if(GsonUtils.isNull(keyElement)){
			throw new JsonParseException("missing key");
		}

		String key = keyElement.getAsString();
		JsonElement valueElement = choiceObj.get(KEY_VALUE);
		if(GsonUtils.isNull(valueElement)){
			throw new JsonParseException("missing value");
		}
		String value = valueElement.getAsString();

		JsonElement len = choiceObj.get(KEY_LEN);
		int length = 0;
		if (!GsonUtils.isNull(len)) {
			length = len.getAsInt();
		}

		JsonElement label = choiceObj.get(KEY_LABEL);
		String fieldLabel = null;
		if (!GsonUtils.isNull(label)) {
			fieldLabel = label.getAsString();
		}

		JsonElement hint = choiceObj.get(KEY_HINT);
		String fieldHint = null;
		if (!GsonUtils.isNull(hint)) {
			fieldHint = hint.getAsString();
		}

		JsonElement pattern = choiceObj.get(KEY_PATTERN);
		String fieldPattern = null;
		if (!GsonUtils.isNull(pattern)) {
			fieldPattern = pattern.getAsString();
		}

		JsonElement sem = choiceObj.get(KEY_SEMESTER);
		int semesterTypId = 0;
		if (!GsonUtils.isNull(sem)) {
			semesterTypId = sem.getAsInt();
		}
		// A Field is always created, even when every optional member is absent; hasField is still
		// false then, because the label is null.
		Field mField = new Field(length, fieldLabel, fieldHint, fieldPattern);
		return new Choice(key, value, mField, semesterTypId);

	}

	/**
	 * Compares classes exactly, so an instance of a subclass never equals a plain Choice.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		Choice other = (Choice) o;
		if (key == null) {
			if (other.key != null) {
				return false;
			}
		} else if (!key.equals(other.key)) {
			return false;
		}
		if (mField == null) {
			if (other.mField != null) {
				return false;
			}
		} else if (!mField.equals(other.mField)) {
			return false;
		}
		if (mSelectedFieldValue == null) {
			if (other.mSelectedFieldValue != null) {
				return false;
			}
		} else if (!mSelectedFieldValue.equals(other.mSelectedFieldValue)) {
			return false;
		}
		if (semester_type_id != other.semester_type_id) {
			return false;
		}
		if (value == null) {
			if (other.value != null) {
				return false;
			}
		} else if (!value.equals(other.value)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the Field-object which can be used to trigger another field
	 * display. May be <code>null</code>.
	 * 
	 * @see #hasField()
	 */
	public Field getField() {
		return mField;
	}

	/**
	 * Return the identifier of this chooseable item.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Returns the selected field value. May return <code>null</code>.
	 */
	public String getSelectedFieldValue() {
		return mSelectedFieldValue;
	}

	/**
	 * Returns the semester type id, an internal identifier for the semester
	 * type, or 0 if none is set.
	 */
	public int getSemesterTypeId() {
		return semester_type_id;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns <code>true</code> if this requires a field to be displayed.
	 * Otherwise <code>false</code>.
	 */
	public boolean hasField() {
		// Needs a non-blank label, because Field stores a blank label as null; a label of "  "
		// gives false.
		return mField != null && mField.field2_label != null;
	}

	/**
	 * Combines the same members as equals with the factor 31, so equal choices share a hash code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((mField == null) ? 0 : mField.hashCode());
		result = prime
				* result
				+ ((mSelectedFieldValue == null) ? 0 : mSelectedFieldValue
						.hashCode());
		result = prime * result + semester_type_id;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	public void setSelectedFieldValue(String value) {
		mSelectedFieldValue = value;
	}

	@Override
	public String toString() {
		return "Choice [key=" + key + ", value=" + value + ", mField=" + mField
				+ ", semester_type_id=" + semester_type_id
				+ ", mSelectedFieldValue=" + mSelectedFieldValue + "]";
	}

	/**
	 * Returns the user visible representation.
	 * 
	 * @return value or value+field value
	 */
	public String toUserString() {
		// For value "Student" and field value "123" this returns "Student(123)".
		if (getSelectedFieldValue() != null) {
			return getValue() + "(" + getSelectedFieldValue() + ")";
		}
		return getValue();
	}

	/**
	 * Returns the key, followed by the DELIMETER (|) and the selected field
	 * value if one is set.
	 * 
	 * @return key or key|field value
	 */
	public String toValueString() {

		// For key "S" and field value "123" this returns "S|123".
		if (getSelectedFieldValue() != null) {
			return getKey() + DELIMETER + getSelectedFieldValue();
		}
		return getKey();
	}

	/**
	 * Describes the second input a choice can require: label, hint, pattern and length, which
	 * fromJson sets to zero when absent.
	 */
	public static class Field {

		private final String field2_label;
		private final String field2_hint;
		private final String field2_pattern;
		private final int field2_length;

		/**
		 * Creates a Field object. Label, hint and pattern are trimmed; blank
		 * values are stored as <code>null</code>.
		 */
		public Field(int length, String label, String hint, String pattern) {
			this.field2_length = length;
			if (label != null) {
				label = label.trim();
				if (label.length() > 0) {
					field2_label = label;
				} else {
					field2_label = null;
				}
			} else {
				field2_label = null;
			}
			if (hint != null) {
				hint = hint.trim();
				if (hint.length() > 0) {
					field2_hint = hint;
				} else {
					field2_hint = null;
				}
			} else {
				field2_hint = null;
			}
			if (pattern != null) {
				pattern = pattern.trim();
				if (pattern.length() > 0) {
					field2_pattern = pattern;
				} else {
					field2_pattern = null;
				}
			} else {
				field2_pattern = null;
			}
		}

		/**
		 * Compares all four members; null strings match only null.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null) {
				return false;
			}
			if (getClass() != o.getClass()) {
				return false;
			}
			Field other = (Field) o;
			if (field2_hint == null) {
				if (other.field2_hint != null) {
					return false;
				}
			} else if (!field2_hint.equals(other.field2_hint)) {
				return false;
			}
			if (field2_label == null) {
				if (other.field2_label != null) {
					return false;
				}
			} else if (!field2_label.equals(other.field2_label)) {
				return false;
			}
			if (field2_length != other.field2_length) {
				return false;
			}
			if (field2_pattern == null) {
				if (other.field2_pattern != null) {
					return false;
				}
			} else if (!field2_pattern.equals(other.field2_pattern)) {
				return false;
			}
			return true;
		}

		public String getHint() {
			return field2_hint;
		}

		public String getLabel() {
			return field2_label;
		}

		public int getLength() {
			return field2_length;
		}

		public String getPattern() {
			return field2_pattern;
		}

		/**
		 * Uses the same members as equals, so equal fields hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((field2_hint == null) ? 0 : field2_hint.hashCode());
			result = prime * result
					+ ((field2_label == null) ? 0 : field2_label.hashCode());
			result = prime * result + field2_length;
			result = prime * result
					+ ((field2_pattern == null) ? 0 : field2_pattern.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "Field [field2_length=" + field2_length + ", field2_label="
					+ field2_label + ", field2_hint=" + field2_hint
					+ ", field2_pattern=" + field2_pattern + "]";
		}

	}

}
