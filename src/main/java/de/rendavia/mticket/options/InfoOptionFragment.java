/*
 * Shows the information options: the default "info_options" file is merged with an optional
 * backend-specific file and filtered by licence and backend. The screen sets its own headline and
 * stores a changed username returned by the customer data screen. It also removes its own overflow
 * menu entry and reports a page view on each resume.
 */
package de.rendavia.mticket.options;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.options.items.CustomerDataOptionItem;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

/**
 * This Fragment shows all available information options
 */
public class InfoOptionFragment extends BaseOptionFragment{

    public static final String TAG = "InfoOptionFragment";

    /**
     * The same name serves as both the external and the local file name.
     */
    private static final String FALLBACK_FILE_NAME = "info_options";

    @Override
    protected OptionStructure getOptionStructure() {
        // A fresh structure is built and the files are read again on each call, which the base
        // class makes on every refresh.
        OptionStructure options = new OptionStructure();

        OptionStructure tickeosOption = readOptionFile(FALLBACK_FILE_NAME, FALLBACK_FILE_NAME);
        // The default groups are added before any backend-specific groups.
        options.addAllOptionGroups(tickeosOption.getOptionGroups());
        if (options.getOptionGroups() != null) {
            for (OptionGroup optionGroup : options.getOptionGroups()) {
            }
        }

        // Read backend-specific options, if the backend configures an own file
        Backend activeBackend = BackendManager.getActiveBackend();
        String serviceOptionsFilename = activeBackend.getInfoOptionsFilename();
        // A null filename means the backend adds nothing, and only the default options are shown.
        if (serviceOptionsFilename != null) {
            OptionStructure serviceOptions = readOptionFile(serviceOptionsFilename, serviceOptionsFilename);
            options.addAllOptionGroups(serviceOptions.getOptionGroups());
            if (serviceOptions.getOptionGroups() != null) {
                for (OptionGroup optionGroup : serviceOptions.getOptionGroups()) {
                }
            }
        }

        // Filtering runs on the merged structure, so licence and backend rules apply to both
        // sources.
        filterOptionStructureObjects(options);
        return options;
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();

        // The headline is set after super, which has already hidden the navigation.
        getNavigationController().setHeadline(mActivity.getResources().getString(R.string.headline_information));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The customer data screen's result carries the new username in the ARG_USERNAME extra;
        // a blank value leaves the stored username unchanged.
        if( requestCode == CustomerDataOptionItem.REQUEST_CODE_INFO_CHILD && resultCode == Activity.RESULT_OK){
            String email = data.getStringExtra(CustomerDataFragment.ARG_USERNAME);
            if( email != null && TextUtils.isGraphic(email) ){
                MobileShopSession.updateUsername(getActivity(), email);
            }

        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // if this option fragment is already visible to user
        // then do not add the menu overflow option
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning to the screen records another page view.
        Tracking.getTracker().trackPageEvent(( Activity )getContext(), getString(R.string.tickeos_tracking_view_info_option));
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
