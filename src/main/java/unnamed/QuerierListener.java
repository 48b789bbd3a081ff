package unnamed;

/** Callbacks through which a {@link DownloadTask} reports its progress and results.
 */
public interface QuerierListener extends Listener2 {
    /**
     * Called once the task has a result code, before onFinished.
     */
    void onResult(DownloadTask query, final int queryResult);

    void onProgress(DownloadTask query, int phase, int total);

    /**
     * Returns true to retry the request; timeout is passed by the task.
     */
    boolean shouldRetry(DownloadTask query, int timeout);

    void onDownloading(DownloadTask query);

    void onConnected(DownloadTask query);

    void onStart(DownloadTask query);

    /**
     * Final callback of a query, sent whether it succeeded, failed or was cancelled.
     */
    void onFinished(DownloadTask query, final int result);

    void onTreeLoaded(DownloadTask query, final String message);
}
