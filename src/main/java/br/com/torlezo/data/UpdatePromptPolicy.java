package br.com.torlezo.data;

public final class UpdatePromptPolicy {
    private UpdatePromptPolicy() {}

    /** Offers only a remote version newer than both the current and the skipped version. */
    public static boolean shouldOffer(int currentVersion, int remoteVersion, int skippedVersion) {
        // Both comparisons are strict: remote 5, current 4 and skipped 5 gives false.
        return remoteVersion > currentVersion && remoteVersion > skippedVersion;
    }
}
