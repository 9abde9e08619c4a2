// Stand-in written for this project for the charting library's legend position.
package com.steema.teechart.legend;

public enum LegendAlignment { TOP, BOTTOM, LEFT, RIGHT }
