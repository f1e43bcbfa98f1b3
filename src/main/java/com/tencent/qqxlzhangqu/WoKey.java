/*
 * Declares an empty public class with no fields or methods.
 */
package com.tencent.qqxlzhangqu;

public class WoKey {
}
