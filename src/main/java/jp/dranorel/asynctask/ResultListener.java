/*
 * Receives a MotAsyncTask outcome on the main thread, either the result or the exception.
 */
package jp.dranorel.asynctask;

public interface ResultListener<T> {
	public void onResultsFail(Exception exception);
	public void onResultsSucceded(T result);
}
