package com.tencent.qqxlzhangqu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * UI-thread handler that the game gets as CGame.handler. It keeps the Android editors over the
 * game's text boxes in step, dispatching on the integer "msg_type": 0 text update, 1 open an
 * editor, 2 remove it (CTextBox), 3 form opened, 4 form closed (CForm).
 */
class GameHandler extends Handler
{
    final GameView gameView;

    GameHandler(GameView view)
    {
        super();
        gameView = view;
    }

    public void handleMessage(Message message)
    {
        Bundle data = message.getData();
        ViewManager viewManager = ((QQXL) gameView.context).getViewManager();
        int formId = data.getInt("msg_formID");
        int widgetId = data.getInt("msg_widgetID");
        switch(data.getInt("msg_type"))
        {
        case 0:
            viewManager.setEditText(formId, widgetId, data.getString("msg_curtext"));
            break;

        case 1:
            if(viewManager.findEdit(formId, widgetId) == null)
            {
                // The box is in 480x320 game space; the editor goes where the view shows it.
                int x = (int)(data.getInt("msg_posX") * GameView.scale) + GameView.offsetX;
                int y = (int)(data.getInt("msg_posY") * GameView.scale) + GameView.offsetY;
                int w = (int)(data.getInt("msg_width") * GameView.scale);
                int h = (int)(data.getInt("msg_height") * GameView.scale);
                // Colour 0: the text box draws its own text, the editor above it only takes input.
                viewManager.addEdit(formId, widgetId, x, y, w, h, 0, data.getInt("msg_maxlength"));
            }
            break;

        case 2:
            viewManager.removeEdit(formId, widgetId);
            break;

        case 3:
            viewManager.showEditsById(formId);
            break;

        case 4:
            viewManager.dimEditsById(formId);
            break;
        }
    }
}
