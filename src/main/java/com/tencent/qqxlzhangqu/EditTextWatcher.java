package com.tencent.qqxlzhangqu;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Passes each change the user makes in the editor on to the game's text box.
 */
class EditTextWatcher implements TextWatcher
{
    final CTextEdit edit;

    EditTextWatcher(CTextEdit textEdit)
    {
        edit = textEdit;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void afterTextChanged(Editable s)
    {
        edit.notifyTextChanged();
    }
}
