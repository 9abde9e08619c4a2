// Stand-in written for this project for the charting library's legend text setting (accepted, not drawn).
package com.steema.teechart.legend;

public enum LegendTextStyle { PLAIN, LEFTPERCENT, LEFTVALUE, PERCENT, RIGHTPERCENT, RIGHTVALUE, VALUE, XANDPERCENT, XANDVALUE, XVALUE }
