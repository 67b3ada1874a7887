/*
 * Options entry that hands its url to a mail app as a mailto address. It is available whatever the
 * backend's licences.
 */
package de.rendavia.mticket.options.items;

import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;

/**
 * Option entry that writes an email; the url from the file is the address, with or without
 * "mailto:".
 */
public class EmailOptionItem extends BaseOptionItemUrl {

    private static final String SCHEME_MAILTO = "mailto";

    @Override
    public boolean isRequiredLicenceActive(Backend activeBackend) {
        return true;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        Uri uri;
        // A url that already starts with "mailto:" is parsed as it is. Anything else, including
        // null, becomes the scheme-specific part of a new URI, so a bare address turns into
        // mailto:<address>.
        if (url != null && url.startsWith(SCHEME_MAILTO + ":")) {
            uri = Uri.parse(url);
        } else {
            uri = Uri.fromParts(SCHEME_MAILTO, url, null);
        }
        // ACTION_SENDTO with a mailto URI limits the choice to apps that send mail.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        fragment.startActivity(mailIntent);
    }
}
