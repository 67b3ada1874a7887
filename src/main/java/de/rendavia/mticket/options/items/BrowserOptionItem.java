/*
 * Option entry that formats its url with UriHelper.formatUrl and opens it through an ACTION_VIEW
 * intent started from the option fragment. Its licence check always passes.
 */
package de.rendavia.mticket.options.items;

import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.options.BaseOptionFragment;

public class BrowserOptionItem extends BaseOptionItemUrl {

    @Override
    public boolean isRequiredLicenceActive(Backend activeBackend) {
        return true;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UriHelper.formatUrl(url)));
        fragment.startActivity(browserIntent);
    }
}
