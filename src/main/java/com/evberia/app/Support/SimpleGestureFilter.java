/*
 * Declares an empty class, with no fields or methods.
 */
package com.evberia.app.Support;

public class SimpleGestureFilter {
}
