/*
 * Contract for registering plot handlers, placing fragments into a container, reading the contact
 * group, and asking for a reset, the settings or the end-game dialog.
 */
package pl.com.valrerio.ashley;

import android.support.v4.app.Fragment;

import pl.com.valrerio.ashley.fragment.PlotHandler;
import pl.com.valrerio.ashley.model.ContactGroup;

public interface OnFragmentInteraction {
    void addPlotHandler(final PlotHandler plotHandler);

    void showFragment(Fragment fragmentToDisplay, int containerId, String tag, boolean addToBackStack);

    ContactGroup getContactList();

    void resetGame();

    void showSettings();

    void showEndGameDialog(String endType);
}
