// Stand-in written for this project for the charting library's color class: a java.awt.Color
// with the factories the project calls, so it also goes where java.awt.Color is expected.
package com.steema.teechart.drawing;

public class Color extends java.awt.Color {

	private static final long serialVersionUID = 1L;

	public static final Color BLACK = new Color(0, 0, 0, 255);
	public static final Color WHITE = new Color(255, 255, 255, 255);

	private Color(int r, int g, int b, int a) {
		super(r, g, b, a);
	}

	public static Color fromArgb(int r, int g, int b) {
		return new Color(r, g, b, 255);
	}

	/** Reads "#RRGGBB" (or any form java.awt.Color.decode takes); "transparent" gives alpha 0. */
	public static Color fromCode(String code) {
		if (code.equalsIgnoreCase("transparent"))
			return new Color(0, 0, 0, 0);
		java.awt.Color c = java.awt.Color.decode(code);
		return fromArgb(c.getRed(), c.getGreen(), c.getBlue());
	}
}
