package de.rendavia.mticket;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * EosFragmentManager manages the Fragments within the application and eliminates any dependencies
 * concerning the lifecycle of an Activity. For this reason use the Activity's FragmentManager only
 * inside the Activity but not inside a Fragment. Show Fragments always via the EosFragmentManager.
 * It will ensure that the action won't brake the app when it failed to perform.
 */
public class EosFragmentManager {
    /**
     * Will replace current Fragment with a new Fragment.
     */
    public static final int ACTION_REPLACE = 0;
    /**
     * Will call popBackStack(tag, flags). See also
     * {@link FragmentManager#popBackStack(String, int)}
     */
    public static final int ACTION_POPBACKSTACK = 1;
    /**
     * Will remove all Fragments on the backstack, see {@link #removeFragments()}.
     */
    public static final int ACTION_REMOVE = 2;
    /**
     * Bundle key for the initial fragment. It is prefixed with the class name so it cannot clash
     * with other keys in the same state bundle.
     */
    private static final String KEY_INITIAL_FRAGMENT = EosFragmentManager.class.getName() + ".INIT_FRAGMENT";
    private static final String TAG = "EosFragmentManager";
    /**
     * True between the activity's onSaveInstanceState and onResume. While it is set, transactions
     * are queued or dropped instead of being committed.
     */
    private boolean mActivityInstanceStateSaved = false;
    private boolean startWithNewBackend;

    private boolean mInitialFragmentAdded = false;
    private Fragment mInitialFragment;
    /**
     * Holds only the latest deferred transaction. A later deferral overwrites an earlier one.
     */
    private EosFragmentTransaction mFailedTransaction;

    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;

    public EosFragmentManager(Context context, FragmentManager fragmentManager, int containerId) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
    }

    /**
     * Adds the fragment with add, not replace, and keeps it off the back stack. This way it stays
     * as the root under every later transaction. The args are merged into any existing arguments.
     */
    private void addInitialFragment(Fragment initFragment, Bundle args, String tag) {

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (args != null) {
            if (initFragment.getArguments() != null) {
                initFragment.getArguments().putAll(args);
            } else {
                initFragment.setArguments(args);
            }
        }
        ft.add(mContainerId, initFragment, tag);
        ft.commit();
        mInitialFragment = initFragment;
        mInitialFragmentAdded = true;
    }

    private String getInitialFragmentTag() {
        if (mInitialFragment != null) {
            return mInitialFragment.getClass().getSimpleName();
        }
        // An empty string means no initial fragment has been added or restored yet.
        return "";
    }

    /**
     * Calls setAllowOptimization through reflection only when the runtime transaction class
     * declares it. If it is missing, only a verbose log is written, and the transaction still
     * commits.
     */
    private void setAllowOptimization(FragmentTransaction transaction) {
        try {
            Class<?> c = Class.forName(transaction.getClass().getName());
            java.lang.reflect.Method m = c.getDeclaredMethod("setAllowOptimization", boolean.class);
            m.invoke(transaction, true);
        } catch (ClassNotFoundException e) {
            LogCat.v(TAG, "setAllowOptimization " + e.getMessage());
        } catch (NoSuchMethodException e) {
            LogCat.v(TAG, "setAllowOptimization " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogCat.v(TAG, "setAllowOptimization " + e.getMessage());
        } catch (IllegalArgumentException e) {
            LogCat.v(TAG, "setAllowOptimization " + e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public int getBackStackEntryCount() {
        return mFragmentManager.getBackStackEntryCount();
    }

    public int getContainerId() {
        return mContainerId;
    }

    /**
     * Returns the {@link FragmentManager.BackStackEntry} of the current entry.
     */
    public FragmentManager.BackStackEntry getCurrentBackStackEntry() {
        final int backstackCount = mFragmentManager.getBackStackEntryCount();
        if (backstackCount > 0) {
            return mFragmentManager.getBackStackEntryAt(backstackCount - 1);
        }
        return null;
    }

    /**
     * Returns the current Fragment off the backstack to which the next fragmentTransaction will
     * point.
     */
    public Fragment getCurrentFragment() {
        final String tag = getTagOfCurrentFragment();
        // with an empty back stack the root fragment is the current one
        return "".equals(tag) ? mInitialFragment : getFragment(tag);
    }

    /**
     * Returns the first visible fragment in FragmentManager order, or null if none is visible.
     */
    public Fragment getCurrentVisibleFragment() {
        final List<Fragment> fragments = mFragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    @Nullable
    public Fragment getFragment(String tag) {
        return mFragmentManager.findFragmentByTag(tag);
    }

    public List<Fragment> getFragments() {
        return mFragmentManager.getFragments();
    }

    public boolean getStartWithNewBackend() {
        return startWithNewBackend;
    }

    /**
     * Returns the tag of the current entry of the BackStack.
     */
    public String getTagOfCurrentFragment() {
        // The tag comes from the back stack entry name. This matches the fragment tag only because
        // addToBackStack is given the same tag.
        FragmentManager.BackStackEntry cabs = getCurrentBackStackEntry();
        if (cabs != null) {
            return cabs.getName();
        }
        return "";
    }

    public void logBackstack(String tag) {
        final int backstackCount = mFragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backstackCount; i++) {
        }
    }

    /**
     * Meant to be called from onResume. It clears the saved-state flag first so the replay below
     * is not deferred again. It then replays the one queued transaction and discards it.
     */
    public void performFailedTransactions() {
        mActivityInstanceStateSaved = false;
        if (mFailedTransaction != null) {
            switch (mFailedTransaction.getAction()) {
                case ACTION_REPLACE:
                    performFragmentTransaction(mFailedTransaction.getFragment(), mFailedTransaction.getArgs(),
                            mFailedTransaction.isAddToBackStack(), mFailedTransaction.getTag());
                    break;
                case ACTION_POPBACKSTACK:
                    // The pop is skipped if the target fragment no longer exists, because it has
                    // no back stack entry to pop to.
                    if (getFragment(mFailedTransaction.getTag()) != null) {
                        int flags = 0;
                        if (mFailedTransaction.getArgs() != null) {
                            flags = mFailedTransaction.getArgs().getInt(EosFragmentTransaction.ARGS_POP_FLAGS);
                        }
                        mFragmentManager.popBackStack(mFailedTransaction.getTag(), flags);
                    }
                    break;
                case ACTION_REMOVE:
                    removeFragments();
                    break;
            }
        }
        mFailedTransaction = null;
    }

    @SuppressWarnings("SameParameterValue")
    public void performFragmentTransaction(Fragment fragment, Fragment target, int requestCode, Bundle args, boolean backStack, String tag, int containerResId) {
        // The return value is not used.
        fragment.getTargetFragment();

        // Fragment transactions are not allowed when onSaveInstanceState()
        // has already been called.
        if (mActivityInstanceStateSaved == false) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            if (args != null) {
                if (fragment.getArguments() != null) {
                    fragment.getArguments().putAll(args);
                } else {
                    fragment.setArguments(args);
                }
            }

            setAllowOptimization(ft);
            // if a different container is selected.. use containerResId
            // otherwise use class member from constructor
            if (containerResId != -1) {
                ft.add(containerResId, fragment, tag);
            } else {
                ft.replace(mContainerId, fragment, tag);
            }
            if (backStack) {
                ft.addToBackStack(tag);
            }
            if (target != null) {
                // The target is set after the transaction is built but before commit, so it
                // applies when the fragment attaches.
                fragment.setTargetFragment(target, requestCode);
            }
            ft.commit();
        } else {
            // The target and requestCode are not queued, so a replayed transaction has no target
            // fragment.
            mFailedTransaction = new EosFragmentTransaction(fragment, backStack, tag, args, EosFragmentTransaction.ACTION_REPLACE);
        }
    }

    public void popBackStack(String tag) {
        popBackStack(tag, 0);
    }

    public void popBackStack(String tag, int flags) {
        if (mActivityInstanceStateSaved == false) {
            mFragmentManager.popBackStack(tag, flags);
        } else {
            final Bundle args = new Bundle();
            args.putInt(EosFragmentTransaction.ARGS_POP_FLAGS, flags);
            // The pop flags go through the args Bundle, so the replay can pass them to
            // popBackStack again.
            mFailedTransaction = new EosFragmentTransaction(null, false, tag, args, EosFragmentTransaction.ACTION_POPBACKSTACK);
        }
    }

    public void popBackStack() {
        // Unlike the tagged overload, this pop is dropped rather than deferred while state is
        // saved.
        if (mActivityInstanceStateSaved == false) {
            mFragmentManager.popBackStack();
        }
    }

    public void printBackStack() {
        for (int i = mFragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            mFragmentManager.getBackStackEntryAt(i);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void putFragment(Bundle outstate, String key, Fragment fragment) {
        mFragmentManager.putFragment(outstate, key, fragment);
    }

    /**
     * Removes all Fragments on the backstack w/o adding their entries to the backstack.
     */
    public void removeFragments() {
        // Popping the first entry inclusively clears the whole back stack. The initial fragment
        // stays because it was never added to it. This does nothing while state is saved.
        if (mFragmentManager.getBackStackEntryCount() > 0 && mActivityInstanceStateSaved == false) {
            final FragmentManager.BackStackEntry backstackEntry = mFragmentManager.getBackStackEntryAt(0);
            mFragmentManager.popBackStack(backstackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Restores the initial Fragment that was added to the FragmentManager via
     * {@link EosFragmentManager#showFragment(Fragment, Bundle, boolean, String)} and updates the
     * internal state properly.
     *
     * @param savedInstanceState
     * @return true if the initial Fragment was initial added and successfully restored, false
     * otherwise
     */
    public boolean restoreInstanceState(Bundle savedInstanceState) {
        // Requires a non-null bundle. The initial fragment is kept only if it matches the
        // backend's expected root tag. Otherwise the back stack is cleared, the old root is
        // removed and the next showFragment adds a fresh root.
        if (savedInstanceState.containsKey(KEY_INITIAL_FRAGMENT)) {
            mInitialFragment = mFragmentManager.getFragment(savedInstanceState, KEY_INITIAL_FRAGMENT);
            mInitialFragmentAdded = true;
            if (BackendManager.getActiveBackend().hasFeatureDashboard()) {
                if (!"DashboardFragment".equals(mInitialFragment.getTag())) {
                    mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    mFragmentManager.beginTransaction().remove(mInitialFragment).commit();
                    mInitialFragmentAdded = false;
                }
            } else {
                if (!"TicketListPagerFragment".equals(mInitialFragment.getTag())) {
                    mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    mFragmentManager.beginTransaction().remove(mInitialFragment).commit();
                    mInitialFragmentAdded = false;
                }
            }

        }

        return mInitialFragmentAdded;
    }

    public void saveInstanceState(Bundle outState) {
        // With startWithNewBackend set, the root is not saved, so a restore rebuilds the initial
        // fragment.
        if (mInitialFragmentAdded && !startWithNewBackend) {
            // if initial fragment exists.. save its instance
            mFragmentManager.putFragment(outState, KEY_INITIAL_FRAGMENT, mInitialFragment);
        }
    }

    /**
     * Set to true in onSaveInstanceState method of Activity and to false in onResume() to ensure
     * no activity is crashing if a Transaction was used in a Fragment lifecycle after the Activity's
     * onSaveInstanceState was called.
     *
     * @param stateSaved
     */
    public void setInstanceStateSaved(boolean stateSaved) {
        mActivityInstanceStateSaved = stateSaved;
    }

    public void setStartWithNewBackend(boolean startWithNewBackend) {
        this.startWithNewBackend = startWithNewBackend;
    }

    /**
     * Show Fragment that is added to the backstack and save the fragment as starting fragment as
     * of a restore will point into this Fragment.
     *
     * @param fragment
     * @param args
     * @param backStack
     * @param tag
     */
    public void showFragment(Fragment fragment, Bundle args, boolean backStack, String tag) {
        // The first call becomes the root fragment, and backStack is ignored for it. Later calls
        // are normal replace transactions.
        if (mInitialFragmentAdded) {
            performFragmentTransaction(fragment, args, backStack, tag);
        } else {
            addInitialFragment(fragment, args, tag);
        }
    }

    public boolean showFragmentAfterPurchase(boolean skipPaymentInfo) {
        // The value is not used. The whole back stack is popped, leaving only the initial
        // fragment. Returns false and does nothing while state is saved.
        String initialFragmentTag = getInitialFragmentTag();
        if (!mActivityInstanceStateSaved) {
            mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            return true;
        }
        return false;
    }

    public void showWebViewLogin(TickeosActivity activity, Fragment callbackFragment, List<TConnectServer> tconnectServerList) {
        // Only the first server in the list is used. An empty list shows an info dialog and
        // records an error event instead.
        if (tconnectServerList.size() > 0) {
            String titel = activity.getString(R.string.headline_login);
            TConnectBrowserFragment tcServerSelectionFragment = new TConnectBrowserFragment(tconnectServerList.get(0), titel);
            tcServerSelectionFragment.setTargetFragment(callbackFragment, 31);
            performFragmentTransaction(tcServerSelectionFragment, "LoginFragment");
        } else {
            CustomDialog.setDefaultButton(CustomInfoDialog.build(activity)
                    .setTitle(R.string.error_no_login_method_available_title)
                    .setMessage(R.string.error_no_login_method_available), R.string.dialog_set, null)
                    .show();
            Tracking.getTracker().trackErrorEvent("global", activity.getString(R.string.error_no_login_method_available));
        }
    }

    /**
     * Fragments that were started with this method have to be explicitely removed from the
     * FragmentManager's backstack!
     *
     * @param fragment
     * @param tag
     * @return the identifier of the committed transaction
     */
    public int startFragment(Fragment fragment, String tag) {
        // Commits with no saved-state check or deferral. Calling this after onSaveInstanceState
        // makes commit throw IllegalStateException.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.replace(mContainerId, fragment, tag);
        ft.addToBackStack(tag);
        return ft.commit();
    }

    public void performFragmentTransaction(Fragment fragment, Bundle args, boolean backStack, String tag) {
        performFragmentTransaction(fragment, null, 0, args, backStack, tag, -1);
    }

    /**
     * Does not pass on any arguments to the Fragment that will be shown.
     *
     * @param fragment
     * @param backStack
     * @param tag
     */
    public void performFragmentTransaction(Fragment fragment, boolean backStack, String tag) {
        performFragmentTransaction(fragment, null, 0, null, backStack, tag, -1);
    }

    /**
     * Does not pass on any arguments to the Fragment that will be shown. Will add the fragment
     * (always) to the backstack as the last fragment in it.
     *
     * @param fragment
     * @param tag
     */
    public void performFragmentTransaction(Fragment fragment, String tag) {
        performFragmentTransaction(fragment, null, 0, null, true, tag, -1);
    }

    /**
     * Does not pass on any arguments to the Fragment that will be shown. Will add the fragment
     * (always) to the backstack as the last fragment in it. The fragment will be added to the given
     * containerId defined by user.
     *
     * @param fragment
     * @param tag
     * @param containerId
     */
    public void performFragmentTransaction(Fragment fragment, String tag, int containerId) {
        performFragmentTransaction(fragment, null, 0, null, true, tag, containerId);
    }

    @SuppressWarnings("SameParameterValue")
    public Fragment getFragment(Bundle bundle, String key) {
        return mFragmentManager.getFragment(bundle, key);
    }
}
