/*
 * Tracks the progress of a file upload reported through the commons-fileupload ProgressListener
 * callback and renders it as a JavaScript object literal. update stores the byte counts on every
 * call, but recalculates percent, rate and remaining time only when new bytes arrived and at least
 * a second has passed. The rate is the mean of up to ten recent samples kept in a ring buffer.
 * toString formats values with the Resources locale, while the nullInstance() object prints fixed
 * zeros and never reads resources.
 */
package wfr.web;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.fileupload.ProgressListener;

import wfr.util.Functions;
import wfr.util.Resources;

public class UploadProgressBar implements ProgressListener, Serializable {
	private static final long serialVersionUID = -7303510030202677338L;
	private transient long lastBytes = 0;
	/**
	 * Starts at construction time, so the first recalculation happens only after at least a second
	 * has passed since the object was created.
	 */
	private transient long previousTime = System.currentTimeMillis();
	private transient int counter;
	/**
	 * Ring buffer of per-interval rates in KB/s; -1 marks a slot never written, and counter is the
	 * index of the next write.
	 */
	private final transient double[] upaloadRates = new double[10];
	private final transient double KBYTE_IN_BYTES = 1024D;
	private final transient double SECOND_IN_MILLI = 1000D;
	private boolean nullInstance = false; 
	
 	private Resources resources; 
	private int percent = 0;
	private double rate = 0.0D;
	private long remainTime = 0L;
	private long bytesRead = 0L;
	private long bytesTotal = 0L;

	public UploadProgressBar(Resources resources) {
		this.resources = resources;
		for (int ind = 0; ind < upaloadRates.length; ++ind)
			upaloadRates[ind] = -1.0D;
	}
	
	private UploadProgressBar() {
		this.nullInstance = true;
	}

  public static UploadProgressBar nullInstance() {
    return new UploadProgressBar();
  }
	
	@Override
	public void update(long bytesRead, long bytesTotal, int arg) {
		// A total of -1 (unknown request length) skips the call entirely, including storing the
		// counts.
		if (bytesTotal == -1)
			return;
		
		setBytesRead(bytesRead);
		setBytesTotal(bytesTotal);
		 
		final long delta = bytesRead - lastBytes; 
		
		if (delta == 0)
			return;
		
		final long now = System.currentTimeMillis();
		final long time = now - previousTime;
		
		// Skipped calls leave lastBytes and previousTime untouched, so bytes accumulate: calls at
		// 300 ms and 800 ms are ignored, and one at 1100 ms measures every byte since the last
		// sample over 1100 ms.
		if (time < SECOND_IN_MILLI)
			return;
		
		previousTime = now; 
		lastBytes = bytesRead;
	
		calculatePercent(bytesRead, bytesTotal);
	  calculateRate(delta, time);
	  calculateRemainTime(bytesRead, bytesTotal);
	}
	
	private void calculatePercent(final long bytesRead, final long bytesTotal) {
		// Example: 512 of 2048 bytes gives 51200 / 2048.0 = 25.0, stored as 25.
		final double percent = ((bytesRead * 100) / (double) bytesTotal);

		setPercent((int) Math.round(percent));
	}

	private void calculateRate(final long delta, final long time) {
		// Example: 204800 bytes over 2000 ms is 200 KB / 2 s = 100.0 KB/s.
		upaloadRates[counter] = (delta / KBYTE_IN_BYTES) / (time / SECOND_IN_MILLI);
		
		++counter;
		
		if (counter == 10)
			counter = 0;
		
		this.setRate(measureAverageRate());

	}

	private void calculateRemainTime(final long bytesRead, final long bytesTotal) {
		// remaining time in seconds: remaining kilobytes divided by the average rate
		double rate = getRate();

		if (0 == rate)// avoids division by zero
			rate = 1D;

		// Example: 1048576 bytes left at 100 KB/s gives 1024 / 100 = 10.24, rounded to 10 seconds.
		setRemainTime(Math.round(((bytesTotal - bytesRead) / KBYTE_IN_BYTES) / rate));
	}

	private double measureAverageRate() {
			double average = 0.0D;
			double mod = 0.0D;
			
			// Slots fill from index 0 and are never reset to -1, so the loop counts exactly the
			// written slots, all ten once wrapped; calculateRate writes a slot first, so mod is at
			// least 1.
			for (int ind = 0; ind < upaloadRates.length && (upaloadRates[ind] != -1.0D); ++ind) {
				average += upaloadRates[ind];
				++mod;
			}

			return (average / mod);
	}

	public int getPercent() {
		return percent;
	}

	public double getRate() {
		return rate;
	}

	public long getRemainTime() {
		return remainTime;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public long getBytesTotal() {
		return bytesTotal;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public void setRemainTime(long remainTime) {
		this.remainTime = remainTime;
	}

	public void setBytesRead(long bytesRead) {
		this.bytesRead = bytesRead;
	}

	public void setBytesTotal(long bytesTotal) {
		this.bytesTotal = bytesTotal;
	}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("({"); 
		if (nullInstance) { 
		  sb.append("bytesRead: 0, bytesTotal: 0, percent: 0, remainTime: 0, rate: 0");
		} else { 
		  sb.append("bytesRead: '").append(formatRead()).append("', ");
		  sb.append("bytesTotal: '").append(formatTotal()).append("', ");
		  sb.append("percent: '").append(getPercent()).append("', ");
		  sb.append("remainTime: '").append(formatRemainTime()).append("', ");
		  sb.append("rate: '").append(formatRate()).append("'");
		} 
		sb.append("})");
		
		return sb.toString();
	}
	private String formatRate() {
		return formatNumber(getRate());
	}

	private String formatNumber(double number) { 
		String formated; 
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(resources.getLocale());
		// One decimal digit with grouping and locale separators; in an English locale 1234.56
		// prints as 1,234.6.
		DecimalFormat formatter = new DecimalFormat("#,##0.0");
		
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setGroupingUsed(true);
		formatter.setMaximumFractionDigits(1);
		formatter.setDecimalSeparatorAlwaysShown(true);
		formated = formatter.format(number);
		
		return formated;
	}

	private String formatRemainTime() {
		long time = getRemainTime();
		StringBuilder sb = new StringBuilder();
		// Example: 3725 s gives 1h, then 125 s / 60 = 2m, then 5s, so 1h2m5s; hours and minutes
		// are left out when zero, seconds are not.
		double value = time / 3600D;
		
		if (value >= 1)
			sb.append((long) value).append("h"); 
			
		value = time % 3600D;
		
		value = value / 60D;
		
		if (value >= 1)
			sb.append((long) value).append("m");
		
		value = time % 3600D % 60;
		
		sb.append((long) value).append("s"); 
		
		return Functions.stringToJs(sb.toString());
	}
	
	private String formatSize(double size) { 
		String formated = null;
		
		// Thresholds are strict, so exactly 1024 bytes still prints in bytes, while 1536 prints as
		// 1.5Kb.
		if (size > Math.pow(KBYTE_IN_BYTES, 2D))
			formated = formatNumber(size / Math.pow(KBYTE_IN_BYTES, 2D)) + "Mb"; 
		else if (size > KBYTE_IN_BYTES)
			formated = formatNumber(size / KBYTE_IN_BYTES) + "Kb";
		else
			formated = formatNumber(size) + "b"; 
		
		return formated;
	}

	private String formatRead() {
		return formatSize(getBytesRead());
	}

	private String formatTotal() {
		return formatSize(getBytesTotal());
	} 
}
