/*
 * Unit of work that MotAsyncTask runs in the background, returning T or throwing.
 */
package jp.dranorel.asynctask;

import java.io.IOException;

import org.json.JSONException;

public interface Command<T> {
	public T execute() throws JSONException, IOException;
}
