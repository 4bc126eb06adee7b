/*
 * Holds a width and height in static int fields shared process-wide, default zero.
 */
package com.lansavio.home.taskarou.util;

public class PhoneDimen {
    public static int width;
    public static int height;
}
