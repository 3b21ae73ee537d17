/*
 * Holds a post's details as text, counters and liked included, plus pageNumber and boolean flags
 * for list and view state.
 */
package app.model;

/** One recording posted by a user, as the feeds, the timelines and the boost screen show it. */
public class Post {
    public String postId, postType, title, artist, content, userId, userName, thumbnail, date, url;
    public String liked, likeCount, commentCount, downloadCount, level, status;
    public String categoryName, image1, image2;
    public int pageNumber;
    public boolean highlighted, special, isFollowing, expanded;
}
