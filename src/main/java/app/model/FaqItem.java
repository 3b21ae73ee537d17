/*
 * Holds a question and its answer, with expanded keeping the row's open state.
 */
package app.model;

/** One question of the FAQ with its answer. */
public class FaqItem {
    public String title, content;
    public boolean expanded;
}
