/*
 * Shows the contact list screen: a RecyclerView over the host's ContactGroup plus buttons for
 * settings, photos and closing the app. The host activity must implement OnFragmentInteraction;
 * onAttach stores it, and onCreateView relies on it for the contact list, screen switching and
 * settings. Tapping an active contact registers a PlotHandler for that contact and then shows its
 * ConversationFragment in the main container; taps on inactive contacts do nothing.
 */
package pl.com.valrerio.ashley.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.OnFragmentInteraction;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.custom.ContactsRecyclerViewAdapter;
import pl.com.valrerio.ashley.custom.CustomRecyclerItemClickListener;
import pl.com.valrerio.ashley.model.Contact;
import pl.com.valrerio.ashley.model.ContactGroup;

public class ChatFragment extends Fragment {

    public static final String FRAGMENT_TAG = "ChatFragment";

    private ContactsRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private ImageButton settingsButton;
    private ImageButton viewPhotosButton;
    private ImageButton closeApplicationButton;

    /**
     * The same group feeds the adapter and the click listener, so a tapped position maps to the
     * contact shown in that row.
     */
    private ContactGroup contactList;

    private OnFragmentInteraction onFragmentInteraction;

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // Works only because onAttach has already set onFragmentInteraction; the fragment
        // lifecycle runs onAttach before onCreateView.
        contactList = onFragmentInteraction.getContactList();

        recyclerViewAdapter = new ContactsRecyclerViewAdapter(getActivity(), contactList);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_chat_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells RecyclerView that adapter changes do not resize the list itself, so it can skip
        // relayout of the whole view on item changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.addOnItemTouchListener(new CustomRecyclerItemClickListener(
                getActivity().getApplicationContext(), new CustomRecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                Contact contact = contactList.getContactList().get(pos);
                if(contact.isActive()) {
                    // The plot handler for the contact is registered with the host first, then its
                    // conversation screen is shown.
                    onFragmentInteraction.addPlotHandler(PlotHandler.newInstance(contact));
                    ConversationFragment conversationFragment = ConversationFragment.newInstance(contact);
                    onFragmentInteraction.showFragment(conversationFragment, R.id.main_activity_container,
                            ConversationFragment.FRAGMENT_TAG, true);
                }
            }
        }
        ));

        settingsButton = (ImageButton) view.findViewById(R.id.settings_image_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFragmentInteraction.showSettings();
            }
        });
        closeApplicationButton = (ImageButton) view.findViewById(R.id.logout_image_button);
        closeApplicationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built against the activity, since a dialog needs an activity context rather than
                // the application context.
                AppUtils.buildAndShowCloseAppDialog(getActivity());
            }
        });
        viewPhotosButton = (ImageButton) view.findViewById(R.id.files_image_button);
        viewPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the photo screen in the same container used for conversations.
                onFragmentInteraction.showFragment(PhotoViewFragment.newInstance(), R.id.main_activity_container,
                        PhotoViewFragment.FRAGMENT_TAG, true);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a readable message when the host does not implement the interface.
        try {
            onFragmentInteraction = (OnFragmentInteraction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the old activity.
        onFragmentInteraction = null;
    }

}
