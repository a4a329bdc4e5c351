/*
 * Applies the configurable look, read from the shared AuthMe.uiOption settings, to buttons, text
 * views, image buttons and popups. Buttons get a rounded, bordered GradientDrawable wrapped in a
 * RippleDrawable, plus text color, size and weight. Text styles set only color, weight and size,
 * and image buttons get vector drawables that are mutated and then tinted with a color and an
 * opacity. Colors are strings handed to Color.parseColor, and opacities are fractions scaled to a
 * 0..255 alpha. The settings must be filled in before any setter runs, since each setter reads
 * them at the moment it is called.
 */
package com.solsato.lib.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import com.solsato.lib.AuthMe
import com.solsato.lib.R
import com.solsato.lib.model.network.HintConfigData

/**
 * Converts a string representation of typeface weight to a [android.graphics.Typeface] constant.
 */
fun String.toTypeface(): Int {
    // Matching ignores case: "Medium" or "MEDIUM" yields BOLD, while "bold", "regular" or an empty
    // string all yield NORMAL.
    return when (this.lowercase()) {
        "medium" -> android.graphics.Typeface.BOLD
        else -> android.graphics.Typeface.NORMAL
    }
}

/**
 * Holds no state of its own; setSrcVectorWithTint, setBackgroundVectorWithTint and dpToPx are its
 * only private helpers, and the public setters reuse them.
 */
internal object UIOptionUtils {

    /**
     * Loads the vector and mutates it, so the tint does not touch state shared with other users of
     * the same resource. It then wraps the drawable for tinting and sets it as the image. Alpha is
     * scaled to 0..255 and truncated, so 0.5 becomes 127. If the resource cannot be loaded, the
     * button is left as it was.
     */
    private fun setSrcVectorWithTint(button: AppCompatImageButton, @DrawableRes srcResId: Int, tintColor: String, alpha: Float = 1.0F) {
        val drawable = AppCompatResources.getDrawable(button.context, srcResId)?.mutate()
        val wrappedDrawable = drawable?.let { DrawableCompat.wrap(it) }

        wrappedDrawable?.let {
            DrawableCompat.setTint(it, ColorUtils.setAlphaComponent(Color.parseColor(tintColor), (alpha * 255).toInt()))
            button.setImageDrawable(it)
        }
    }

    /**
     * Same steps as setSrcVectorWithTint, but the tinted drawable becomes the button's background
     * instead of its image.
     */
    private fun setBackgroundVectorWithTint(button: AppCompatImageButton, @DrawableRes backgroundResId: Int, tintColor: String, alpha: Float = 1.0F) {
        val drawable = AppCompatResources.getDrawable(button.context, backgroundResId)?.mutate()
        val wrappedDrawable = drawable?.let { DrawableCompat.wrap(it) }

        wrappedDrawable?.let {
            DrawableCompat.setTint(it, ColorUtils.setAlphaComponent(Color.parseColor(tintColor), (alpha * 255).toInt()))
            button.background = it
        }
    }

    /**
     * Multiplies by the display density, so 8 dp at density 2.75 gives 22.0 px; callers truncate
     * with toInt where they need a whole number.
     */
    private fun dpToPx(dp: Int, context: Context): Float =
        dp * context.resources.displayMetrics.density

    /**
     * The close shape and the cross take separate color and opacity values, so both the background
     * and the image are set.
     */
    fun setEkycCloseButton(appCompatImageButton: AppCompatImageButton) {
        with(AuthMe.uiOption.ekycCloseButton) {
            setBackgroundVectorWithTint(appCompatImageButton, R.drawable.shape_ocr_close_bg, backgroundColor, backgroundOpacity)
            setSrcVectorWithTint(appCompatImageButton, R.drawable.ic_baseline_close_24, contentColor, contentOpacity)
        }
    }

    /**
     * Only the icon is tinted; the button keeps whatever background it already has.
     */
    fun setNonEkycCloseButton(appCompatImageButton: AppCompatImageButton) {
        with(AuthMe.uiOption.nonEkycCloseButton) {
            setSrcVectorWithTint(appCompatImageButton, R.drawable.ic_baseline_close_24, contentColor, contentOpacity)
        }
    }

    /**
     * Reuses the close-button shape and cross, colored from the upload-incomplete options.
     */
    fun setUploadFailedView(appCompatImageButton: AppCompatImageButton) {
        with(AuthMe.uiOption.uploadIncompleteView) {
            setBackgroundVectorWithTint(appCompatImageButton, R.drawable.shape_ocr_close_bg, backgroundColor, backgroundOpacity)
            setSrcVectorWithTint(appCompatImageButton, R.drawable.ic_baseline_close_24, contentColor, contentOpacity)
        }

    }

    /**
     * Each option is read in its own try, so a read that throws replaces only that one value with
     * the fixed default below; the other three still come from the options.
     */
    fun setUploadCompleteView(appCompatImageButton: AppCompatImageButton) {
        val backgroundColor = try {
            AuthMe.uiOption.uploadCompleteView.backgroundColor
        } catch (_: Exception) {
            "#00C1B6"
        }

        val backgroundOpacity = try {
            AuthMe.uiOption.uploadCompleteView.backgroundOpacity
        } catch (_: Exception) {
            1f
        }

        val contentColor = try {
            AuthMe.uiOption.uploadCompleteView.contentColor
        } catch (_: Exception) {
            "#FFFFFF"
        }

        val contentOpacity = try {
            AuthMe.uiOption.uploadCompleteView.contentOpacity
        } catch (_: Exception) {
            1f
        }

        setBackgroundVectorWithTint(
            appCompatImageButton,
            R.drawable.shape_circle_success,
            backgroundColor,
            backgroundOpacity
        )
        setSrcVectorWithTint(
            appCompatImageButton,
            R.drawable.ic_round_check_24,
            contentColor,
            contentOpacity
        )
    }

    /**
     * Builds a rounded rectangle filled with the configured background and outlined with the
     * configured border, then wraps it in a RippleDrawable. The ripple's highlight color is fixed
     * and not taken from the options. With a null mask, the ripple is clipped to the content
     * drawable, so it follows the rounded corners.
     */
    fun setSmallerMajorButton(smallMajorButton: AppCompatButton) {
        with(AuthMe.uiOption.smallerMajorButton) {
            val context = smallMajorButton.context
            // Opacity 1.0 gives alpha 255, a fully opaque fill, and 0 gives a fully transparent
            // one.
            val backgroundColor =
                ColorUtils.setAlphaComponent(Color.parseColor(backgroundColor), (backgroundOpacity * 255).toInt())
            // "-" means a transparent border
            val borderColor =
                ColorUtils.setAlphaComponent((if (borderColor == "-") 0 else Color.parseColor(borderColor)), (borderOpacity * 255).toInt())

            val gradientDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // this@with is needed because GradientDrawable has its own cornerRadius property,
                // which would otherwise shadow the option's value inside apply.
                cornerRadius = dpToPx(this@with.cornerRadius, context)
                setColor(backgroundColor)
                // Stroke width is truncated to whole pixels, so 1 dp at density 2.75 draws a 2 px
                // border.
                setStroke(dpToPx(borderWidth, context).toInt(), borderColor)
            }

            val rippleDrawable = RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#86ffffff")),
                gradientDrawable,
                null
            )

            smallMajorButton.background = rippleDrawable
            smallMajorButton.setTextColor(Color.parseColor(textColor))
            // TextView.setTextSize(float) reads the value as sp, so fontSize 16 becomes 16 sp.
            smallMajorButton.textSize = fontSize.toFloat()
            // Typeface.defaultFromStyle picks the platform default family, so any font family set
            // on the button in XML is replaced.
            smallMajorButton.setTypeface(Typeface.defaultFromStyle(textWeight.toTypeface()))
        }
    }

    /**
     * Same construction as setSmallerMajorButton, fed from the smallerMinorButton options.
     */
    fun setSmallerMinorButton(smallMinorButton: AppCompatButton) {
        with(AuthMe.uiOption.smallerMinorButton) {
            val context = smallMinorButton.context
            val backgroundColor =
                ColorUtils.setAlphaComponent(Color.parseColor(backgroundColor), (backgroundOpacity * 255).toInt())
            // "-" means a transparent border
            val borderColor =
                ColorUtils.setAlphaComponent((if (borderColor == "-") 0 else Color.parseColor(borderColor)), (borderOpacity * 255).toInt())

            val gradientDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpToPx(this@with.cornerRadius, context)
                setColor(backgroundColor)
                setStroke(dpToPx(borderWidth, context).toInt(), borderColor)
            }

            val rippleDrawable = RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#86ffffff")),
                gradientDrawable,
                null
            )

            smallMinorButton.background = rippleDrawable
            smallMinorButton.setTextColor(Color.parseColor(textColor))
            smallMinorButton.textSize = fontSize.toFloat()
            smallMinorButton.setTypeface(Typeface.defaultFromStyle(textWeight.toTypeface()))
        }
    }

    /**
     * Same construction as setSmallerMajorButton, fed from the majorButton options.
     */
    fun setMajorButton(majorButton: AppCompatButton) {
        with(AuthMe.uiOption.majorButton) {
            val context = majorButton.context
            val backgroundColor =
                ColorUtils.setAlphaComponent(Color.parseColor(backgroundColor), (backgroundOpacity * 255).toInt())
            // "-" means a transparent border
            val borderColor =
                ColorUtils.setAlphaComponent((if (borderColor == "-") 0 else Color.parseColor(borderColor)), (borderOpacity * 255).toInt())

            val gradientDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpToPx(this@with.cornerRadius, context)
                setColor(backgroundColor)
                setStroke(dpToPx(borderWidth, context).toInt(), borderColor)
            }

            val rippleDrawable = RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#86ffffff")),
                gradientDrawable,
                null
            )
            majorButton.background = rippleDrawable

            majorButton.setTextColor(Color.parseColor(textColor))
            majorButton.textSize = fontSize.toFloat()
            majorButton.setTypeface(Typeface.defaultFromStyle(textWeight.toTypeface()))
        }
    }

    /**
     * Same construction as setSmallerMajorButton, fed from the minorButton options.
     */
    fun setMinorButton(minorButton: AppCompatButton) {
        with(AuthMe.uiOption.minorButton) {
            val context = minorButton.context
            val backgroundColor =
                ColorUtils.setAlphaComponent(Color.parseColor(backgroundColor), (backgroundOpacity * 255).toInt())
            // "-" means a transparent border
            val borderColor =
                ColorUtils.setAlphaComponent((if (borderColor == "-") 0 else Color.parseColor(borderColor)), (borderOpacity * 255).toInt())

            val gradientDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpToPx(this@with.cornerRadius, context)
                setColor(backgroundColor)
                setStroke(dpToPx(borderWidth, context).toInt(), borderColor)
            }

            val rippleDrawable = RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#86ffffff")),
                gradientDrawable,
                null
            )

            minorButton.background = rippleDrawable
            minorButton.setTextColor(Color.parseColor(textColor))
            minorButton.textSize = fontSize.toFloat()
            minorButton.setTypeface(Typeface.defaultFromStyle(textWeight.toTypeface()))
        }
    }

    /**
     * Text styles set only color, weight and size. setTypeface(null, style) keeps the default
     * family and applies the style, so weight "medium" renders bold.
     */
    fun setHeaderTitle(appCompatTextView: AppCompatTextView) = with(AuthMe.uiOption.headerTitle) {
        appCompatTextView.setTextColor(Color.parseColor(textColor))
        appCompatTextView.setTypeface(null, textWeight.toTypeface())
        appCompatTextView.textSize = fontSize.toFloat()
    }

    fun setTitleOne(appCompatTextView: AppCompatTextView) = with(AuthMe.uiOption.titleOne) {
        appCompatTextView.setTextColor(Color.parseColor(textColor))
        appCompatTextView.setTypeface(null, textWeight.toTypeface())
        appCompatTextView.textSize = fontSize.toFloat()
    }

    fun setTitleTwo(appCompatTextView: AppCompatTextView) = with(AuthMe.uiOption.titleTwo) {
        appCompatTextView.setTextColor(Color.parseColor(textColor))
        appCompatTextView.setTypeface(null, textWeight.toTypeface())
        appCompatTextView.textSize = fontSize.toFloat()
    }

    fun setTitleThree(appCompatTextView: AppCompatTextView) = with(AuthMe.uiOption.titleThree) {
        appCompatTextView.setTextColor(Color.parseColor(textColor))
        appCompatTextView.setTypeface(null, textWeight.toTypeface())
        appCompatTextView.textSize = fontSize.toFloat()
    }

    fun setBodyOne(appCompatTextView: AppCompatTextView) = with(AuthMe.uiOption.bodyOne) {
        appCompatTextView.setTextColor(Color.parseColor(textColor))
        appCompatTextView.setTypeface(null, textWeight.toTypeface())
        appCompatTextView.textSize = fontSize.toFloat()
    }

    fun setBodyTwo(appCompatTextView: AppCompatTextView) = with(AuthMe.uiOption.bodyTwo) {
        appCompatTextView.setTextColor(Color.parseColor(textColor))
        appCompatTextView.setTypeface(null, textWeight.toTypeface())
        appCompatTextView.textSize = fontSize.toFloat()
    }

    /**
     * Places a drawable to the left of the text and tints it with the bodyTwo text color. Its
     * bounds form a square whose side is fontSize in raw pixels. setCompoundDrawables draws with
     * whatever bounds the drawable already has, which is why setBounds runs first. The drawable is
     * mutated so the tint stays local to this view.
     */
    fun setBodyTwoDot(appCompatTextView: AppCompatTextView, @DrawableRes res: Int) =
        with(AuthMe.uiOption.bodyTwo) {
            val drawable =
                AppCompatResources.getDrawable(appCompatTextView.context, res)?.mutate()
            drawable?.setBounds(0, 0, fontSize, fontSize)

            DrawableCompat.setTint(drawable!!, Color.parseColor(textColor))
            appCompatTextView.setCompoundDrawables(drawable, null, null, null)
        }

    fun setBodyThree(appCompatTextView: AppCompatTextView) = with(AuthMe.uiOption.bodyThree) {
        appCompatTextView.setTextColor(Color.parseColor(textColor))
        appCompatTextView.setTypeface(null, textWeight.toTypeface())
        appCompatTextView.textSize = fontSize.toFloat()
    }

    /**
     * The dark-mode variants follow the same three steps, each reading its own option section.
     */
    fun setTitleOneDarkMode(appCompatTextView: AppCompatTextView) =
        with(AuthMe.uiOption.titleOneDarkMode) {
            appCompatTextView.setTextColor(Color.parseColor(textColor))
            appCompatTextView.setTypeface(null, textWeight.toTypeface())
            appCompatTextView.textSize = fontSize.toFloat()
        }

    fun setBodyThreeDarkMode(appCompatTextView: AppCompatTextView) =
        with(AuthMe.uiOption.bodyThreeDarkMode) {
            appCompatTextView.setTextColor(Color.parseColor(textColor))
            appCompatTextView.setTypeface(null, textWeight.toTypeface())
            appCompatTextView.textSize = fontSize.toFloat()
        }

    /**
     * Gives the popup a rounded background and sets its width to a fraction of the screen width,
     * so width 0.8 on a 1080 px screen gives 864 px.
     */
    fun setupPopupView(view: ConstraintLayout) {
        with(AuthMe.uiOption.popupView) {
            val gradientDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpToPx(this@with.cornerRadius, view.context)
                setColor(Color.parseColor(backgroundColor))
            }

            view.background = gradientDrawable
            val newWidth = view.context.resources.displayMetrics.widthPixels * width
            // The cast needs the view's layout params to be ConstraintLayout.LayoutParams, which
            // holds only when its parent is a ConstraintLayout; any other parent throws
            // ClassCastException here.
            val params = view.layoutParams as ConstraintLayout.LayoutParams
            params.width = newWidth.toInt()
            // Assigning layoutParams again is what makes the changed width take effect.
            view.layoutParams = params
        }
    }

    /**
     * Same construction as the other button setters, fed from the fraudInfoButton options.
     */
    fun setFraudButton(fraudButton: AppCompatButton) {
        with(AuthMe.uiOption.fraudInfoButton) {
            val context = fraudButton.context

            val backgroundColor =
                ColorUtils.setAlphaComponent(Color.parseColor(backgroundColor), (backgroundOpacity * 255).toInt())
            // "-" means a transparent border
            val borderColor =
                ColorUtils.setAlphaComponent((if (borderColor == "-") 0 else Color.parseColor(borderColor)), (borderOpacity * 255).toInt())

            val gradientDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpToPx(this@with.cornerRadius, context)
                setColor(backgroundColor)
                setStroke(dpToPx(borderWidth, context).toInt(), borderColor)
            }

            val rippleDrawable = RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#86ffffff")),
                gradientDrawable,
                null
            )

            fraudButton.background = rippleDrawable
            fraudButton.setTextColor(Color.parseColor(textColor))
            fraudButton.textSize = fontSize.toFloat()
            fraudButton.setTypeface(Typeface.defaultFromStyle(textWeight.toTypeface()))
        }
    }

    /**
     * Styles a hint label from the HintConfigData passed in, not from AuthMe.uiOption. The
     * background's alpha comes from config.opacity, so 0.5 gives 127. The function returns the
     * text view itself, through with and apply.
     */
    fun applyHintStyle(textView: TextView, config: HintConfigData) = with(textView) {
        val context = this.context

        val backgroundColor =
            ColorUtils.setAlphaComponent(Color.parseColor(config.backgroundColor), (config.opacity * 255).toInt())
        // No stroke is set, so unlike the button setters the hint background has no border.
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(config.cornerRadius, context)
            setColor(backgroundColor)
        }

        this.apply {
            background = drawable
            setTextColor(Color.parseColor(config.textColor))
            textSize = config.fontSize.toFloat()
            setTypeface(Typeface.defaultFromStyle(config.textWeight.toTypeface()))
        }
    }
}
