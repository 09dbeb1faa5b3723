/*
 * Holds the drawable ids for a widget background, either as one texture or as four corners plus a
 * main texture. The constructor that runs fixes type, and type tells readers which of the public
 * id fields are filled.
 */
package com.selvitix.organizer.theme;

import com.selvitix.organizer.R;

public class WidgetBackground {
    /**
     * Single-texture ids, meant for the int constructor.
     */
    static final int     RES_IDS_WHITE   = R.drawable.square_main;
    static final int   RES_IDS_BLACK   = R.drawable.square_main_black;
    static final int   RES_IDS_NOKIA   = R.drawable.square_main_nokia;
    static final int   RES_IDS_TRANSPARENT   = R.drawable.square_main_transparent;
    static final int   RES_ID_NEON_GREEN   = R.drawable.square_main_neon_green;
    static final int   RES_ID_NEON_PURPLE   = R.drawable.square_main_neon_purple;
    static final int   RES_ID_NEON_GRADIENT   = R.drawable.square_main_neon_gradient;
    // Order: left top, right top, left bottom, right bottom, main texture
    static final int[] RES_IDS_SKETCH_COLOR = new int[]
            {
                    R.drawable.square_main_left_top_sketch_color,
                    R.drawable.square_main_right_top_sketch_color,
                    R.drawable.square_main_left_bottom_sketch_color,
                    R.drawable.square_main_right_bottom_sketch_color,
                    R.drawable.square_main_sketch_color
            };
    static final int[] RES_IDS_SKETCH_BLACK = RES_IDS_SKETCH_COLOR;

    /**
     * Set once by the constructor. For SINGLE_PIECE, the four corner fields keep their default
     * value of 0.
     */
    public final Type type;

    public int cornerLeftTop;
    public int cornerRightTop;
    public int cornerLeftBottom;
    public int cornerRightBottom;

    public int mainTexture;

    /**
     * The array needs at least five entries in the documented order. A shorter array throws
     * ArrayIndexOutOfBoundsException, extra entries are ignored, and a null array throws
     * NullPointerException.
     */
    public WidgetBackground(int[] ninePieceResourceIds){
        type = Type.NINE_PIECE;
        initializeResources(ninePieceResourceIds);
    }

    /**
     * Only mainTexture is set here. The corners stay 0.
     */
    public WidgetBackground(int backroundResId){
        type = Type.SINGLE_PIECE;
        mainTexture = backroundResId;
    }

    /**
     * Copies positions 0 to 4 into the four corners and the main texture.
     */
    private void initializeResources(int[] resources){
        cornerLeftTop       = resources[0];
        cornerRightTop      = resources[1];
        cornerLeftBottom    = resources[2];
        cornerRightBottom   = resources[3];
        mainTexture         = resources[4];
    }

    public enum Type {
        NINE_PIECE,
        SINGLE_PIECE
    }
}
