/*
 * Immutable record of one account's details, each value held as the text it was given. It also has
 * a helper that turns Unix-second timestamps into Brazilian day/month/year dates for display.
 */
package br.com.torlezo.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AccountInfo {
    public final String username;
    public final String status;
    public final String expirationDate;
    public final String createdAt;
    public final String activeConnections;
    public final String maxConnections;
    public final String trial;
    public final String serverUrl;
    public final String port;
    public final String timezone;

    public AccountInfo(String username, String status, String expirationDate, String createdAt,
                       String activeConnections, String maxConnections, String trial, String serverUrl,
                       String port, String timezone) {
        this.username = username;
        this.status = status;
        this.expirationDate = expirationDate;
        this.createdAt = createdAt;
        this.activeConnections = activeConnections;
        this.maxConnections = maxConnections;
        this.trial = trial;
        this.serverUrl = serverUrl;
        this.port = port;
        this.timezone = timezone;
    }

    /** Unix seconds as text to dd/MM/yyyy in the device's time zone; blank, "null" or not a number gives "Não informado". */
    public static String formatUnixSeconds(String seconds) {
        try {
            // Trimming lets padded input such as " 1704110400 " parse. A blank, "null" or
            // non-numeric string throws NumberFormatException, and a null argument throws
            // NullPointerException; both are caught below.
            long value = Long.parseLong(seconds.trim());
            // Date takes milliseconds, hence the factor: 1704110400 becomes 1704110400000, which
            // the tests expect to print as 01/01/2024.
            return new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(new Date(value * 1000L));
        } catch (Exception ignored) {
            return "Não informado";
        }
    }
}
