/*
 * Holds one comment as plain public text fields, which ItemSerializer copies by name.
 */
package app.common.model;

/** One comment of a post; replayedTo is the id of the user it answers, "0" for none. */
public class Comment {
    public String commentId, authorId, authorImage, authorName, text, date, level, parentId, replayedTo, replayedToName;
}
