/*
 * Holds a backing track's details; every value is text, including the counters and liked.
 */
package app.model;

/** One backing track of the sing list. */
public class MusicItem {
    public String id, title, content, artist, fileUrl, highLink, textLink, special, likeCount, category, thumbnail, liked;
    public String downloadCounter, commentCounter, image1URL, image2URL;
}
