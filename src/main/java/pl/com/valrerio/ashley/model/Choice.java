/*
 * One answer with its text and target node, filled in by JSON parsing, since there are no setters.
 * next is an Integer, so a missing value stays null instead of becoming 0.
 */
package pl.com.valrerio.ashley.model;

/**
 * One answer the user can pick. next is the number of the node it leads to.
 */
public class Choice {

    private String text;
    private Integer next;

    public String getText() {
        return text;
    }

    public Integer getNext() {
        return next;
    }

    @Override
    public String toString() {
        return "Choice{" +
                "text='" + text + '\'' +
                ", next=" + next +
                '}';
    }
}
