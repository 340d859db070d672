/*
 * Immutable detail record for one catalog item. It wraps the ContentItem being described and adds
 * the plot, poster and backdrop image URLs, rating, genre, release date, duration, cast and
 * director. Each is plain text stored exactly as passed, with no parsing or defaults.
 */
package br.com.torlezo.model;

public final class MediaDetails {
    public final ContentItem item;
    public final String plot;
    public final String poster;
    public final String backdrop;
    public final String rating;
    public final String genre;
    public final String releaseDate;
    public final String duration;
    public final String cast;
    public final String director;

    public MediaDetails(ContentItem item, String plot, String poster, String backdrop, String rating,
                        String genre, String releaseDate, String duration, String cast, String director) {
        this.item = item;
        this.plot = plot;
        this.poster = poster;
        this.backdrop = backdrop;
        this.rating = rating;
        this.genre = genre;
        this.releaseDate = releaseDate;
        this.duration = duration;
        this.cast = cast;
        this.director = director;
    }
}
