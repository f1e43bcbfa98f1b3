/*
 * Checked exception with an optional message; it adds nothing beyond Exception.
 */
package com.tencent.qqxlzhangqu;

class DataException extends Exception
{

    DataException()
    {
    }

    DataException(String message)
    {
        super(message);
    }
}
