package de.rendavia.mticket.options;

import android.view.Menu;
import android.view.MenuInflater;

import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

/**
 * Options screen for service entries, shown without login.
 */
public class ServiceOptionFragment extends BaseOptionFragment {

    public static final String TAG = "ServiceOptionFragment";
    private static final String FALLBACK_FILE_NAME = "service_options";

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected OptionStructure getOptionStructure() {
        // Uses the backend's own file name and falls back to the bundled "service_options"
        // resource; items without their licence are left out, as in the info menu.
        OptionStructure options = super.readOptionFile(BackendManager.getActiveBackend().getServiceOptionsFilename(), FALLBACK_FILE_NAME);
        filterOptionStructureObjects(options);
        return options;
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setHeadline(mActivity.getResources().getString(R.string.headline_services));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the menu entry that would open this same screen.
        menu.removeItem(R.id.tickeos_main_menu_services);
    }
}
