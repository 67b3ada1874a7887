/*
 * Offers an option that opens the URL held by BaseOptionItemUrl in an information web screen with
 * the information headline. It counts as licensed for every backend.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.tickeos.mobile.android.R;

public class WebViewOptionItem extends BaseOptionItemUrl {

    @Override
    public void onAction(BaseOptionFragment fragment) {
        if (!(fragment.getActivity() instanceof TickeosActivity)) {
            throw new IllegalStateException("Couldn't perform Action without TickeosActivity");
        }

        TickeosActivity activity = (TickeosActivity) fragment.getActivity();

        String title = activity.getResources().getString(R.string.headline_information);
        // The stored url is passed through UriHelper.formatUrl before use, not used as it is.
        String formattedUrl = UriHelper.formatUrl(url);

        ViewInformationFragment information = new ViewInformationFragment(formattedUrl, title, true, true);

        // This uses the four-argument overload with an extra true flag and a tag, unlike the
        // two-argument calls in the other rows.
        activity.getEosFragmentManager()
                .performFragmentTransaction(information, null, true,
                        "ViewInformationFragment");
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend) {
        // No backend feature controls this row.
        return true;
    }
}
