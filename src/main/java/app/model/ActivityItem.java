/*
 * Holds one activity row: numeric ids and type, the other user's details, and the seen flag.
 */
package app.model;

/** One row of the activity list: a like, follow, comment or reply by another user. */
public class ActivityItem {
    public int id, targetRowId, type;
    public String userName, userImage, userId, date, content, postTitle, postId;
    public boolean isSeen;
    /**
     * Kept as the text "true" or "false", unlike FollowItem's boolean.
     */
    public String following = "false";
}
