/*
 * Runs a fixed-rate timer that deletes generated report files older than the configured retention
 * time; the interval comes from the constructor.
 */
package wfr.sys;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import wfr.util.WFRConfig;

public class WFRScheduler {
	private java.util.Timer tmr = new java.util.Timer();
	private WFRSchedulerTask task = new WFRSchedulerTask(this);

	public WFRScheduler(long interval) {
		tmr.scheduleAtFixedRate(task, interval, interval);
	}

	private void execute() throws Exception {
		File[] files = new File(WFRConfig.reportsGeneratedDir() + "/").listFiles();
		if (files != null && files.length > 0) {
			int tempo = WFRConfig.config().getInt("Agendador", "TempoPermanenciaRelatorio");
			// A missing or non-positive setting means ten minutes, so a file last modified eleven
			// minutes ago is deleted on the next run.
			if (tempo <= 0) {
				tempo = 600 * 1000; // 600 segundos
			}
			for (File file : files) {
				try {
					if ((System.currentTimeMillis() - file.lastModified()) > tempo) {
						file.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private class WFRSchedulerTask extends TimerTask {
		private WFRScheduler scheduler;

		public WFRSchedulerTask(WFRScheduler scheduler) {
			this.scheduler = scheduler;
		}

		/**
		 * Exceptions are swallowed so one failed run does not cancel the timer thread.
		 */
		public void run() {
			try {
				scheduler.execute();
			} catch (Exception e) {
			}
		}
	}
}
