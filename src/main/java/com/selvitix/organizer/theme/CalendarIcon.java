/*
 * Builds a calendar launcher icon showing today's day of month. The constructor maps a Theme to a
 * base drawable, a fallback preview drawable, and either text drawing settings or digit-image
 * scaling settings. build() decodes the base, draws the day onto a mutable copy and returns it.
 * The drawing path is chosen by fontType: drawTextFontDate paints the number with a Paint, while
 * drawGraphicFontDate looks up one drawable per digit by a name built from digitPrefix. Any
 * exception while drawing makes build() return the preview drawable instead.
 */
package com.selvitix.organizer.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import com.selvitix.organizer.R;

import java.util.Calendar;

class CalendarIcon {

    /**
     * Drawable resource id of the background the day is drawn onto.
     */
    private final int icon;
    private int fontColor;
    /**
     * Drawable resource id returned in place of the drawn icon when drawing throws.
     */
    private final int previewIcon;
    private Typeface fontTypeFace;
    /**
     * Prefix of the digit drawable names used on the GRAPHIC path; it is empty for TEXT themes and
     * is not read on that path.
     */
    private final String digitPrefix;
    /**
     * Text size as a fraction of the canvas width, read only on the TEXT path.
     */
    private float koefTextSize;
    private final FontType fontType;
    /**
     * Graphic-path settings: scale factors applied to each digit bitmap's own size, the gap
     * between two digits as a fraction of the scaled first digit's width, and the digits' top edge
     * as a fraction of canvas height. They stay 0 for TEXT themes.
     */
    private float mGraphicScaleWidth;
    private float mGraphicScaleHeight;
    private float mGraphicDigitWidthGap;
    private float mGraphicDigitVerticalMargin;

    private enum FontType {
        TEXT, GRAPHIC
    }

    /**
     * Every listed theme sets each final field exactly once. Any theme not listed reaches the
     * default branch and throws, so no icon can be built for it.
     */
    CalendarIcon(final Theme theme) {
        switch (theme) {
            case WHITE:
            case BLACK:
            case TRANSPARENT:
                //Default
                icon = R.drawable.theme_default_ic_calendar;
                previewIcon = R.drawable.calendar_icon_preview;
                digitPrefix = "";
                fontType = FontType.TEXT;
                koefTextSize = 0.65f;
                fontTypeFace = Typeface.DEFAULT_BOLD;
                fontColor = Color.BLACK;
                break;
            case NEON_PURPLE:
            case NEON_GREEN:
            case NEON_GRADIENT:
                //Neon
                icon = R.drawable.theme_neon_ic_calendar;
                previewIcon = R.drawable.theme_neon_gradient_ic_calendar_preview;
                digitPrefix = "";
                fontType = FontType.TEXT;
                koefTextSize = 0.65f;
                fontTypeFace = Typeface.DEFAULT_BOLD;
                // Opaque magenta in ARGB.
                fontColor = 0xffFF00FF;
                break;
            case NOKIA:
                //Nokia
                icon = R.drawable.theme_nokia_ic_calendar;
                previewIcon = R.drawable.nokia_ic_calendar_preview;
                digitPrefix = "theme_nokia_";
                fontType = FontType.GRAPHIC;
                mGraphicScaleHeight = 1.5f;
                mGraphicScaleWidth = 1.5f;
                mGraphicDigitWidthGap = 0.2f;
                mGraphicDigitVerticalMargin = 0.4f;
                break;
            case SKETCH_BLACK:
                //Sketch black
                icon = R.drawable.theme_sketch_black_ic_calendar;
                previewIcon = R.drawable.theme_sketch_black_ic_calendar_preview;
                digitPrefix = "theme_sketch_black_";
                fontType = FontType.GRAPHIC;
                mGraphicScaleHeight = 0.8f;
                mGraphicScaleWidth = 0.8f;
                mGraphicDigitWidthGap = 0.06f;
                mGraphicDigitVerticalMargin = 0.4f;
                break;
            case SKETCH_COLOR:
                //Sketch color
                icon = R.drawable.theme_sketch_color_ic_calendar;
                previewIcon = R.drawable.theme_sketch_color_ic_calendar_preview;
                digitPrefix = "theme_sketch_color_";
                fontType = FontType.GRAPHIC;
                mGraphicScaleHeight = 0.8f;
                mGraphicScaleWidth = 0.8f;
                mGraphicDigitWidthGap = 0.06f;
                mGraphicDigitVerticalMargin = 0.4f;
                break;
            default:
                throw new IllegalStateException("Theme plugin calendar icon not found, theme: " + theme);
        }
    }

    Bitmap build(final Context context) {

        Resources res = context.getResources();
        // The decoded resource is immutable, so a mutable ARGB_8888 copy is made for the Canvas to
        // draw on.
        Bitmap bmp = BitmapFactory.decodeResource(res, icon).copy(Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmp);
        // The day of month, 1 to 31, is read on every call, so the icon shows the day on which
        // build() runs.
        final int numberDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        try {
            if (fontType == FontType.GRAPHIC) {
                drawGraphicFontDate(canvas, numberDay, context);
            } else if (fontType == FontType.TEXT) {
                drawTextFontDate(canvas, numberDay);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bmp = BitmapFactory.decodeResource(res, previewIcon).copy(Config.ARGB_8888, true);
        }
        return bmp;
    }

    /**
     * Draws the day from digit images named digitPrefix + "calendar_" + digit; for example, day 25
     * on NOKIA uses theme_nokia_calendar_2 and theme_nokia_calendar_5. Each digit is scaled from
     * its own size by mGraphicScaleWidth and mGraphicScaleHeight. Its top edge is drawn at
     * mGraphicDigitVerticalMargin times the canvas height.
     */
    private void drawGraphicFontDate(Canvas canvas, int numberDay, Context context) {
        Paint paint = new Paint();
        Resources res = context.getResources();

        //Если число однозначное - выводим его по центру иконки
        if (numberDay / 10 == 0) {
            Bitmap firstNumber = BitmapFactory.decodeResource(res, res
                    .getIdentifier(digitPrefix + "calendar_" + numberDay, "drawable", context.getPackageName()))
                    .copy(Config.ARGB_4444, true);
            //масштабируем цифру
            firstNumber = Bitmap.createScaledBitmap(firstNumber, (int) (firstNumber.getWidth() * mGraphicScaleWidth),
                    (int) (firstNumber.getHeight() * mGraphicScaleHeight), true);
            // The x offset uses integer division; for example, a 192 px canvas and a 60 px scaled
            // digit give x = 66.
            canvas.drawBitmap(firstNumber, (canvas.getWidth() - firstNumber.getWidth()) / 2,
                    canvas.getHeight() * mGraphicDigitVerticalMargin, paint);
        } else {  //даты от 10 до 31

            Bitmap firstNumber = BitmapFactory.decodeResource(res, res
                    .getIdentifier(digitPrefix + "calendar_" + (numberDay / 10), "drawable", context.getPackageName()))
                    .copy(Config.ARGB_4444, true);
            //масштабируем цифру
            firstNumber = Bitmap.createScaledBitmap(firstNumber, (int) (firstNumber.getWidth() * mGraphicScaleWidth),
                    (int) (firstNumber.getHeight() * mGraphicScaleHeight), true);

            // Рисуем вторую цифру
            Bitmap secondNumber = BitmapFactory.decodeResource(res, res
                    .getIdentifier(digitPrefix + "calendar_" + (numberDay % 10), "drawable", context.getPackageName()))
                    .copy(Config.ARGB_4444, true);
            //масштабируем цифру
            secondNumber = Bitmap.createScaledBitmap(secondNumber, (int) (secondNumber.getWidth() * mGraphicScaleWidth),
                    (int) (secondNumber.getHeight() * mGraphicScaleHeight), true);

            //промежуток между цифрами, задается через mGraphicDigitWidthGap
            float numberWidthGap = firstNumber.getWidth() * mGraphicDigitWidthGap;

            //кординаты самой левой цифры
            float x = ((canvas.getWidth() - (firstNumber.getWidth() + secondNumber.getWidth() + numberWidthGap)) / 2);
            // The two digits plus the gap are centred as one block. With a 192 px canvas and two
            // 40 px digits, x = (192 - 88) / 2 = 52, and the second digit starts at 52 + 40 + 8 =
            // 100.
            canvas.drawBitmap(firstNumber, x, canvas.getHeight() * mGraphicDigitVerticalMargin, paint);
            canvas.drawBitmap(secondNumber, x + firstNumber.getWidth() + numberWidthGap,
                    canvas.getHeight() * mGraphicDigitVerticalMargin, paint);
        }
    }

    /**
     * Paints the day as text in the theme's typeface and colour. Text size scales with canvas
     * width; for example, 0.65 * 96 = 62.4 px.
     */
    private void drawTextFontDate(Canvas canvas, int numberDay) {
        Paint paint = new Paint();
        paint.setStyle(Style.FILL);
        paint.setTextSize(koefTextSize * canvas.getWidth());
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(fontTypeFace);
        paint.setColor(fontColor);
        // Two-digit days start further left (width / 7) than single digits (width / 3) because the
        // text is wider. The baseline sits at 17/20 of the height using integer division, for
        // example 81 on a 96 px tall canvas.
        if (numberDay / 10 != 0) {
            canvas.drawText(String.valueOf(numberDay), canvas.getWidth() / 7, (canvas.getHeight() * 17) / 20, paint);
        } else {
            canvas.drawText(String.valueOf(numberDay), canvas.getWidth() / 3, (canvas.getHeight() * 17) / 20, paint);
        }
    }
}
