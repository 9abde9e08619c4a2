// Stand-in written for this project for the charting library's chart component. It keeps the
// settings and the series the project hands it and draws them with java.awt: bar, line, area and
// pie series, title, axes and a legend of series titles (or slice names). The 3D settings and the
// legend's content and text styles are accepted but not drawn.
package com.steema.teechart;

import com.steema.teechart.drawing.Color;
import com.steema.teechart.exports.ImageExport;
import com.steema.teechart.legend.LegendAlignment;
import com.steema.teechart.legend.LegendStyle;
import com.steema.teechart.legend.LegendTextStyle;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TChart {

	private static final java.awt.Color[] PALETTE = { new java.awt.Color(0x4472C4), new java.awt.Color(0xED7D31),
			new java.awt.Color(0xA5A5A5), new java.awt.Color(0xFFC000), new java.awt.Color(0x5B9BD5),
			new java.awt.Color(0x70AD47), new java.awt.Color(0x264478), new java.awt.Color(0x9E480E) };

	private final Aspect aspect = new Aspect();
	private final Part axes = new Part(), header = new Part();
	private final Legend legend = new Legend();
	private final List<Map<?, ?>> series = new ArrayList<Map<?, ?>>();
	private java.awt.Color backColor = Color.WHITE;
	private String text = "";

	public Aspect getAspect() { return aspect; }
	public Part getAxes() { return axes; }
	public Part getHeader() { return header; }
	public Legend getLegend() { return legend; }
	public void setBackColor(Color color) { backColor = color; }
	public void setText(String text) { this.text = text == null ? "" : text; }
	public Export getExport() { return new Export(); }

	/**
	 * Adds a series described as a map: "type" (line, bar, area or pie), "horizontal", "visible",
	 * "title", "color" ("#RRGGBB"; empty takes a palette color) and "data", a list of maps whose
	 * "value" is a number or an [x, y] pair and whose "name" labels the point.
	 */
	public void addSeries(Map<?, ?> serie) { series.add(serie); }

	public class Export {
		public ImageExport getImage() { return new ImageExport(TChart.this); }
	}

	public static class Part {
		boolean visible = true;
		public void setVisible(boolean visible) { this.visible = visible; }
	}

	public static class Legend extends Part {
		LegendAlignment alignment = LegendAlignment.RIGHT;
		java.awt.Color color = Color.WHITE;
		public void setAlignment(LegendAlignment alignment) { this.alignment = alignment; }
		public void setColor(Color color) { this.color = color; }
		/**
		 * The legend content and text styles ignore their arguments here, so this stub's legend
		 * always lists series titles, or the slice names of the first shown pie series; in the
		 * charting library these settings choose what each legend row shows.
		 */
		public void setLegendStyle(LegendStyle style) { }
		public void setTextStyle(LegendTextStyle style) { }
	}

	public static class Aspect {
		boolean smoothing;
		public void setSmoothingMode(boolean smoothing) { this.smoothing = smoothing; }
		/**
		 * Every 3D setting below ignores its argument, so this stub always draws a flat chart; in
		 * the charting library they turn on and shape the 3D view.
		 */
		public void setView3D(boolean view3D) { }
		public void setPerspective(int perspective) { }
		public void setOrthogonal(boolean orthogonal) { }
		public void setOrthoAngle(int angle) { }
		public void setRotation(int rotation) { }
		public void setChart3DPercent(int percent) { }
		public void setElevation(int elevation) { }
	}

	/** Draws the chart into a new image of the given size. */
	public BufferedImage draw(int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		if (aspect.smoothing)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(backColor);
		g.fillRect(0, 0, width, height);
		int top = 10, fh = g.getFontMetrics().getHeight();
		if (header.visible && text.length() > 0) {
			g.setColor(java.awt.Color.BLACK);
			g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, fh + 4);
			top = fh + 14;
		}
		List<Map<?, ?>> shown = new ArrayList<Map<?, ?>>();
		Map<?, ?> pie = null;
		for (Map<?, ?> serie : series)
			if (!Boolean.FALSE.equals(serie.get("visible"))) {
				shown.add(serie);
				if (pie == null && "pie".equals(serie.get("type")))
					pie = serie;
			}
		List<String> names = new ArrayList<String>();
		List<java.awt.Color> colors = new ArrayList<java.awt.Color>();
		if (pie != null)
			for (Object p : (List<?>) pie.get("data")) {
				names.add(String.valueOf(((Map<?, ?>) p).get("name")));
				colors.add(PALETTE[colors.size() % PALETTE.length]);
			}
		else
			for (Map<?, ?> serie : shown) {
				names.add(String.valueOf(serie.get("title")));
				colors.add(color(serie, colors.size()));
			}
		java.awt.Rectangle plot = new java.awt.Rectangle(50, top, width - 60, height - top - 30);
		if (legend.visible && !names.isEmpty()) {
			int lw = 30;
			for (String n : names)
				lw = Math.max(lw, g.getFontMetrics().stringWidth(n) + 30);
			boolean row = legend.alignment == LegendAlignment.TOP || legend.alignment == LegendAlignment.BOTTOM;
			java.awt.Rectangle box = row ? new java.awt.Rectangle(plot.x, 0, Math.min(plot.width, lw * names.size()), fh + 8)
					: new java.awt.Rectangle(0, plot.y, lw, (fh + 4) * names.size() + 6);
			if (legend.alignment == LegendAlignment.TOP) { box.y = plot.y; plot.y += box.height + 5; plot.height -= box.height + 5; }
			else if (row) { plot.height -= box.height + 5; box.y = plot.y + plot.height + 25; }
			else if (legend.alignment == LegendAlignment.LEFT) { box.x = 2; plot.x += lw; plot.width -= lw; }
			else { plot.width -= lw + 5; box.x = plot.x + plot.width + 5; }
			g.setColor(legend.color);
			g.fill(box);
			for (int i = 0; i < names.size(); i++) {
				int x = row ? box.x + i * lw + 4 : box.x + 4, y = row ? box.y + 4 : box.y + 4 + i * (fh + 4);
				g.setColor(colors.get(i));
				g.fillRect(x, y + 2, 12, fh - 4);
				g.setColor(java.awt.Color.BLACK);
				g.drawString(names.get(i), x + 18, y + fh - 3);
			}
		}
		if (pie != null)
			drawPie(g, pie, plot);
		else
			drawXY(g, shown, plot);
		g.dispose();
		return img;
	}

	private void drawPie(Graphics2D g, Map<?, ?> pie, java.awt.Rectangle plot) {
		List<double[]> points = points(pie);
		double total = 0, start = 90;
		for (double[] p : points)
			total += Math.abs(p[1]);
		int d = Math.min(plot.width, plot.height);
		for (int i = 0; i < points.size() && total > 0; i++) {
			double arc = 360 * Math.abs(points.get(i)[1]) / total;
			g.setColor(PALETTE[i % PALETTE.length]);
			g.fillArc(plot.x + (plot.width - d) / 2, plot.y + (plot.height - d) / 2, d, d, (int) Math.round(start), (int) Math.ceil(arc));
			start += arc;
		}
	}

	private void drawXY(Graphics2D g, List<Map<?, ?>> shown, java.awt.Rectangle plot) {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = 0;
		for (Map<?, ?> serie : shown)
			for (double[] p : points(serie)) {
				minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
			}
		if (minX > maxX)
			minX = maxX = 0;
		double[] r = { minX - 0.5, maxX + 0.5, minY, maxY == minY ? minY + 1 : maxY };
		boolean horizontal = !shown.isEmpty() && Boolean.TRUE.equals(shown.get(0).get("horizontal"));
		if (axes.visible) {
			g.setColor(java.awt.Color.BLACK);
			g.drawLine(plot.x, plot.y, plot.x, plot.y + plot.height);
			g.drawLine(plot.x, plot.y + plot.height, plot.x + plot.width, plot.y + plot.height);
			String min = String.valueOf(r[2]), max = String.valueOf(r[3]);
			if (horizontal) {
				g.drawString(min, plot.x, plot.y + plot.height + 14);
				g.drawString(max, plot.x + plot.width - g.getFontMetrics().stringWidth(max), plot.y + plot.height + 14);
			} else {
				g.drawString(max, 2, plot.y + 10);
				g.drawString(min, 2, plot.y + plot.height);
			}
		}
		for (int i = 0; i < shown.size(); i++) {
			Map<?, ?> serie = shown.get(i);
			List<double[]> pts = points(serie);
			g.setColor(color(serie, i));
			Polygon line = new Polygon(), area = new Polygon();
			for (double[] p : pts) {
				if ("bar".equals(serie.get("type"))) {
					double w = 0.8 / shown.size(), x0 = p[0] - 0.4 + i * w;
					Point2D a = at(x0, 0, r, plot, horizontal), b = at(x0 + w, p[1], r, plot, horizontal);
					g.fillRect((int) Math.min(a.getX(), b.getX()), (int) Math.min(a.getY(), b.getY()),
							(int) Math.abs(a.getX() - b.getX()) + 1, (int) Math.abs(a.getY() - b.getY()) + 1);
				}
				Point2D q = at(p[0], p[1], r, plot, horizontal);
				line.addPoint((int) q.getX(), (int) q.getY());
			}
			if ("area".equals(serie.get("type")) && !pts.isEmpty()) {
				Point2D a = at(pts.get(0)[0], 0, r, plot, horizontal), b = at(pts.get(pts.size() - 1)[0], 0, r, plot, horizontal);
				area.addPoint((int) a.getX(), (int) a.getY());
				for (int k = 0; k < line.npoints; k++)
					area.addPoint(line.xpoints[k], line.ypoints[k]);
				area.addPoint((int) b.getX(), (int) b.getY());
				g.fillPolygon(area);
			} else if ("line".equals(serie.get("type")))
				g.drawPolyline(line.xpoints, line.ypoints, line.npoints);
		}
	}

	/** Screen point of (x, y) in the ranges {minX, maxX, minY, maxY}; a horizontal chart lays x along the height. */
	private static Point2D at(double x, double y, double[] r, java.awt.Rectangle plot, boolean horizontal) {
		double fx = (x - r[0]) / (r[1] - r[0]), fy = (y - r[2]) / (r[3] - r[2]);
		return horizontal ? new Point2D.Double(plot.x + fy * plot.width, plot.y + fx * plot.height)
				: new Point2D.Double(plot.x + fx * plot.width, plot.y + plot.height - fy * plot.height);
	}

	/** The series' points as {x, y}: a single number is y with its position as x. */
	private static List<double[]> points(Map<?, ?> serie) {
		List<double[]> points = new ArrayList<double[]>();
		Object data = serie.get("data");
		if (data instanceof List)
			for (Object p : (List<?>) data) {
				Object v = p instanceof Map ? ((Map<?, ?>) p).get("value") : p;
				points.add(v instanceof List ? new double[] { number(((List<?>) v).get(0)), number(((List<?>) v).get(1)) }
						: new double[] { points.size(), number(v) });
			}
		return points;
	}

	private static double number(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : 0;
	}

	private static java.awt.Color color(Map<?, ?> serie, int i) {
		Object c = serie.get("color");
		return c instanceof String && ((String) c).length() > 0 ? Color.fromCode((String) c) : PALETTE[i % PALETTE.length];
	}
}
