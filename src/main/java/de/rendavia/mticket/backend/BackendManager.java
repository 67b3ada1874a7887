/*
 * Keeps a process-wide registry of backends keyed by backend key, filled lazily from BackendLoader
 * the first time a loading accessor or initBackends runs. The active backend is resolved from the
 * key saved in shared preferences, then from the default backend key, then from the first
 * registered backend. getChooseBackendDialog builds a single-choice dialog with a header row, so
 * list indices are shifted by one. Picking a backend hands it to BackendChangeTask, and a
 * confirmation is asked first only when a saved choice exists and the pick differs from the active
 * backend.
 */
package de.rendavia.mticket.backend;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.debug.DebugBackendAccessor;
import de.rendavia.mticket.helper.BackendChangeTask;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manager class for available backends. Offers access to available backends at runtime.
 */
public class BackendManager
{
    private static final String TAG = "BackendManager";

    /**
     * Key of the last backend seen with isDefault set; it stays null until such a backend has been
     * registered.
     */
    private static String sDefaultBackendKey;
    /**
     * This stays null until loadActiveBackend runs, and getActiveBackend throws while it is null.
     */
    private static Backend activeBackend;
    /**
     * A LinkedHashMap keeps insertion order, which sets both the order of the dialog list and
     * which backend counts as first in the fallback.
     */
    private static LinkedHashMap<String, Backend> sBackends = new LinkedHashMap<String, Backend>();
    private static boolean sBackendsLoaded = false;

    /**
     * Adds a new backend to the app's configurable backend models
     *
     * @param backend the new backend instance
     * @param context application context
     */
    public static void addBackend(Backend backend, Context context)
    {
        // Unlike the bulk load, a backend added here must pass isValid. A backend with an existing
        // key replaces the earlier entry.
        if (backend != null && backend.isValid(context))
        {
            sBackends.put(backend.getKey(), backend);
            if (backend.isDefault())
            {
                sDefaultBackendKey = backend.getKey();
            }
        }
    }

    private static void ensureBackendsLoaded(Context context)
    {
        // The flag is set only after setBackends returns, so if loading throws, a later call tries
        // again.
        if (!sBackendsLoaded)
        {
            List<Backend> backends = BackendLoader.loadBackends(context);
            setBackends(backends);
            sBackendsLoaded = true;
        }
    }

    /**
     * Gets the application's active backend model.
     *
     * @return a specified backend
     */
    public static Backend getActiveBackend()
    {
        if (activeBackend == null)
        {
            throw new IllegalStateException("Backend is not initialized.");
        }
        return activeBackend;
    }

    public static String getActiveBackendKey(Context context)
    {
        // The default key is null until backends are loaded, so calling this before loading may
        // return null.
        return SharedPrefs.readString(context, MobileShopPrefKey.ACTIVE_BACKEND, sDefaultBackendKey);
    }

    public static Backend getBackend(Context context, String key)
    {
        ensureBackendsLoaded(context);
        return sBackends.get(key);
    }

    /**
     * Neither this method nor getBackends triggers loading; both reflect only what is already
     * registered.
     */
    public static int getBackendCount()
    {
        return sBackends.size();
    }

    public static Set<String> getBackendKeys(Context context)
    {
        ensureBackendsLoaded(context);
        return Collections.unmodifiableSet(sBackends.keySet());
    }

    public static List<Backend> getBackends()
    {
        return new ArrayList<>(sBackends.values());
    }

    public static AlertDialog getChooseBackendDialog(final Context context, boolean cancelable)
    {
        List<Backend> backends = getBackends();

        CharSequence[] backendNames = new CharSequence[backends.size()];
        int selectedItem = -1;
        for (int i = 0; i < backends.size(); i++)
        {
            Backend backend = backends.get(i);
            backendNames[i] = backend.getDisplayName();
            if (backend.equals(activeBackend))
            {
                // The index is one past the backend because of the header row, for example the
                // backend at index 1 becomes item 2. It stays -1 when no backend matches, which
                // leaves no item checked.
                selectedItem = i + 1;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_backend_choice));
        builder.setCancelable(cancelable);

        final AlertDialog alertDialog;
        // Only lists with more than 10 backends use the sectioned adapter, because fast scrolling
        // uses its section labels.
        if (backends.size() > 10)
        {
            builder.setSingleChoiceItems(new BackendListAdapter(context, R.layout.item_backend_list, R.id.backend_radio_btn, backendNames), selectedItem, getChooseBackendOnClickListener(context));
            alertDialog = builder.create();
            alertDialog.getListView().setFastScrollEnabled(true);
        }
        else
        {
            builder.setSingleChoiceItems(backendNames, selectedItem, getChooseBackendOnClickListener(context));
            alertDialog = builder.create();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.backend_dialog_list_header, alertDialog.getListView(), false);
        // The header is not selectable, but it still takes position 0, which shifts every click
        // index by one.
        alertDialog.getListView().addHeaderView(header, null, false);

        return alertDialog;
    }

    private static DialogInterface.OnClickListener getChooseBackendOnClickListener(final Context context)
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // -1 due to the added header
                final Backend backend = getBackends().get(which - 1);
                // Without a saved choice, the backend is switched at once. With one, a
                // confirmation is shown only if the pick differs from the active backend, and
                // picking the active backend does nothing.
                if (!isActiveBackendSelected(context))
                {
                    new BackendChangeTask(context).execute(backend);
                }
                else if (!backend.equals(BackendManager.getActiveBackend()))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.backend);
                    builder.setMessage(R.string.dialog_backend_change_confirm);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            new BackendChangeTask(context).execute(backend);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                dialog.dismiss();
            }
        };
    }

    public static boolean hasLoadedBackends()
    {
        return sBackendsLoaded;
    }

    public static void initBackends(Context context)
    {
        // The active backend is resolved only once; later calls keep it even if the saved key has
        // changed since.
        ensureBackendsLoaded(context);

        if (!isBackendInitialized())
        {
            loadActiveBackend(context);
        }
    }

    public static boolean isActiveBackendSelected(Context context)
    {
        // This differs from getActiveBackendKey in that it ignores the default and is true only
        // for an explicitly saved key.
        return SharedPrefs.readString(context, MobileShopPrefKey.ACTIVE_BACKEND, null) != null;
    }

    private static boolean isBackendInitialized()
    {
        return activeBackend != null;
    }

    public static boolean isBackendKeyValid(Context context, String key)
    {
        ensureBackendsLoaded(context);
        return sBackends.containsKey(key);
    }

    public static void loadActiveBackend(Context context)
    {
        // Precedence example: with saved key "b" registered, "b" wins. With "b" unknown and
        // default "a" present, "a" is used. Otherwise the first inserted backend is used, and an
        // empty registry throws.
        String activeBackendKey = getActiveBackendKey(context);
        // user has selected a valid backend from the dialog
        if (sBackends.containsKey(activeBackendKey))
        {
            activeBackend = sBackends.get(activeBackendKey);
        }
        // default backend selected by developer
        else if (sBackends.containsKey(sDefaultBackendKey))
        {
            activeBackend = sBackends.get(sDefaultBackendKey);
        }
        // choose any available backend or throw exception
        else
        {
            if (sBackends.size() > 0)
            {
                // The loop takes the first entry in insertion order and stops there.
                for (Map.Entry<String, Backend> entry : sBackends.entrySet())
                {
                    activeBackend = entry.getValue();
                    break;
                }
            }
            else
            {
                throw new RuntimeException("No active backend found. Please check backend configuration.");
            }
        }
        // Debug data is loaded for whichever backend was chosen, on each of the three paths.
        DebugBackendAccessor.loadPersistentData(context, activeBackend);
    }

    public static void saveActiveBackend(Context context, Backend backend)
    {
        SharedPrefs.saveString(context, MobileShopPrefKey.ACTIVE_BACKEND, backend.getKey());
    }

    private static void setBackends(List<Backend> aBackends)
    {
        // Backends are stored without the isValid check. A later backend with isDefault set
        // overrides an earlier default key, and a duplicate key replaces the earlier entry.
        for (Backend backend : aBackends)
        {
            sBackends.put(backend.getKey(), backend);
            if (backend.isDefault())
            {
                sDefaultBackendKey = backend.getKey();
            }
        }
    }

}
