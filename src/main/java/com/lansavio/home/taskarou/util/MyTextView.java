/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.lansavio.home.taskarou.util;

public class MyTextView {
}
