/*
 * Holds one ranking row; score and level are kept as text.
 */
package app.model;

/** One user of the ranking: the top users and the viewer's own row. */
public class RankUser {
    public String userId, status, score, name, image, level;
}
