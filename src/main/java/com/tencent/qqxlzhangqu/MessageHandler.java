package com.tencent.qqxlzhangqu;

import android.os.Handler;
import android.os.Message;

/**
 * Dispatches on the integer "msg_type" in the bundle. Unknown types are ignored.
 */
class MessageHandler extends Handler
{
    final RenderThread renderThread;

    MessageHandler(RenderThread renderthread)
    {
    	
        super();
        renderThread = renderthread;
    }

    public void handleMessage(Message message)
    {
        switch(message.getData().getInt("msg_type"))
        {
        // The widget at form and widget id must be a CTextBox. A missing widget is skipped.
        case 7:
            int i = message.getData().getInt("msg_formID");
            int j = message.getData().getInt("msg_widgetID");
            String s = message.getData().getString("msg_curtext");
            CTextBox xtextbox = (CTextBox)CGame.getWidget(i, j);
            if(xtextbox != null)
                xtextbox.setPendingText(s);
            break;

        case 8:
        	 renderThread.renderThreadView.game.onHandlerEvent();
            break;
        }
    }
}
