/*
 * Wraps an indeterminate ProgressDialog showing the reset message in a DialogFragment, so the
 * fragment manager owns the dialog and rebuilds it with the activity. It should be made through
 * newInstance, which turns cancelling off so that back and taps outside do not close it.
 */
package pl.com.valrerio.ashley.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import pl.com.valrerio.ashley.R;

/**
 * Shown while MainActivity resets the game. It can't be cancelled; MainActivity dismisses it.
 */
public class ResetProgressDialogFragment extends DialogFragment {

    public static ResetProgressDialogFragment newInstance() {
        ResetProgressDialogFragment fragment = new ResetProgressDialogFragment();
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity is set once the fragment is attached, which holds when the fragment manager
        // calls onCreateDialog.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.reset_progress_message));
        return dialog;
    }
}
