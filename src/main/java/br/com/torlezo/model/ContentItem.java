/*
 * Immutable entry shared by movies, series and episodes. The extension holds a container such as
 * mp4 or mkv, the kind of value the stream URL builders take.
 */
package br.com.torlezo.model;

/** A movie, a series or an episode. */
public final class ContentItem {
    public final int id;
    public final String name;
    public final String categoryId;
    public final String extension;
    public final String imageUrl;

    public ContentItem(int id, String name, String categoryId, String extension, String imageUrl) {
        this.id = id;
        this.name = name;
        this.categoryId = categoryId;
        this.extension = extension;
        this.imageUrl = imageUrl;
    }
}
