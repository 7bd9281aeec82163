/*
 * Callbacks the plot uses to push new messages, reply choices, contact status and the game's end
 * to the conversation screen.
 */
package pl.com.valrerio.ashley.fragment;

import java.util.List;

import pl.com.valrerio.ashley.model.Choice;
import pl.com.valrerio.ashley.model.Message;

public interface ConversationListener {
    void notifyOnNewMessage(Message newMessage);

    void showChoices(List<Choice> choices);

    void plotEnd(int endType);

    void setOnline(boolean isOnline);

    void setWriting(boolean isWriting);
}
