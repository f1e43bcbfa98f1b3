/*
 * Draws and runs an on-screen keyboard from CGame.sprites[8]. init caches the key rectangles and
 * must run before paint or handleInput, and show picks a layout and attaches a CTextBox. Once per
 * tick, handleInput turns a pointer press into a key label in the static pressedKey, and
 * processKey then switches layout, deletes, closes or appends a character to the box. close hides
 * the keyboard and tells the top form of CGame.formStack.
 */
package com.tencent.qqxlzhangqu;

public class SoftKeyBoard {
   public static String pressedKey = "";
   public static String extraKey = "";
   private int[][][] keyRects;
   public CTextBox textBox;
   private int[] boardRect;
   private int[] textRect;
   private String inputText = "";
   /**
    * -1 hides the keyboard; 0 to 3 index keyRects, keyLayouts and the background sprite frame.
    */
   private int mode = -1;
   /**
    * Layout that NL_SWITCH returns to when leaving the symbol layout.
    */
   public int previousMode = -1;
   private ASprite sprite = null;
   private boolean closeRequested = false;
   // key labels per mode: 0 digits, 1 lower case, 2 upper case, 3 symbols
   private static final String[][] keyLayouts = new String[4][];

   // sprite frame used to highlight the key under the pointer
   public int getKeyHighlightFrame(int index) {
      int frame;
      switch(this.mode) {
      case 0:
         frame = index != 9 && index != 11?4:7;
         return frame;
      case 1:
      case 2:
         if(index != 19 && index != 27 && index != 28 && index != 36) {
            break;
         }

         frame = 6;
         return frame;
      case 3:
         if(index != 28 && index != 29 && index != 37) {
            break;
         }

         frame = 6;
         return frame;
      default:
         frame = -1;
         return frame;
      }

      frame = 5;
      return frame;
   }

   /**
    * Arrays are allocated only once, so later calls just refresh the sprite, board and text
    * rectangles. Key j of mode i takes the rectangle of module j of frame i, so module order must
    * match keyLayouts.
    */
   public void init() {
      if(this.keyRects == null) {
         this.keyRects = new int[4][][];
      }

      if(this.boardRect == null) {
         this.boardRect = new int[4];
      }

      if(this.textRect == null) {
         this.textRect = new int[4];
      }

      this.sprite = CGame.sprites[8];

      for(int i = 0; i < 4; ++i) {
         if(this.keyRects[i] == null) {
            this.keyRects[i] = new int[this.sprite.getFModuleCount(0 + i)][4];

            for(int j = 0; j < this.keyRects[i].length; ++j) {
               this.sprite.getFModuleRect(0 + i, j, CGame.tempRect, 0);
               // The rectangle is copied out because CGame.tempRect is reused for every key.
               System.arraycopy(CGame.tempRect, 0, this.keyRects[i][j], 0, 4);
            }
         }
      }

      this.sprite.getFrameRect(this.boardRect, 0, 0, 0, 0);
      this.sprite.getFModuleRect(8, 0, this.textRect, 0);
   }

   public void show(int mode, CTextBox textBox) {
      this.mode = mode;
      // Both modes start equal, so an NL_SWITCH from symbols right after show(3) stays in the
      // symbol layout.
      this.previousMode = this.mode;
      this.textBox = textBox;
      CForm f = (CForm)CGame.formStack.elementAt(CGame.formStack.size() - 1);
      if(f != null) {
         f.onKeyboardShown();
      }

      // Mode 1 starts with empty input. Other modes start from the text box's text, or keep the
      // previous inputText when textBox is null.
      if(mode == 1) {
         this.inputText = "";
      } else if(textBox != null) {
         this.inputText = textBox.getText();
      }

   }

   public void paint(Graphics g) {
      if(this.isVisible()) {
         if(this.sprite == null) {
            return;
         }

         this.sprite.paintFrame(g, 0 + this.mode, 0, 0, 0);
         this.sprite.paintFrame(g, 8, 0, this.boardRect[1], 0);
         if(this.inputText != null && !this.inputText.equals("")) {
            // Text is centred vertically on the strip: its top plus the board's y plus half the
            // strip height.
            CGame.drawText(g, CGame.fonts[0], 1, this.inputText, this.textRect[0], this.textRect[1] + this.boardRect[1] + (this.textRect[3] >> 1), 6, false);
         }

         int mx = CGame.getPointerX();
         int my = CGame.getPointerY();
         int keyCount = this.keyRects[this.mode].length;

         // Only the first key under the pointer is highlighted.
         for(int j = 0; j < keyCount; ++j) {
            if(CGame.isPointInRect(mx, my, this.keyRects[this.mode][j])) {
               this.sprite.paintFrame(g, this.getKeyHighlightFrame(j), this.keyRects[this.mode][j][0], this.keyRects[this.mode][j][1], 0);
               break;
            }
         }

      }
   }

   public void clearKeys() {
      pressedKey = extraKey = "";
   }

   public void requestClose() {
      this.closeRequested = true;
   }

   public void handleInput() {
      // A pending close is handled alone, and that tick reads no press.
      if(this.closeRequested) {
         this.close();
         this.closeRequested = false;
      } else {
         if(!this.isVisible()) {
            return;
         }

         if(this.sprite == null) {
            return;
         }

         int mx = CGame.getPointerPressedX();
         int my = CGame.getPointerPressedY();
         int keyCount = this.keyRects[this.mode].length;
         // Coordinates of -1 mean no press; processKey still runs afterwards, so a key already in
         // pressedKey is applied.
         if(mx != -1 && my != -1) {
            // a press outside the keyboard closes it
            if(!CGame.isPointInRect(mx, my, this.boardRect)) {
               this.close();
               CGame.resetPointer();
               return;
            }

            for(int i = 0; i < keyCount; ++i) {
               if(CGame.isPointInRect(mx, my, this.keyRects[this.mode][i])) {
                  pressedKey = keyLayouts[this.mode][i];
                  break;
               }
            }
         }

         this.processKey();
         CGame.resetPointerEvents();
      }

   }

   public void processKey() {
      if(pressedKey != null && !pressedKey.equals("")) {
         char c;
         if(pressedKey.equals("CLOSE")) {
            this.close();
         } else if(pressedKey.equals("NL_SWITCH")) {
            // From a letter layout NL_SWITCH goes to symbols and remembers the letter case; from
            // symbols it goes back; in digits it does nothing.
            if(this.mode != 1 && this.mode != 2) {
               if(this.mode == 3) {
                  this.mode = this.previousMode;
                  this.previousMode = 3;
               }
            } else {
               this.previousMode = this.mode;
               this.mode = 3;
            }

            this.clearKeys();
         } else if(pressedKey.equals("SC_SWITCH")) {
            if(this.mode == 1) {
               this.previousMode = 1;
               this.mode = 2;
            } else if(this.mode == 2) {
               this.previousMode = 2;
               this.mode = 1;
            }

            this.clearKeys();
         } else if(pressedKey.equals("BACKSPACE")) {
            if(this.textBox != null) {
               this.textBox.deleteChar();
               this.textBox.markDirty();
               this.inputText = this.textBox.getText();
            }

            this.clearKeys();
         } else {
            c = pressedKey.charAt(0);
            // Characters are added only with a text box and below its maximum length; with a limit
            // of 4 and text 123, a 4 is added and the next key is ignored.
            if(this.textBox != null && this.inputText.length() < this.textBox.getMaxLength()) {
               this.inputText = this.inputText + c;
               this.textBox.trySetText(this.inputText);
               // A refused character is dropped here as well, so the strip shows the box's text.
               this.inputText = this.textBox.getText();
               if(this.textBox != null) {
                  this.textBox.markDirty();
               }
            }

            this.clearKeys();
         }
      }

   }

   public void close() {
      this.mode = -1;
      this.clearKeys();
      if(this.textBox != null) {
         this.textBox.markDirty();
      }
      // Clearing textBox makes later processKey calls add nothing until show attaches another box.
      this.textBox = null;
      CForm f = (CForm)CGame.formStack.elementAt(CGame.formStack.size() - 1);
      if(f != null) {
         f.onKeyboardHidden();
      }

   }

   public void consumeBoardPress() {
      // Clears pointer events only when the keyboard is visible and the press falls inside the
      // board.
      if(this.mode != -1 && this.mode < 4) {
         int mx = CGame.getPointerPressedX();
         int my = CGame.getPointerPressedY();
         if(CGame.isPointInRect(mx, my, this.boardRect)) {
            CGame.resetPointerEvents();
         }
      }

   }

   public boolean isVisible() {
      return this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 3;
   }

   static {
      // Each label's index matches the module index in frames 0 to 3, and getKeyHighlightFrame
      // relies on where the control labels sit.
      keyLayouts[0] = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "CLOSE", "0", "BACKSPACE"};
      keyLayouts[1] = new String[]{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h", "j", "k", "l", "SC_SWITCH", "z", "x", "c", "v", "b", "n", "m", "BACKSPACE", "CLOSE", "!", "@", "#", "$", "%", "^", "&", "NL_SWITCH"};
      keyLayouts[2] = new String[]{"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "A", "S", "D", "F", "G", "H", "J", "K", "L", "SC_SWITCH", "Z", "X", "C", "V", "B", "N", "M", "BACKSPACE", "CLOSE", "!", "@", "#", "$", "%", "^", "&", "NL_SWITCH"};
      keyLayouts[3] = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "(", ")", "[", "]", "{", "}", "<", ">", "/", "\\", "·", "~", "-", "_", "=", "+", "|", "BACKSPACE", "CLOSE", ",", ".", ";", ":", "\'", "\"", "?", "NL_SWITCH"};
   }
}
