/*
 * String keys and int codes for print formatting options, held only as constants. The FONT and
 * ALIGN keys are each followed by their int option codes, and the keys from WIDTH through
 * BARCODE_TYPE come without codes.
 */
package com.selderix.sdk.print;

public class PrintFormat {
	/*
	 * 字体设置
	 */
	public final static String FONT = "font";
	public final static int FONT_SMALL = 0;
	public final static int FONT_NORMAL = 1;
	public final static int FONT_LARGE = 2;

	/*
	 * 对齐方式
	 */
	public final static String ALIGN = "align";
	public final static int ALIGN_LEFT = 0;
	public final static int ALIGN_CENTER = 1;
	public final static int ALIGN_RIGHT = 2;
	/**
	 * The two combined values, 3 and 4, extend the single alignments 0 to 2.
	 */
	public final static int ALIGN_LEFT_RIGHT = 3;
	public final static int ALIGN_LEFT_RIGHT_CENTER = 4;

    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String EXHEIGHT = "expectedHeight";
    public static final String OFFSET = "offset";

    public static final String UNDERLINE = "underline";
    public static final String AUTOTRUNC = "autoTrunc";
    public static final String NEWLINE = "newline";
    public static final String FONTNAME = "fontName";
    public static final String FONTBOLD = "fontBold";
    public static final String FONTSIZE = "fontSize";
    public static final String LINEHEIGHT = "lineHeight";

    /**
     * 条形码
     */
    public static final String BARCODE_TYPE = "barcode_type";
}
