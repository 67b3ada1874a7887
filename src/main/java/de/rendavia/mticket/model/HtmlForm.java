/*
 * Holds the action, method and encoding of an HTML form and passes them between components as a
 * Parcelable. writeToParcel writes the three strings in that order and the Parcel constructor
 * reads them back in the same order, so a reordered or added field must change both.
 */
package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the basic information needed for a &lt;form&gt; html tag.
 *
 */
public class HtmlForm implements Parcelable {

	private String action;
	private String method;
	private String encoding;

	/**
	 * As the only constructor, instances come from CREATOR or from subclasses.
	 */
	protected HtmlForm(Parcel in) {
		action = in.readString();
		method = in.readString();
		encoding = in.readString();
	}

	public String getAction() {
		return action;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getMethod() {
		return method;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(action);
		dest.writeString(method);
		dest.writeString(encoding);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<HtmlForm> CREATOR = new Creator<HtmlForm>() {
		@Override
		public HtmlForm createFromParcel(Parcel in) {
			return new HtmlForm(in);
		}

		@Override
		public HtmlForm[] newArray(int size) {
			return new HtmlForm[size];
		}
	};
}
