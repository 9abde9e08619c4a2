// Stand-in written for this project for the charting library's image export: renders the chart
// at a given size and saves it as a JPEG file.
package com.steema.teechart.exports;

import com.steema.teechart.TChart;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageExport {

	private final TChart chart;
	private int width, height;

	public ImageExport(TChart chart) {
		this.chart = chart;
	}

	/** Sets the size of the exported image. */
	public void image(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public JPEGFormat getJPEG() {
		return new JPEGFormat();
	}

	public class JPEGFormat {
		public void save(String fileName) throws IOException {
			if (!ImageIO.write(chart.draw(width, height), "jpg", new File(fileName)))
				throw new IOException("no JPEG writer");
		}
	}
}
