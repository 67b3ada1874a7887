/*
 * Decides which header a ticket is drawn with and combines header compilations. getTicketHeader
 * uses the template's own header, or builds a fallback from theme colors and the ticket meta when
 * the template has none; the fallback has a global, a warn and a future compilation.
 * mergeCompilation lays an active compilation over a base one slot by slot, where a
 * TicketHeaderContentInheritance value in the active compilation means "take the base value".
 */
package de.rendavia.mticket.ticket.header;

import android.content.Context;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentInheritance;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.tickeos.mobile.android.R;

public final class TicketHeaderCompilationMerger {

    private static final String TAG = "TicketHeaderCompilationMerger";

    private TicketHeaderCompilationMerger() {
    }

    /**
     * Resolves a theme attribute to its color and turns it into the string form the header model
     * stores colors in.
     */
    private static String getColorString(Context context, int colorResId) {
        return GraphicUtils.convertColorToString(EosViewUtils.getThemeColor(context, colorResId));
    }

    /**
     * Builds a header from the action bar theme colors: a bold size-19 title on top, an italic
     * size-16 description below, and a white analog clock on the right; the template's "logo"
     * image goes on the left only when the template has one.
     */
    private static TicketHeader getFallbackTicketHeader(Context context, BaseTicketMeta meta, BaseTicketTemplate template) {
        TicketHeader ticketHeader = new TicketHeader();

        final String TICKEOS_ACTIONBAR_BACKGROUND_HEX_COLOR = getColorString(context, R.attr.tickeos_actionbar_background);
        final String TICKEOS_ACTIONBAR_TEXT_HEX_COLOR = getColorString(context, R.attr.tickeos_actionbar_text);

        // Global
        TicketHeaderCompilation ticketHeaderCompilationGlobal = new TicketHeaderCompilation();

        TicketHeaderContentColor ticketHeaderContentColorGlobal = new TicketHeaderContentColor();
        ticketHeaderContentColorGlobal.setColor(TICKEOS_ACTIONBAR_BACKGROUND_HEX_COLOR);
        ticketHeaderCompilationGlobal.setBackground(ticketHeaderContentColorGlobal);

        TicketHeaderContentText ticketHeaderContentTextTop = new TicketHeaderContentText();
        ticketHeaderContentTextTop.setText(meta.getTitle());
        ticketHeaderContentTextTop.setColor(TICKEOS_ACTIONBAR_TEXT_HEX_COLOR);
        ticketHeaderContentTextTop.setSize(19);
        ticketHeaderContentTextTop.setBold(true);
        ticketHeaderCompilationGlobal.setTop(ticketHeaderContentTextTop);

        TicketHeaderContentText ticketHeaderContentTextBottom = new TicketHeaderContentText();
        ticketHeaderContentTextBottom.setText(meta.getDescription());
        ticketHeaderContentTextBottom.setColor(TICKEOS_ACTIONBAR_TEXT_HEX_COLOR);
        ticketHeaderContentTextBottom.setSize(16);
        ticketHeaderContentTextBottom.setBold(false);
        ticketHeaderContentTextBottom.setItalic(true);
        ticketHeaderCompilationGlobal.setBottom(ticketHeaderContentTextBottom);

        TicketHeaderContentAnalogClock ticketHeaderContentAnalogClock = new TicketHeaderContentAnalogClock();
        ticketHeaderContentAnalogClock.setColor("#FFFFFF");
        ticketHeaderCompilationGlobal.setRight(ticketHeaderContentAnalogClock);

        if (template != null && template.getContent() != null && template.getContent().getImages().containsKey("logo")) {
            TicketHeaderContentImage ticketHeaderContentImage = new TicketHeaderContentImage();
            ticketHeaderContentImage.setKey("logo");
            ticketHeaderCompilationGlobal.setLeft(ticketHeaderContentImage);
        }

        ticketHeader.setGlobalCompilation(ticketHeaderCompilationGlobal);

        // Warn
        TicketHeaderCompilation ticketHeaderCompilationWarn = new TicketHeaderCompilation();
        TicketHeaderContentAnalogClock ticketHeaderContentAnalogClockWarn = new TicketHeaderContentAnalogClock();
        ticketHeaderContentAnalogClockWarn.setColor("#FF0000");
        ticketHeaderCompilationWarn.setRight(ticketHeaderContentAnalogClockWarn);
        ticketHeader.setWarnCompilation(ticketHeaderCompilationWarn);

        // Future
        TicketHeaderCompilation ticketHeaderCompilationFuture = new TicketHeaderCompilation();
        // An explicit null is not an inheritance marker, so when this compilation is merged as the
        // active one its right slot stays empty instead of taking the global clock.
        ticketHeaderCompilationFuture.setRight(null);
        ticketHeader.setFutureCompilation(ticketHeaderCompilationFuture);

        return ticketHeader;
    }

    /**
     * Falls back when the template, its content or its header is missing or the header reports
     * itself empty; that case is logged and also saved as a ticket display failure for this
     * purchase id. The fallback path reads meta, so meta must not be null there.
     */
    public static TicketHeader getTicketHeader(Context context, BaseTicketMeta meta, BaseTicketTemplate template) {
        TicketHeader ticketHeader;

        if (template == null || template.getContent() == null || template.getContent().getHeader() == null || template.getContent().getHeader().isEmpty()) {
            String message = "TicketHeader for Ticket " + meta.getPurchaseId() + " is null or empty. Using fallback header";
            LogCat.e(TAG, "getTicketHeader(): " + message);
            LogHelper.saveLogMessage(context, LogHelper.createTicketDisplayFailureLog(meta.getPurchaseId(), message));
            ticketHeader = getFallbackTicketHeader(context, meta, template);
        } else {
            ticketHeader = (TicketHeader) template.getContent().getHeader();
        }

        return ticketHeader;
    }

    /**
     * If active is null, the base compilation itself is returned, not a copy; if base is null, a
     * new empty compilation is returned even when active is set. Otherwise a new compilation is
     * built, and neither input is changed.
     */
    public static TicketHeaderCompilation mergeCompilation(TicketHeaderCompilation baseCompilation, TicketHeaderCompilation activeCompilation) {

        if (baseCompilation == null || activeCompilation == null) {
            if (baseCompilation != null) {
                return baseCompilation;
            }
            return new TicketHeaderCompilation();
        }

        TicketHeaderCompilation mergedCompilation = new TicketHeaderCompilation();

        // Each slot follows the same rule: the active value wins unless it is a
        // TicketHeaderContentInheritance. A null active value is not an instance of it, so it
        // overrides the base; for example an active right of null over a base clock gives no right
        // element.
        if (!(activeCompilation.getBackground() instanceof TicketHeaderContentInheritance)) {
            mergedCompilation.setBackground(activeCompilation.getBackground());
        } else {
            mergedCompilation.setBackground(baseCompilation.getBackground());
        }

        if (!(activeCompilation.getLeft() instanceof TicketHeaderContentInheritance)) {
            mergedCompilation.setLeft(activeCompilation.getLeft());
        } else {
            mergedCompilation.setLeft(baseCompilation.getLeft());
        }

        if (!(activeCompilation.getTop() instanceof TicketHeaderContentInheritance)) {
            mergedCompilation.setTop(activeCompilation.getTop());
        } else {
            mergedCompilation.setTop(baseCompilation.getTop());
        }

        if (!(activeCompilation.getBottom() instanceof TicketHeaderContentInheritance)) {
            mergedCompilation.setBottom(activeCompilation.getBottom());
        } else {
            mergedCompilation.setBottom(baseCompilation.getBottom());
        }

        if (!(activeCompilation.getRight() instanceof TicketHeaderContentInheritance)) {
            mergedCompilation.setRight(activeCompilation.getRight());
        } else {
            mergedCompilation.setRight(baseCompilation.getRight());
        }

        return mergedCompilation;
    }

}
