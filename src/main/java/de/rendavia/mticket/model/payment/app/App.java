/*
 * Describes an app by id and package name, with constants naming the id key and two known id
 * values.
 */
package de.rendavia.mticket.model.payment.app;

public class App {
    public static final String ID = "id";
    public static final String ID_GOOGLE_PAY = "google_pay";
    public static final String ID_MOBILE_PAY = "mobile_pay";

    private String id;
    private String package_name;

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return package_name;
    }
}
