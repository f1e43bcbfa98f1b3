/*
 * Declares an empty class with no fields or methods.
 */
package com.tencent.qqxlzhangqu;

public class GameToHallBroadcast {
}
