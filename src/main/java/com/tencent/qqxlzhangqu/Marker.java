/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.tencent.qqxlzhangqu;

class Marker {
}
