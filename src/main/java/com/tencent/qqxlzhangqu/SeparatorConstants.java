/*
 * Holds a one-character delimiter string built from the character '\031'.
 */
package com.tencent.qqxlzhangqu;

interface SeparatorConstants
{

    public static final String DELIMITER = String.valueOf('\031');

}
