package com.tencent.qqxlzhangqu;

/**
 * Checked exception for resource errors, with an optional message.
 */
class ResourceException extends Exception
{

    ResourceException()
    {
    }

    ResourceException(String message)
    {
        super(message);
    }
}
