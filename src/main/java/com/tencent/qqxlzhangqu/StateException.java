package com.tencent.qqxlzhangqu;

/**
 * Checked exception for state errors, with an optional message.
 */
class StateException extends Exception
{

    StateException()
    {
    }

    StateException(String message)
    {
        super(message);
    }
}
