/*
 * Shows a grid of photos with a back button and a logout button. onCreateView inflates the layout,
 * hooks both buttons to the hosting activity, and fills the GridView from a PhotoViewGridAdapter.
 */
package pl.com.valrerio.ashley.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.AshleyApp;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.custom.PhotoViewGridAdapter;

public class PhotoViewFragment extends Fragment {

    public static final String FRAGMENT_TAG = "PhotoViewFragment";

    public static PhotoViewFragment newInstance() {
        return new PhotoViewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_photo_grid_layout, container, false);

        ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.photos_back_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This calls the activity's own back handling, so the button acts like the system
                // back key for whatever the activity keeps on its back stack.
                getActivity().onBackPressed();
            }
        });
        imageButton = (ImageButton) rootView.findViewById(R.id.logout_image_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout only opens the close-app dialog; what happens next is up to AppUtils.
                AppUtils.buildAndShowCloseAppDialog(getActivity());
            }
        });

        // Each grid cell is inflated from photo_view_item; the last argument is passed to the
        // adapter as it stands.
        PhotoViewGridAdapter photoViewGridAdapter =
                new PhotoViewGridAdapter(AshleyApp.getContext(), R.layout.photo_view_item, 1);

        GridView gridView = (GridView) rootView.findViewById(R.id.photos_view_grid);
        // Overscroll is turned off so the grid shows no edge effect when it is dragged past its
        // ends.
        gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        gridView.setAdapter(photoViewGridAdapter);

        return rootView;
    }
}
