/*
 * An immutable holder of a track's tags, filled through the nested Builder. Each setter stores one
 * string and returns the builder so that calls chain, and build copies the fields into a new
 * TrackInfo. EMPTY is built without any setter, so all six tags are null.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * The tags of an asset or file track; a tag the file lacks is null. empty() is the result when no
 * tags could be read.
 */
final class TrackInfo {
    /**
     * Created once when the class loads; empty() returns this same instance each time.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    /**
     * The values are copied from the builder, so later setter calls on that builder leave this
     * TrackInfo unchanged.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        Builder title(String title) {
            this.title = title;
            return this;
        }

        Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        Builder album(String album) {
            this.album = album;
            return this;
        }

        Builder year(String year) {
            this.year = year;
            return this;
        }

        /** Milliseconds, as a string. */
        Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
