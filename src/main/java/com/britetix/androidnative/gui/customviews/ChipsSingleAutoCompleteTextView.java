/*
 * Shows one user in an auto-complete field as a pill-shaped chip. setChips replaces the text with
 * the user's name and covers it with a single ChipSpan. The text layout then asks that span for
 * its width (getSize) and has it paint the pill and the name (draw) in place of the plain
 * characters.
 */
package com.britetix.androidnative.gui.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.britetix.androidnative.beans.UserInfo;

/**
 * Recipient field that shows the chosen user as a chip: the user's name on a rounded background.
 */
public class ChipsSingleAutoCompleteTextView extends AutoCompleteTextView {

    public ChipsSingleAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the text with the user's name shown as a chip.
     */
    public void setChips(UserInfo userInfo, Context context) {
        // A null name becomes empty text; with no characters no span is set, so the field is
        // simply cleared.
        String name = userInfo.name != null ? userInfo.name : "";
        SpannableStringBuilder chips = new SpannableStringBuilder(name);
        if (name.length() > 0) {
            // The padding is 8 dp converted to pixels, so at density 2 each side gets 16 px.
            float density = context.getResources().getDisplayMetrics().density;
            chips.setSpan(new ChipSpan(8 * density), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(chips);
        // Moves the cursor after the chip, so typing continues at the end.
        setSelection(chips.length());
    }

    private static class ChipSpan extends ReplacementSpan {
        private static final int CHIP_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);
        private static final int TEXT_COLOR = Color.rgb(0x21, 0x21, 0x21);
        private final float mPadding;

        ChipSpan(float padding) {
            mPadding = padding;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            // The width is the text width plus padding on both sides, rounded: a 100.4 px name
            // with 16 px padding takes round(132.4) = 132 px. Filling fm with the paint's own
            // metrics keeps the line height unchanged.
            return Math.round(paint.measureText(text, start, end) + 2 * mPadding);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The paint is shared with the rest of the layout, so its colour is saved here and
            // restored at the end.
            int color = paint.getColor();
            RectF chip = new RectF(x, top, x + paint.measureText(text, start, end) + 2 * mPadding, bottom);
            paint.setColor(CHIP_COLOR);
            // A corner radius of half the height makes both ends semicircular.
            canvas.drawRoundRect(chip, chip.height() / 2, chip.height() / 2, paint);
            paint.setColor(TEXT_COLOR);
            canvas.drawText(text, start, end, x + mPadding, y, paint);
            paint.setColor(color);
        }
    }
}
