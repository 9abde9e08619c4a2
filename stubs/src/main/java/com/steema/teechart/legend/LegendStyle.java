// Stand-in written for this project for the charting library's legend content setting (accepted, not drawn).
package com.steema.teechart.legend;

public enum LegendStyle { AUTO, LASTVALUES, PALETTE, SERIES, VALUES }
