/*
 * Holds one listed user, with following as a boolean flag for that row.
 */
package app.model;

/** One user of a followers or followings list. */
public class FollowItem {
    public int id;
    public String userId, userName, userImage;
    public boolean following;
}
