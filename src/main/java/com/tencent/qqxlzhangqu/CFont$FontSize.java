/*
 * Declares an empty public interface; it defines no methods or constants.
 */
package com.tencent.qqxlzhangqu;

public interface CFont$FontSize {}
