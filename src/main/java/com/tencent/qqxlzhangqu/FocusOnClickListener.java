package com.tencent.qqxlzhangqu;

import android.content.DialogInterface;

class FocusOnClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
   final GameView gameView;

   FocusOnClickListener(GameView gameView) {
      this.gameView = gameView;
   }

   /**
    * Whatever button was pressed, focus comes back to the game view and setActive(false) is
    * called.
    */
   public void onClick(DialogInterface dialog, int which) {
      this.gameView.setFocusable(true);
      this.gameView.setActive(false);
   }

   // a dialog cancelled with the back key ends as its negative button does
   public void onCancel(DialogInterface dialog) {
      this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
   }
}
