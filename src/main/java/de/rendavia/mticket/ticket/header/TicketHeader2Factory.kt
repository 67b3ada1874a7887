/*
 * Builds the Android view tree for a ticket's header from a TicketHeader2 template. The entry
 * point asks the ticket meta for its current state, lets that state pick the header layout, and
 * stacks one horizontal row per layout row inside a vertical LinearLayout. Each row's contents
 * become columns weighted by their width percentage, and each is built by a view builder chosen by
 * its content subtype; a builder that throws is logged and its column is dropped. Text-like
 * contents share one styling routine that can also start an endless fade. Layout and row
 * backgrounds accept only color or gradient contents.
 */
package de.rendavia.mticket.ticket.header

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.GradientDrawable.Orientation
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.FILL_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import de.rendavia.mticket.common.GraphicUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.LogHelper
import de.rendavia.mticket.helper.EosViewUtils
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.BaseTicketTemplate
import de.rendavia.mticket.model.ticket.TicketHeader2
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear
import de.rendavia.mticket.model.ticket.TicketHeaderContent
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage
import de.rendavia.mticket.model.ticket.TicketHeaderContentImageAnimated
import de.rendavia.mticket.model.ticket.TicketHeaderContentImageGyroscope
import de.rendavia.mticket.model.ticket.TicketHeaderContentSecurityDots
import de.rendavia.mticket.model.ticket.TicketHeaderContentText
import de.rendavia.mticket.model.ticket.TicketHeaderRow
import de.rendavia.mticket.model.ticket.ticketstate.TicketState
import de.rendavia.mticket.view.clock.TickeosTicketClock
import de.rendavia.mticket.view.ticket.AcceleratorView
import de.rendavia.mticket.view.ticket.AnimationView
import de.rendavia.mticket.view.ticket.BorderedTextView
import de.rendavia.mticket.view.ticket.CircularAnimationView
import de.rendavia.mticket.view.ticket.CountDownView
import de.rendavia.mticket.view.ticket.CountUpView
import de.rendavia.mticket.view.ticket.CountView
import de.rendavia.mticket.view.ticket.LinearAnimationView
import de.rendavia.mticket.view.ticket.SecurityDotsView
import de.rendavia.mticket.view.ticket.StrokeBorderStrategy
import de.tickeos.mobile.android.R

/**
 * Stateless singleton: every method takes what it needs as parameters, so calls from several
 * tickets do not affect each other.
 */
@SuppressWarnings("deprecation")
object TicketHeader2Factory {
    const val TAG = "TicketHeaderFactory"

    /**
     * Time is transmitted in seconds
     * view uses milliseconds
     */
    private const val SECONDS_TO_MILLIS = 1000L

    /**
     * Only warns: the contents are returned unchanged. LinearLayout splits free space by the sum
     * of the weights, so widths 60 and 60 still each get half the row. An empty row sums to 0 and
     * also logs.
     */
    private fun guardWidth(contents: Iterable<TicketHeaderContent>): Iterable<TicketHeaderContent> {
        val sum = contents.map { it.width }.sum()
        if (sum != 100) {
            LogCat.e(TAG, "TicketHeaderContent width does not add up to 100.")
        }
        return contents
    }

    /**
     * The cast throws ClassCastException when the template header is not a TicketHeader2, and
     * nothing here catches it. The warnTime is passed both to the state lookup and down to
     * count-up views.
     */
    fun createTicketHeaderLayout(context: Context, meta: BaseTicketMeta, template: BaseTicketTemplate): ViewGroup {
        val ticketHeader2 = template.content.header as TicketHeader2
        val warnTime = ticketHeader2.warnTime
        val state = meta.getTicketState(context, warnTime)
        // The layout depends on the ticket state, so the same template can render different
        // headers as the ticket's state changes.
        val ticketHeaderLayout = state.getTicketHeaderLayout(ticketHeader2)
        val encodedImages = template.content.images
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.layoutParams = LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT)
        setBackground(column, ticketHeaderLayout.background)
        // With null rows, the result is an empty column that shows only the layout background.
        ticketHeaderLayout.rows?.let { rows ->
            for (row in rows) {
                val ticketHeaderRow = createTicketHeaderRow(row, context, state, warnTime, encodedImages)
                // These params replace the WRAP_CONTENT ones the row set on itself, giving each
                // row a fixed height from its dp value.
                ticketHeaderRow.layoutParams = LinearLayout.LayoutParams(FILL_PARENT, EosViewUtils.dpToPx(row.height))
                column.addView(ticketHeaderRow)
            }
        }
        return column
    }

    /**
     * Builds one horizontal row. A row without its own background lets the layout background show
     * through.
     */
    private fun createTicketHeaderRow(row: TicketHeaderRow, context: Context, state: TicketState, warnTime: Int, encodedImages: Map<String?, String?>): ViewGroup {
        val ticketHeaderRow = LinearLayout(context)
        ticketHeaderRow.orientation = LinearLayout.HORIZONTAL
        ticketHeaderRow.layoutParams = LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT)
        val background = row.background
        if (background != null) {
            setBackground(ticketHeaderRow, background)
        }
        for (content in guardWidth(row.columns)) {
            // A null result, from a failed builder or an unmatched content type, skips the column.
            // The remaining weights then share the row: with 50/30/20 and the 30 failing, the
            // other two columns split the width 5:2.
            val view = createTicketHeaderColumn(content, context, row.height, state, warnTime, encodedImages) ?: continue
            // Zero width plus weight lets the percentage decide: width 25 becomes weight 0.25.
            // FILL_PARENT height fills the row's fixed height.
            val layoutParams = LinearLayout.LayoutParams(0, FILL_PARENT, content.width / 100f)
            layoutParams.setMargins(
                EosViewUtils.dpToPx(content.marginLeft),
                EosViewUtils.dpToPx(content.marginTop),
                EosViewUtils.dpToPx(content.marginRight),
                EosViewUtils.dpToPx(content.marginBottom)
            )
            view.layoutParams = layoutParams
            ticketHeaderRow.addView(view)
        }
        return ticketHeaderRow
    }


    /**
     * Order matters. Count-down and count-up contents are also TicketHeaderContentText, as
     * styleTextView accepts them, so they must be matched before the plain text case or they would
     * render as static text. The animated and gyroscope image subtypes are likewise checked before
     * the plain image builder.
     */
    private fun createTicketHeaderColumn(
        content: TicketHeaderContent,
        context: Context,
        height: Int,
        ticketState: TicketState,
        warnTime: Int,
        encodedImages: Map<String?, String?>
    ): View? {
        // Only Exception is caught. Parse failures, bad casts or missing resources inside any
        // builder end up here, get logged and persisted, and yield null.
        try {
            when {
                content is TicketHeaderContentCountDown -> return createCountDownView(content, context, ticketState.end.time)
                content is TicketHeaderContentCountUp -> return createCountUpView(content, context, warnTime, ticketState.begin.time)
                content is TicketHeaderContentText -> return createTextView(content, context)
                content is TicketHeaderContentColor -> return createColorView(content, context)
                content is TicketHeaderContentGradient -> return createGradientView(content, context)
                content is TicketHeaderContentAnalogClock -> return createAnalogClockView(content, context)
                content is TicketHeaderContentImage -> return when (content) {
                    is TicketHeaderContentImageAnimated -> createAnimatedImageView(content, context)
                    is TicketHeaderContentImageGyroscope -> createGyroscopeImageView(content, context, encodedImages)
                    else -> createImageView(content, context)
                }
                content is TicketHeaderContentSecurityDots -> return createSecurityDotsView(content, context, height)
            }
        } catch (throwable: Exception) {
            // The message carries the content type and the exception class so the persisted log
            // shows which column failed and why.
            val failureMessage = "Creation of view \"" + content.type + "\" for Ticket failed. " + throwable.javaClass.simpleName + ": " + throwable.message
            LogCat.e(TAG, "createView: $failureMessage")
            LogHelper.saveLogMessage(context, LogHelper.createTicketDisplayFailureLog("", failureMessage))
        }
        // Also reached, with no log, when the content matches none of the cases.
        return null
    }

    /**
     * The default end of 0 is unused, because the only caller always passes the state's end time.
     */
    private fun createCountDownView(counter: TicketHeaderContentCountDown, context: Context, end: Long = 0): AppCompatTextView {
        val textView: CountView = CountDownView(
            context, counter, end, StrokeBorderStrategy(counter.borderColor, counter.borderWidth)
        )
        styleTextView(textView, counter)
        textView.resetHandler(true)
        return textView
    }

    /**
     * The defaults for warnTime and begin are unused, because the only caller passes both.
     */
    private fun createCountUpView(counter: TicketHeaderContentCountUp, context: Context, warnTime: Int = 0, begin: Long = 0): AppCompatTextView {
        val textView: CountView = CountUpView(
            context, counter, warnTime, begin, StrokeBorderStrategy(counter.borderColor, counter.borderWidth)
        )
        styleTextView(textView, counter)
        textView.resetHandler(true)
        return textView
    }

    private fun createTextView(text: TicketHeaderContentText, context: Context): TextView {
        val view: TextView = BorderedTextView(context, StrokeBorderStrategy(text.borderColor, text.borderWidth))
        view.text = text.text
        styleTextView(view, text)
        return view
    }

    /**
     * A plain view filled with the parsed color, used as a solid block column.
     */
    private fun createColorView(color: TicketHeaderContentColor, context: Context): View {
        val view = View(context)
        view.setBackgroundColor(GraphicUtils.parseColor(color.color))
        return view
    }

    /**
     * Any direction other than "horizontal" (case-insensitive) gives a top-to-bottom gradient.
     * Only 1 to 3 colors are accepted. With 4 colors the error is logged and the view is returned
     * without a background, so the column stays transparent.
     */
    private fun createGradientView(gradient: TicketHeaderContentGradient, context: Context): View {
        val view = View(context)
        val direction = if (gradient.direction.equals("horizontal", ignoreCase = true)) {
            Orientation.LEFT_RIGHT
        } else {
            Orientation.TOP_BOTTOM
        }
        val numberOfColorsInGradient = gradient.colors.size
        if (numberOfColorsInGradient >= 1 && numberOfColorsInGradient <= 3) {
            val colors = IntArray(numberOfColorsInGradient)
            for (i in 0 until numberOfColorsInGradient) {
                colors[i] = GraphicUtils.parseColor(gradient.colors[i])
            }
            view.background = GradientDrawable(direction, colors)
        } else {
            LogCat.e(TAG, "Error in createGradientView: $numberOfColorsInGradient colors found.")
        }
        return view
    }

    /**
     * The key is parsed as an integer drawable resource id. A non-numeric key throws
     * NumberFormatException, which the caller catches, and the column is dropped. Unlike gyroscope
     * images, the encoded image map is not used here.
     */
    private fun createImageView(image: TicketHeaderContentImage, context: Context): ImageView {
        val view = ImageView(context)
        view.setImageDrawable(ContextCompat.getDrawable(context, image.key.toInt()))
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        return view
    }

    /**
     * Any animation that is not linear is cast to circular. Another type throws
     * ClassCastException, which the caller catches, dropping the column.
     */
    private fun createAnimatedImageView(image: TicketHeaderContentImageAnimated, context: Context): AnimationView {
        val drawable = ContextCompat.getDrawable(context, image.key.toInt())
        val imageAnimationView: AnimationView = if (image.animation is TicketHeaderAnimationParamsLinear) {
            val view = LinearAnimationView(context)
            view.setAnimationAndDrawable(image.animation as TicketHeaderAnimationParamsLinear, drawable)
            view
        } else {
            val view = CircularAnimationView(context)
            view.setAnimationAndDrawable(image.animation as TicketHeaderAnimationParamsCircular, drawable)
            view
        }
        return imageAnimationView
    }

    /**
     * This is the only image builder that uses the template's base64 images. A missing key falls
     * back to a one-pixel resource instead of failing.
     */
    private fun createGyroscopeImageView(image: TicketHeaderContentImageGyroscope, context: Context, encodedImages: Map<String?, String?> = emptyMap()): View {
        val drawable = getDrawable(image.key, context, encodedImages)
        return AcceleratorView(context, drawable)
    }

    /**
     * The row height is passed as its raw dp value, not converted to pixels.
     */
    private fun createSecurityDotsView(dots: TicketHeaderContentSecurityDots, context: Context, height: Int): SecurityDotsView {
        return SecurityDotsView(context, dots, height)
    }

    /**
     * Applies color, size, typeface, alignment, single-line ellipsizing and optional fading. The
     * size setter treats the value as scaled pixels (sp).
     */
    private fun styleTextView(textView: TextView, text: TicketHeaderContentText) {
        textView.setTextColor(GraphicUtils.parseColor(text.color))
        textView.textSize = text.size.toFloat()
        // The three typeface calls overwrite each other in order, so bold plus italic ends as
        // BOLD_ITALIC. Neither flag leaves the view's default typeface.
        if (text.isBold) {
            textView.setTypeface(null, Typeface.BOLD)
        }
        if (text.isItalic) {
            textView.setTypeface(null, Typeface.ITALIC)
        }
        if (text.isBold && text.isItalic) {
            textView.setTypeface(null, Typeface.BOLD_ITALIC)
        }
        // "center" and "right" (case-insensitive) map to horizontal gravities. Any other value,
        // including an unknown one, aligns to the start. The vertical position is always centered.
        val gravity: Int = when {
            text.alignment.equals("center", ignoreCase = true) -> Gravity.CENTER_HORIZONTAL
            text.alignment.equals("right", ignoreCase = true) -> Gravity.END
            else -> Gravity.START
        }
        textView.gravity = Gravity.CENTER_VERTICAL or gravity
        textView.isSingleLine = true
        textView.setLines(1)
        textView.ellipsize = TextUtils.TruncateAt.END
        setFadingAnimation(textView, text.isIsfading, text.fadingDuration)
    }

    /**
     * Fades the text from invisible to opaque, then reverses, forever. A fadingDuration of 2
     * seconds gives 2000 ms in and 2000 ms out. Without fading, no animation is set.
     */
    private fun setFadingAnimation(view: TextView, isFading: Boolean, fadingDuration: Int) {
        if (isFading) {
            val fadingAnimation = AlphaAnimation(0.0f, 1.0f)
            fadingAnimation.duration = fadingDuration * SECONDS_TO_MILLIS
            fadingAnimation.startOffset = 20
            fadingAnimation.repeatMode = Animation.REVERSE
            fadingAnimation.repeatCount = Animation.INFINITE
            view.startAnimation(fadingAnimation)
        }
    }

    /**
     * Returns the decoded base64 image for the key. A key absent from the map logs an error and
     * uses the fallback_pixel resource.
     */
    private fun getDrawable(key: String, context: Context, encodedImages: Map<String?, String?>): Drawable? {
        val decodedImage: Drawable?
        if (encodedImages.containsKey(key)) {
            decodedImage = EosViewUtils.convertBase64ToDrawable(context, encodedImages[key])
        } else {
            LogCat.e(TAG, "getDrawable(String): The image \"$key\" could not be found. Probably the TicketTemplate is configured wrong. Using \"fallback_pixel\" image.")
            decodedImage = ContextCompat.getDrawable(context, R.drawable.fallback_pixel)
        }
        return decodedImage
    }

    /**
     * Content types other than color and gradient are ignored, leaving the view's existing
     * background.
     */
    private fun setBackground(viewGroup: ViewGroup, background: TicketHeaderContent) {
        if (background is TicketHeaderContentColor) {
            setBackgroundColor(viewGroup, background)
        } else if (background is TicketHeaderContentGradient) {
            setGradient(viewGroup, background)
        }
    }

    private fun setBackgroundColor(viewGroup: ViewGroup, background: TicketHeaderContentColor) {
        viewGroup.setBackgroundColor(GraphicUtils.parseColor(background.color))
    }

    /**
     * For an invalid color count, the existing background is kept and nothing is logged.
     */
    private fun setGradient(viewGroup: ViewGroup, background: TicketHeaderContentGradient) {
        val gradient = fetchGradient(background)
        if (gradient != null) {
            viewGroup.background = gradient
        }
    }

    /**
     * Same direction rule and 1-to-3 color limit as createGradientView, but it reports an invalid
     * count by returning null rather than logging.
     */
    private fun fetchGradient(gradient: TicketHeaderContentGradient): GradientDrawable? {
        val direction = if (gradient.direction.equals("horizontal", ignoreCase = true)) {
            Orientation.LEFT_RIGHT
        } else {
            Orientation.TOP_BOTTOM
        }
        val numberOfColorsInGradient = gradient.colors.size
        if (numberOfColorsInGradient < 1 || numberOfColorsInGradient > 3) {
            return null
        }
        val colors = IntArray(numberOfColorsInGradient)
        for (i in 0 until numberOfColorsInGradient) {
            colors[i] = GraphicUtils.parseColor(gradient.colors[i])
        }
        return GradientDrawable(direction, colors)
    }

    /**
     * The clock gets only the parsed color from the content.
     */
    private fun createAnalogClockView(clock: TicketHeaderContentAnalogClock, context: Context): TickeosTicketClock {
        return TickeosTicketClock(context, GraphicUtils.parseColor(clock.color))
    }
}
