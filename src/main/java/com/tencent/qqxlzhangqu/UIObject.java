/*
 * Holds UI data with no behaviour of its own. It has static colour and bit-mask values and
 * class-wide sprite, origin and dirty state. Each instance adds arrays for element types,
 * positions, sizes, texts, fonts, sprites, colours, values and paging, most of them null until
 * assigned.
 */
package com.tencent.qqxlzhangqu;

public class UIObject {
   public static int colorBlue = 2843638;
   public static int colorBrown = 9985857;
   public static int colorBeige = 15785938;
   public static int colorLightGreen = 12844449;
   /**
    * 64 and 128 are bits 6 and 7; 63 and 192 split a byte into its low six bits and top two bits,
    * since 63 + 192 = 255.
    */
   public static int bit6Mask = 64;
   public static int bit7Mask = 128;
   public static int low6BitsMask = 63;
   public static int high2BitsMask = 192;
   public static int flagBit0 = 1;
   public static int flagBit1 = 2;
   public static int flagBit2 = 4;
   public static int flagBit3 = 8;
   public static int optionBit0 = 1;
   public static int optionBit1 = 2;
   public static int optionBit2 = 4;
   public static int optionBit3 = 8;
   public static int defaultGap = 6;
   /**
    * Static, so every UIObject shares one sprite, origin, dirty flag and counter.
    */
   static ASprite sharedSprite = null;
   static int originX = 0;
   static int originY = 0;
   static boolean dirty = false;
   static boolean visibleByDefault = true;
   static int globalCounter = 0;
   boolean active = false;
   int typeId = -1;
   int[] rect = null;
   int[] bounds = null;
   byte[] types = null;
   short[] positionsX = null;
   short[] positionsY = null;
   short[] sizes = null;
   byte[] states = null;
   short[][] rects = null;
   short[][][] rectGroups = null;
   byte[][] flags = null;
   byte[][] styles = null;
   int[][] colors = null;
   byte[][] links = null;
   byte[][] groups = null;
   byte[][] anchors = null;
   byte[][] options = null;
   byte mode = 0;
   short[] textIds = null;
   short[] spriteIds = null;
   byte[] alignments = null;
   short[] widths = null;
   short[] heights = null;
   byte[] layers = null;
   short[] frameIds = null;
   byte[] visibility = null;
   short[][][] itemRects = null;
   int[][][] itemColors = null;
   byte[][] itemFlags = null;
   short[][][] itemOffsets = null;
   String[][] texts = null;
   CFont[][] fonts = null;
   int[] values = null;
   int[] maxValues = null;
   public int[] selection = null;
   short[][] params = null;
   int scrollX = 0;
   int scrollY = 0;
   short[] extraIds = null;
   byte[] extraFlags = null;
   ASprite[] sprites = null;
   String[] labels = null;
   int count = 0;
   /**
    * clipRect and tempRect are the only arrays allocated up front, with four entries each.
    */
   short[] clipRect = new short[4];
   int lineHeight = 12;
   short[] pageStarts = null;
   short[] pageEnds = null;
   /**
    * focusIndex and typeId start at -1 rather than 0.
    */
   int focusIndex = -1;
   int[] tempRect = new int[4];
   int offsetX = 0;
   int offsetY = 0;
   int width = 0;
   int height = 0;
   boolean initialized = false;

   UIObject() {
   }
}
