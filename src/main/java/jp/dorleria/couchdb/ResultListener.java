package jp.dorleria.couchdb;

/**
 * Gets one callback on the main thread for each DorleriaAsyncTask run that completes.
 */
public interface ResultListener<T> {
    public void onResultsSucceded(T result);
    public void onResultsFail();
}
