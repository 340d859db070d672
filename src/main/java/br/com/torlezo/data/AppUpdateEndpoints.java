/*
 * Holds the update manifest address and the download site address as constants.
 */
package br.com.torlezo.data;

public final class AppUpdateEndpoints {
    public static final String MANIFEST_URL = "https://downloads.example/update.json";
    public static final String SITE_URL = "https://downloads.example";

    private AppUpdateEndpoints() {}
}
