/*
 * Holds a texts array, an index into it and an Action. getCurrentText gives the text at the index
 * until the index passes the end, and nextText moves it on, so a caller says a line and calls
 * nextText until isFinished. hasAnswers then tells whether the Action offers choices or only a
 * next node. Only text and texts have setters; the other fields are filled by JSON parsing.
 */
package pl.com.valrerio.ashley.model;

import java.util.Arrays;
import java.util.List;

/**
 * One node of a plot file. The contact says its texts one by one; textIndex points at the next
 * one to say, and is saved with the node so that a restart resumes at the same line.
 */
public class Node {

    private int nr;
    private String text;
    private String[] texts;
    private int textIndex;
    private String achievement;
    private Action action;

    public int getNr() {
        return nr;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTexts(String[] texts) {
        this.texts = texts;
    }

    public int getTextIndex() {
        return textIndex;
    }

    /**
     * Null once every text has been said.
     */
    public String getCurrentText() {
        // texts that were never set count as already finished. With two texts, index 0 and 1
        // return them and index 2 returns null.
        if (texts == null || textIndex >= texts.length) {
            return null;
        }
        return texts[textIndex];
    }

    public void nextText() {
        // No bound check: the index can go past the end, and getCurrentText keeps returning null.
        textIndex++;
    }

    public boolean isFinished() {
        return getCurrentText() == null;
    }

    public boolean hasAnswers() {
        // False for a node without an action, or whose action has only next or an empty choice
        // list.
        return action != null && action.choices != null && !action.choices.isEmpty();
    }

    public String getAchievement() {
        return achievement;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "Node{" +
                "nr=" + nr +
                ", texts=" + Arrays.toString(texts) +
                ", textIndex=" + textIndex +
                '}';
    }

    /**
     * What follows the node's last text: a wait of time minutes, then either the choices or the
     * node numbered next (-2 won, -1 lost).
     */
    public static class Action {

        private int time;
        private Integer next;
        private List<Choice> choices;

        public int getTime() {
            return time;
        }

        public Integer getNext() {
            return next;
        }

        public List<Choice> getChoices() {
            return choices;
        }
    }
}
