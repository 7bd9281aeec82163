/*
 * The contract the conversation screen uses to pass the user's choice to the plot and to read back
 * its messages, choices and state.
 */
package pl.com.valrerio.ashley.fragment;

import java.util.List;

import pl.com.valrerio.ashley.model.Choice;
import pl.com.valrerio.ashley.model.Message;

public interface PlotListener {
    void onActionSelected(Choice action);
    List<Message> getMessages();
    List<Choice> getCurrentChoices();
    String getCurrentState();
}
