package com.tencent.qqxlzhangqu;

import android.content.DialogInterface;

class FocusOnClickListener implements DialogInterface.OnClickListener {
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
}
