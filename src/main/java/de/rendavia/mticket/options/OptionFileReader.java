/*
 * Loads an option menu description from a raw JSON resource and turns it into an OptionStructure.
 * getOptionStructure gets the resource id from getResourceId, which tries the given file name and
 * then the fallback. It reads the text with readFile and parses it with a Gson instance whose
 * BaseOptionItem adapter receives the context and fragment held here. A missing resource,
 * unreadable or empty text, or a JSON syntax error each end in an empty OptionStructure instead of
 * an exception. Each parsed group then has its name resolved against the app resources.
 */
package de.rendavia.mticket.options;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.options.items.BaseOptionItem;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OptionFileReader {

    private static final String TAG = "OptionFileReader";
    private static final String ENCODING = "UTF-8";
    private Context mContext;
    private String mFilename;
    private String mFallbackFilename;
    private BaseOptionFragment mFragment;

    public OptionFileReader(Context context, String filename, String fallbackFilename, BaseOptionFragment fragment) {
        mContext = context;
        mFilename = filename;
        mFallbackFilename = fallbackFilename;
        mFragment = fragment;
    }

    /**
     * Returns the raw resource id of mFilename, or of mFallbackFilename when that one is missing,
     * or 0 when neither exists; 0 is the marker getOptionStructure checks for.
     */
    private int getResourceId() {
        Resources resources = mContext.getResources();
        // A backend without its own file name (null) takes the fallback file.
        int id = mFilename == null ? 0 : ResourceUtils.getIdentifier(resources, mFilename, "raw");
        if (id == 0) {
            LogCat.e(TAG, "resource file " + mFilename + " not found");
            id = ResourceUtils.getIdentifier(resources, mFallbackFilename, "raw");
            if (id == 0) {
                LogCat.e(TAG, "fallback resource file " + mFallbackFilename + " not found");
            } else {
                LogCat.e(TAG, "using fallback resource file " + mFallbackFilename);
            }
        }
        return id;
    }

    /**
     * Only used for the debug log; an id with no entry, such as the 0 used when no file was found,
     * yields the text ResourceNotFound instead of throwing.
     */
    private String getResourceName(int resId) {
        String name;
        try {
            name = mContext.getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            LogCat.e(TAG, "No Resource found machting the resid " + resId + ": " + e.getMessage());
            name = "ResourceNotFound";
        }
        return name;
    }

    /**
     * Reads the whole resource as UTF-8 and joins its lines with the line breaks dropped, so the
     * lines {, "vu":"a" and } give {"vu":"a"}; for JSON the breaks are only whitespace. On an I/O
     * error the text read so far, possibly empty, is returned.
     */
    private String readFile(int resourceId) {
        String result = "";
        try {
            InputStream inputStream = mContext.getResources().openRawResource(resourceId);
            InputStreamReader inputreader = new InputStreamReader(inputStream, ENCODING);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            while ((line = buffreader.readLine()) != null) {
                result += line;
            }
            buffreader.close();
            inputreader.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            LogCat.e(TAG, "ResourceId " + resourceId + " not found: " + e.getMessage());
        } catch (IOException e) {
            LogCat.e(TAG, "IOException: " + e.getMessage());
        }

        return result;
    }

    /**
     * A new Gson is built on each call so the item deserializer is bound to this reader's context
     * and fragment.
     */
    public OptionStructure getOptionStructure() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(
                        BaseOptionItem.class, new BaseOptionItemDeserializer(mContext, mFragment)
                )
                .create();
        try {
            int id = getResourceId();
            // With no resource, the empty object {} still yields a structure built through the
            // no-argument constructor, so its group list is empty rather than null.
            String optionsFileContent = id == 0 ? "{}" : readFile(id);
            // Gson returns null for empty input, which is what readFile hands back when nothing
            // could be read; the else branch turns that into an empty structure.
            OptionStructure optionStructure = gson.fromJson(optionsFileContent, OptionStructure.class);
            if (optionStructure != null) {
                LogCat.d(TAG, "Read option structure from \"" + getResourceName(id) + "\""
                        + " VU: " + optionStructure.getVU()
                        + " INSTANCE: " + optionStructure.getInstance()
                        + " LANG: " + optionStructure.getLanguage()
                        + " finished"
                );
                // Null entries that Gson leaves for null array elements are skipped; each other
                // group stores the resolved name that getName then prefers.
                for (OptionGroup optionGroup : optionStructure.getOptionGroups()) {
                    if (optionGroup != null) {
                        optionGroup.resolveName(mContext.getResources());
                    }
                }
                return optionStructure;
            } else {
                return new OptionStructure();
            }
        } catch (JsonSyntaxException e) {
            LogCat.e(TAG, "JsonSyntaxException while reading file " + mFilename + ": " + e.getMessage());
            return new OptionStructure();
        }
    }
}
