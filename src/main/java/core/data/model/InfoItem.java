/*
 * Holds the developer contact details and page texts, all as text.
 */
package core.data.model;

/** The developer's info and one page of the developer screen. */
public class InfoItem {
    public String content, tel, logo, email, url, text1, text2, link;
}
