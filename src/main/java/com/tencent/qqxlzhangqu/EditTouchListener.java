package com.tencent.qqxlzhangqu;

import android.view.MotionEvent;

class EditTouchListener
    implements android.view.View.OnTouchListener
{

    final CTextEdit edit;

    EditTouchListener(CTextEdit textEdit)
    {
        edit = textEdit;
    }

    @Override
    public boolean onTouch(android.view.View view, MotionEvent event)
    {
        // Returning false leaves the event unconsumed, so the view's own touch handling still runs.
        if(event.getAction() == MotionEvent.ACTION_UP)
            edit.focusForm();
        return false;
    }
}
