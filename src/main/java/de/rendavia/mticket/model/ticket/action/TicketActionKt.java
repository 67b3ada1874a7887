/*
 * Action code strings that the internal and external TicketAction subclasses compare against their
 * action field to answer forRebuy, forFavorites and forTopSeller.
 */
package de.rendavia.mticket.model.ticket.action;

public final class TicketActionKt {

    public static final String PRODUCT_TICKEOS_REBUY = "PRODUCT_TICKEOS_REBUY";

    public static final String PRODUCT_TICKEOS_CREATE_FAVORITE = "PRODUCT_TICKEOS_CREATE_FAVORITE";

    public static final String PRODUCT_TICKEOS_PERSONAL_TOPSELLER = "PRODUCT_TICKEOS_PERSONAL_TOPSELLER";

    public static final String PRODUCT_EXTERNAL_REBUY = "PRODUCT_EXTERNAL_REBUY";

    public static final String PRODUCT_EXTERNAL_CREATE_FAVORITE = "PRODUCT_EXTERNAL_CREATE_FAVORITE";

    public static final String PRODUCT_EXTERNAL_PERSONAL_TOPSELLER = "PRODUCT_EXTERNAL_PERSONAL_TOPSELLER";

}
