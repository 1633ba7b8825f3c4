/*
 * Pushes the latest byte count stored for a download task to that task at each tick, restarting
 * its countdown while the task is still running.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.os.AsyncTask;
import android.os.CountDownTimer;

public class DownloadProgressUpdateTimer extends CountDownTimer {

	private int progress;
	private DownloadBookAsyncAbstract task;
	public DownloadProgressUpdateTimer(long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		progress = 0;
	}
	
	public DownloadProgressUpdateTimer(long millisInFuture,
			long countDownInterval, DownloadBookAsyncAbstract task) {
		super(millisInFuture, countDownInterval);
		progress = 0;
		this.task = task;
	}
	public void setProgress(int progress){
		this.progress = progress;
	}
	@Override
	public void onFinish() {
		// Re-arms only while the task runs, so the ticks stop once it finishes or is cancelled.
		if(task.getStatus() == AsyncTask.Status.RUNNING){
			start();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		task.setProgress(progress);
	};
	

}
