/*
 * Single callback through which a finished fetch hands over its outcome and its body.
 */
package common;

/**
 * Told by UrlFetchTask how a fetch of the results ended: connected with the body, or not with "".
 */
public interface ResultsListener {
    void onResultsReceived(Boolean connected, String results);
}
