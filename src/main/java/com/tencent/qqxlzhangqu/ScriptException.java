package com.tencent.qqxlzhangqu;

/**
 * Checked exception for script errors, with an optional message.
 */
class ScriptException extends Exception
{

    ScriptException()
    {
    }

    ScriptException(String message)
    {
        super(message);
    }
}
