/*
 * Runs game actions posted as messages, choosing by the bundle's msg_type: 7 sets pending text on
 * a text box found by form and widget id, 8 sends back to the game, other types are ignored.
 */
package com.tencent.qqxlzhangqu;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler
{
    final RenderThread renderThread;

    MessageHandler(RenderThread renderThread)
    {
    	
        super();
        this.renderThread = renderThread;
    }

    public void handleMessage(Message message)
    {
        switch(message.getData().getInt("msg_type"))
        {
        case 7:
            int formId = message.getData().getInt("msg_formID");
            int widgetId = message.getData().getInt("msg_widgetID");
            String text = message.getData().getString("msg_curtext");
            CTextBox textBox = (CTextBox)CGame.getWidget(formId, widgetId);
            // A missing widget is skipped.
            if(textBox != null)
                textBox.setPendingText(text);
            break;

        case 8:
        	 renderThread.gameView.game.onBack();
            break;
        }
    }
}
