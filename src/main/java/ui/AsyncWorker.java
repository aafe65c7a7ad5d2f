package ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a helper class to run a process in background using
 * a separate execution thread including a way to execute an action on the
 * main thread after the background processing being done.
 */
public abstract class AsyncWorker {
	/**
	 * One worker thread for the task; it ends once the task has run.
	 */
	private ExecutorService executor =
			Executors.newSingleThreadExecutor(AsyncWorker::createDaemonThread);
	private Handler mainHandler;
	
	protected AsyncWorker() {
	}
	
	/**
	 * Executes given params in the background by executing doInBackground()
	 * and routing the result to be handled by onPostExecute().
	 */
	protected abstract Object doInBackground(Object... params);
	protected abstract void onPostExecute(Object result);
	protected void onPreExecute() {}
	
	private void onResult(Object result) {
		onPostExecute(result);
	}
	
	private void runTask(Object[] params) {
		Object result = doInBackground(params);
		
		// hand the result back to the main thread
		// Posted to the main looper, so onPostExecute runs on the main thread only after
		// doInBackground has returned.
		getHandler().post(() -> onResult(result));
	}
	
	private void startTask(Object[] params) {
		onPreExecute();
		
		// run the background work on the single worker thread
		executor.execute(() -> runTask(params));
		executor.shutdown();
	}
	
	/**
	 * Convenience method to create a daemon thread for use
	 * within a SingleThreadExecutor
	 */
	private static Thread createDaemonThread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		
		return thread;
	}
	
	public void execute() {
		// A bare null is passed as the array itself, so doInBackground receives null, not an empty
		// array.
		executeWithParams(null);
	}
	
	public void executeWithParams(final Object... params) {
		// Startup is posted to the main looper, so onPreExecute always runs on the main thread,
		// even when called from another thread.
		getHandler().post(() -> startTask(params));
	}
	
	/**
	 * Lazily creates the handler of the main looper
	 */
	public Handler getHandler() {
		if(mainHandler == null) {
			synchronized(AsyncWorker.class) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		return mainHandler;
	}
}
