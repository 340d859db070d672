/*
 * Immutable detail record for a series: the series' own ContentItem, its descriptive text fields
 * and the list of its episodes.
 */
package br.com.torlezo.model;

import java.util.List;

public final class SeriesDetails {
    public final ContentItem series;
    public final String description;
    public final String poster;
    public final String rating;
    public final String genre;
    public final String releaseDate;
    public final String cast;
    public final String director;
    /**
     * The list reference is kept as passed, so episode order is whatever the caller built; the
     * catalog tests expect season order.
     */
    public final List<ContentItem> episodes;

    public SeriesDetails(ContentItem series, String description, String poster, String rating, String genre,
                         String releaseDate, String cast, String director, List<ContentItem> episodes) {
        this.series = series;
        this.description = description;
        this.poster = poster;
        this.rating = rating;
        this.genre = genre;
        this.releaseDate = releaseDate;
        this.cast = cast;
        this.director = director;
        this.episodes = episodes;
    }
}
