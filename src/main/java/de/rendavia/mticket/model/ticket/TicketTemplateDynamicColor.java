/*
 * Plain year, week and color triple with getters only; a list of them gives one color per calendar
 * week.
 */
package de.rendavia.mticket.model.ticket;

/**
 * The ticket color of one calendar week (weeks starting on Monday) from the ticket template
 * colors file.
 */
public class TicketTemplateDynamicColor {
    private int year;
    private int week;
    private String color;

    public int getYear() {
        return year;
    }

    public int getWeek() {
        return week;
    }

    public String getColor() {
        return color;
    }
}
