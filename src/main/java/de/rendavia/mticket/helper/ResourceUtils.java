package de.rendavia.mticket.helper;

import android.content.res.Resources;

import de.tickeos.mobile.android.R;

/**
 * Utility class for resources.
 */
public class ResourceUtils {

    /**
     * Package name for {@link android.content.res.Resources}.
     */
    private static String sPackageName;

    /**
     * Empty constructor.
     */
    private ResourceUtils() {
    }

    /**
     * Falls back to the literal "tickeos_locale" when no such string resource exists.
     */
    public static CharSequence getAppLanguageISO(Resources resources) {
        return resolveStringOrCopy(resources, "tickeos_locale");
    }

    /**
     * Delegates the resources for identifier.
     *
     * @param resources      {@link Resources} to be delegated.
     * @param resourceString identifier.
     * @param defType        default definition.
     * @return identifier for resource.
     * @see Resources#getIdentifier(String, String, String)
     */
    public static int getIdentifier(Resources resources, String resourceString, String defType) {
        return resources.getIdentifier(resourceString, defType, getPackageIdentifier(resources));
    }

    /**
     * Package identifier for resources. This is the package name of the current Application.
     *
     * @param resources {@link Resources} to load the identifier from.
     * @return Package identifier.
     */
    public static String getPackageIdentifier(Resources resources) {
        // The package name is looked up once from a known resource and cached for all later calls.
        return sPackageName != null ? sPackageName
                : (sPackageName = resources.getResourcePackageName(R.raw.info_options));
    }

    /**
     * Resolve a string or copy it to a {@link CharSequence}.
     *
     * @param resources        {@link Resources} to lookup strings
     * @param resourceOrString resource identifier or any other string
     * @return {@link CharSequence} or <code>null</code>
     */
    public static CharSequence resolveStringOrCopy(Resources resources, String resourceOrString) {
        // Null input returns null rather than throwing.
        if (resourceOrString == null) {
            return resourceOrString;
        }
        String resourceString;
        // Both "@string/name" and plain "name" resolve to the same resource.
        if (resourceOrString.startsWith("@string/")) {
            resourceString = resourceOrString.substring("@string/".length());
        } else {
            resourceString = resourceOrString;
        }
        int resId = ResourceUtils.getIdentifier(resources, resourceString, "string");
        // An identifier of 0 means no resource was found, so the original text, prefix included,
        // is returned.
        if (resId != 0) {
            return resources.getText(resId);
        }
        return resourceOrString;
    }
}
