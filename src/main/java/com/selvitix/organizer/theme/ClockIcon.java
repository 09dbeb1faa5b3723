/*
 * Builds a clock launcher icon showing the current time as HH:MM, using digit images drawn over a
 * theme background. For each theme the constructor picks a background drawable, a digit name
 * prefix, five horizontal position divisors, a vertical divisor and two size divisors. build()
 * decodes the background, then draws the two hour digits, the two minute digits and a separator,
 * each scaled to a fixed fraction of the icon size. Decoded digit bitmaps are kept in
 * mUsedNumbers, keyed by digit value, and that map persists across build() calls. If drawing
 * throws, the plain background is returned.
 */
package com.selvitix.organizer.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.selvitix.organizer.R;

import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
final class ClockIcon {

    private static final String LOG_TAG = ClockIcon.class.getSimpleName();

    /**
     * Horizontal position divisors: an image's left edge is the icon width divided by its value,
     * so a larger value places it further left. There are four digit slots, and dstWidghtSeparator
     * is for the colon image.
     */
    private final float dstWidght1;
    private final float dstWidght2;
    private final float dstWidght3;
    private final float dstWidght4;
    /**
     * Vertical divisor: every image's top edge is the icon height divided by this value.
     */
    private final float dstHeight;
    private final float dstWidghtSeparator;

    /**
     * Vertical divisors per theme family; for example, a 192 px icon with 2.8 puts the top edge
     * about 68.6 px down.
     */
    private static final float mHeightMarginNokia = 2.9f;
    private static final float mHeightMarginSketch = 2.78f;
    private static final float mHeightMarginRegular = 2.8f;

    /**
     * Divisors of icon height and width that set each drawn image's size. With {4, 6} on a 192 px
     * icon, each image is drawn 32 px wide and 48 px tall.
     */
    private final int heightScale;
    private final int widhtScale;

    /**
     * Five divisors in the order hour tens, hour ones, minute tens, minute ones, separator. With
     * 9.3 on a 192 px icon, the first digit starts at about 20.6 px.
     */
    private static final float[] mPositionArrayRegular = {9.3f, 3.5f, 1.95f, 1.42f, 2.54f};
    private static final int[] mScaleArrayRegular = {4, 6};

    private static final float[] mSizeArrayNokia = {5.35f, 2.95f, 1.82f, 1.4f, 2.25f};
    private static final int[] mScaleArrayNokia = {5, 9};

    private static final float[] mSizeArraySketch = {4.1f, 2.75f, 1.87f, 1.55f, 2.2f};
    private static final int[] mScaleArraySketch = {6, 8};

    private final int icon;
    private final String digitPrefix;
    /**
     * Maps a digit value to its decoded bitmap. build() fills it and nothing clears it, so later
     * calls reuse a digit bitmap that was already decoded.
     */
    private HashMap<Integer, Bitmap> mUsedNumbers;

    ClockIcon(final Theme theme) {
        mUsedNumbers = new HashMap<>(4);

        // These locals hold the theme's arrays so they can be copied into final fields after the
        // switch. The default branch throws, so both are assigned whenever they are read.
        final float dstWidght[];
        final int scale[];
        switch (theme) {
            case WHITE:
            case BLACK:
            case TRANSPARENT:
                //Default
                icon = R.drawable.theme_default_ic_clock;
                dstHeight = mHeightMarginRegular;
                digitPrefix = "";
                dstWidght = mPositionArrayRegular;
                scale = mScaleArrayRegular;
                break;
            case NEON_PURPLE:
            case NEON_GREEN:
            case NEON_GRADIENT:
                //Neon
                icon = R.drawable.theme_neon_ic_clock;
                dstHeight = mHeightMarginRegular;
                digitPrefix = "";
                dstWidght = mPositionArrayRegular;
                scale = mScaleArrayRegular;
                break;
            case NOKIA:
                //Nokia
                icon = R.drawable.theme_nokia_ic_clock;
                dstHeight = mHeightMarginNokia;
                digitPrefix = "theme_nokia_";
                dstWidght = mSizeArrayNokia;
                scale = mScaleArrayNokia;
                break;
            case SKETCH_BLACK:
                //Sketch black
                icon = R.drawable.theme_sketch_black_ic_clock;
                dstHeight = mHeightMarginSketch;
                digitPrefix = "theme_sketch_black_";
                dstWidght = mSizeArraySketch;
                scale = mScaleArraySketch;
                break;
            case SKETCH_COLOR:
                //Sketch color
                icon = R.drawable.theme_sketch_color_ic_clock;
                dstHeight = mHeightMarginSketch;
                digitPrefix = "theme_sketch_color_";
                dstWidght = mSizeArraySketch;
                scale = mScaleArraySketch;
                break;
            default:
                throw new IllegalStateException("Theme plugin clock icon not found, theme: " + theme);
        }

        dstWidght1 = dstWidght[0];
        dstWidght2 = dstWidght[1];
        dstWidght3 = dstWidght[2];
        dstWidght4 = dstWidght[3];
        dstWidghtSeparator = dstWidght[4];

        heightScale = scale[0];
        widhtScale = scale[1];
    }

    Bitmap build(final Context context) {

        final Resources res = context.getResources();
        // The decoded resource is immutable, so a mutable ARGB_8888 copy is made for the Canvas to
        // draw on.
        Bitmap clockIcon = BitmapFactory.decodeResource(res, icon).copy(Config.ARGB_8888, true);
        final Paint p = new Paint();
        final Canvas canvas = new Canvas(clockIcon);
        final int heightBitmap = clockIcon.getHeight();
        final int widghtBitmap = clockIcon.getWidth();
        final String packageName = context.getPackageName();

        /**
         * Часы
         */
        int number = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The hour is 0 to 23, so the tens digit is 0 to 2. For example, 14 draws the images
        // digitPrefix + "untitled1" and digitPrefix + "untitled4".
        int figureName = number / 10;
        Bitmap digitBmp;
        try {
            digitBmp = BitmapFactory.decodeResource(res,
                    res.getIdentifier(digitPrefix + "untitled" + figureName, "drawable", packageName))
                    .copy(Config.ARGB_8888, true);
            // Scaling is done at each draw from the decoded bitmap, so cached bitmaps keep their
            // original resource size.
            canvas.drawBitmap(Bitmap.createScaledBitmap(digitBmp, widghtBitmap / widhtScale, heightBitmap / heightScale, true),
                    widghtBitmap / dstWidght1, heightBitmap / dstHeight, p);
            // The hour tens digit is stored without checking the map, replacing any earlier bitmap
            // for that digit.
            mUsedNumbers.put(figureName, digitBmp);

            // 2ая цифра мод 10
            figureName = number % 10;
            if (!mUsedNumbers.containsKey(figureName)) {
                digitBmp = BitmapFactory.decodeResource(res,
                        res.getIdentifier(digitPrefix + "untitled" + figureName, "drawable", packageName))
                        .copy(Config.ARGB_8888, true);
                mUsedNumbers.put(figureName, digitBmp);
            }
            canvas.drawBitmap(Bitmap.createScaledBitmap(digitBmp, widghtBitmap / widhtScale, heightBitmap / heightScale, true),
                    widghtBitmap / dstWidght2, heightBitmap / dstHeight, p);

            /**
             * Минуты
             */
            // 1ая цифра позиция 3
            number = Calendar.getInstance().get(Calendar.MINUTE);
            // Minute tens run from 0 to 5. A digit already in the map is taken from there instead
            // of being decoded again.
            figureName = number / 10;
            if (!mUsedNumbers.containsKey(figureName)) {
                digitBmp = BitmapFactory.decodeResource(res,
                        res.getIdentifier(digitPrefix + "untitled" + figureName, "drawable", packageName))
                        .copy(Config.ARGB_8888, true);
                mUsedNumbers.put(figureName, digitBmp);
            } else {
                digitBmp = mUsedNumbers.get(figureName);
            }
            canvas.drawBitmap(Bitmap.createScaledBitmap(digitBmp, widghtBitmap / widhtScale, heightBitmap / heightScale, true),
                    widghtBitmap / dstWidght3, heightBitmap / dstHeight, p);

            // 2ая цифра позиция 4
            figureName = number % 10;
            if (!mUsedNumbers.containsKey(figureName)) {
                digitBmp = BitmapFactory.decodeResource(res,
                        res.getIdentifier(digitPrefix + "untitled" + figureName, "drawable", packageName))
                        .copy(Config.ARGB_8888, true);
                mUsedNumbers.put(figureName, digitBmp);
            } else {
                digitBmp = mUsedNumbers.get(figureName);
            }
            canvas.drawBitmap(Bitmap.createScaledBitmap(digitBmp, widghtBitmap / widhtScale, heightBitmap / heightScale, true),
                    widghtBitmap / dstWidght4, heightBitmap / dstHeight, p);
            // The separator is looked up under the fixed suffix "untitled01" and is decoded on
            // every call, never cached.
            digitBmp = BitmapFactory.decodeResource(res,
                    res.getIdentifier(digitPrefix + "untitled" + "01", "drawable", packageName))
                    .copy(Config.ARGB_8888, true);
            //разделитель
            canvas.drawBitmap(Bitmap.createScaledBitmap(digitBmp, widghtBitmap / widhtScale, heightBitmap / heightScale, true),
                    widghtBitmap / dstWidghtSeparator, heightBitmap / dstHeight, p);
        } catch (Exception e) {
            // On any failure the background is decoded again without any digits and returned as an
            // ARGB_4444 copy.
            e.printStackTrace();
            clockIcon = BitmapFactory.decodeResource(res, icon).copy(Config.ARGB_4444, true);
        }
        return clockIcon;
    }
}
