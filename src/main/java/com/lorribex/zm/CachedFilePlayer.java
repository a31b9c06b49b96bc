/*
 * Ties a URI and its path to the service, so the delete result can update the right entry.
 */
package com.lorribex.zm;

/**
 * The cached file of one URI, handed to a FileCheckTask by AudioCacheService.deleteItem. Once the
 * task has deleted the file, the entry is reset as deleteItem does for a file already gone.
 */
public class CachedFilePlayer {
    private final AudioCacheService service;
    private final String fromUri;
    private final String localPath;

    public CachedFilePlayer(AudioCacheService service, String fromUri, String localPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.localPath = localPath;
    }

    /**
     * Runs on the main thread from onPostExecute. A failed delete leaves the entry as it was and
     * only reports the path.
     */
    void onFileChecked(boolean deleted) {
        if(deleted) {
            service.setCached(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);

            service.broadcastDeleted(fromUri, localPath);
        }
        else {
            service.broadcastFileError(localPath);
        }
    }
}
