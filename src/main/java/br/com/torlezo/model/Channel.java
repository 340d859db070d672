/*
 * Immutable live channel: its numeric stream id, display name, the id of its category and an icon
 * URL.
 */
package br.com.torlezo.model;

public final class Channel {
    public final int streamId;
    public final String name;
    public final String categoryId;
    public final String iconUrl;

    public Channel(int streamId, String name, String categoryId, String iconUrl) {
        this.streamId = streamId;
        this.name = name;
        this.categoryId = categoryId;
        this.iconUrl = iconUrl;
    }
}
