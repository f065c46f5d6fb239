package com.prilador.sdk;

/**
 * The fallback downloader AdNative starts when DownloadService is not seen running; it does the
 * same work.
 */
public class gdService extends DownloadService {
}
