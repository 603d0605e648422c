/*
 * Keeps one registry for the whole process that maps each playlist URL to the id of its running
 * download job. The map is static, so all callers share it and it empties when the process ends.
 */
package com.welderex.films;

import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {

    // A thread-safe map to hold active download work IDs
    private static final ConcurrentHashMap<String, String> activeDownloads = new ConcurrentHashMap<>();

    public static boolean isDownloading(String m3u8Url) {
        return activeDownloads.containsKey(m3u8Url);
    }

    /**
     * put replaces any id already stored for the same URL, so each URL keeps only its latest job
     * id.
     */
    public static void add(String m3u8Url, String workId) {
        activeDownloads.put(m3u8Url, workId);
    }

    public static void remove(String m3u8Url) {
        activeDownloads.remove(m3u8Url);
    }

    public static String getWorkId(String m3u8Url) {
        return activeDownloads.get(m3u8Url);
    }

}
