/*
 * A Gson data shape for a product relation, holding a start-of-validity date, a destination and a
 * location. The JSON key "product_valid_from_date" maps to the date, and the other two use their
 * field names. The class has no accessors.
 */
package de.rendavia.mticket.model.product;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

@SuppressWarnings("unused")
public class ProductRelationField {
    @SerializedName("product_valid_from_date")
    private Date productValidFromDate;
    private String destination;
    private String location;
}
