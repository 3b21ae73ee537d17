/*
 * Holds a likes-list user; followers and level are kept as text.
 */
package app.remix.model;

/** One user of a likes list. */
public class RankedUser {
    public String imageUrl, viewName, level, status, userId, followers;
}
