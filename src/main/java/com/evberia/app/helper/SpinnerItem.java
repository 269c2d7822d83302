/*
 * Base for spinner entries, each supplying its display label.
 */
package com.evberia.app.helper;

public abstract class SpinnerItem {

	public abstract String getLabel();

}
