package org.app.net.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Like AsyncTask, but on a pool of its own: execute runs doInBackground on one of the pool's threads and then
 * onPostExecute with its result on the main thread. A task runs only once; executing it again throws.
 */
public abstract class CustomPoolAsyncTask2<Params, Progress, Result> {
	/**
	 * At most three tasks run at once across all subclasses; the rest wait in the queue.
	 */
	private static final int POOL_SIZE = 3;

	private static final ExecutorService POOL = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
		// Only touched inside the synchronized newThread, so thread numbers never repeat.
		private int count = 0;

		@Override
		public synchronized Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "CustomPoolAsyncTask2 #" + (++count));
			// Daemon threads do not keep the process's VM alive.
			thread.setDaemon(true);
			return thread;
		}
	});

	private boolean executed = false;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	/**
	 * synchronized makes the executed check-and-set atomic, so two concurrent calls cannot both
	 * start the task.
	 */
	public final synchronized CustomPoolAsyncTask2<Params, Progress, Result> execute(final Params... params) {
		if (executed) {
			throw new IllegalStateException("Cannot execute task: a task can be executed only once");
		}
		executed = true;
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, nothing is posted and onPostExecute never runs.
				final Result result = doInBackground(params);
				// Posting to the main looper runs onPostExecute on the UI thread, whichever pool
				// thread finished the work.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
