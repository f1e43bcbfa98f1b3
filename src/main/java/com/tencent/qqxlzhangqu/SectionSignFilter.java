/*
 * Input filter that drops an insertion made of just the single character '\247'; any longer input
 * passes through unchanged.
 */
package com.tencent.qqxlzhangqu;

import android.text.InputFilter;
import android.text.Spanned;

class SectionSignFilter
    implements InputFilter
{

    final CTextEdit edit;

    SectionSignFilter(CTextEdit textEdit)
    {
        edit = textEdit;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        return source.length() == 1 && source.charAt(0) == '\247' ? "" : source;
    }
}
