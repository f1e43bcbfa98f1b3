package com.tencent.qqxlzhangqu;

/**
 * Checked exception for protocol errors, with an optional message.
 */
class ProtocolException extends Exception
{

    ProtocolException()
    {
    }

    ProtocolException(String message)
    {
        super(message);
    }
}
