package jp.dorleria.couchdb;

import java.io.IOException;

import org.json.JSONException;

/**
 * The work DorleriaAsyncTask runs on its background thread. What it throws is handed to
 * ResultListener.onResultsFail.
 */
public interface Command<T> {
    public T execute() throws JSONException, IOException, DorleriaException;
}
