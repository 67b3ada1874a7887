/*
 * Option entry that opens the backend selection dialog and shows backend change progress in the
 * option fragment's progress bar. It registers itself as listener on each action and unregisters
 * when progress reaches 100. Its info text is the active backend's display name.
 */
package de.rendavia.mticket.options.items;

import android.app.Dialog;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.helper.BackendChangeTask;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.tickeos.mobile.android.R;

public class BackendOptionItem extends BaseOptionItem implements BackendChangeTask.BackendChangeEventListener {

    @Override
    public String getInfo() {
        return BackendManager.getActiveBackend().getDisplayName();
    }

    /**
     * Always false, whatever backend is passed.
     */
    @Override
    public boolean isRequiredLicenceActive(Backend backend) {
        return false;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        BackendChangeTask.addBackendChangeEventListener(this);
        final Dialog backendSelectionDialog = TickeosLibrary.getBackendSelectionDialog(fragment.getContext(), true);
        backendSelectionDialog.show();
    }

    @Override
    public void onBackendChangeProgressUpdate(int progress) {
        updateProgressView(progress);
        // Unregistering at 100 happens only after the progress bar has been hidden.
        if (progress == 100) {
            BackendChangeTask.removeBackendChangeEventListener(this);
        }
    }

    private void updateProgressView(int progress) {
        if (progress < 100) {
            getOptionFragment().updateProgressBar(true, getContext().getString(R.string.progress_backend_change));
        } else {
            getOptionFragment().updateProgressBar(false, null);
        }
    }

    @Override
    public void onBackendChanged(String requestedBackend, String activeBackend) {
        // nothing to do here
    }
}
