/*
 * Pairs a pressure value with a label derived from the unit. toString and getLabel return the same
 * text, so adapters display it.
 */
package com.evberia.app.helper;

public class SpinnerPressureItem extends SpinnerItem {

	public String label;
	public Double value;

	public SpinnerPressureItem(Double value, String label, String pressureUnit) {
		this.value = value;
		// kPa gives value×100 with no decimals and PSIG gives value×14.5 with one decimal; 2.0
		// yields "200" or "29.0". Any other unit keeps the given label. A null unit throws.
		if (pressureUnit.equals("kPa"))
			this.label = String.format("%.0f", this.value * 100);
		else if (pressureUnit.equals("PSIG"))
			this.label = String.format("%.1f", this.value * 14.5);
		else
			this.label = label;
	}

	public Double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public String getLabel() {

		return toString();
	}
}
