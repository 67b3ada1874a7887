package de.rendavia.mticket;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A deferred transaction that is replayed by EosFragmentManager.performFailedTransactions once the
 * activity can commit again.
 */
public class EosFragmentTransaction {

    /**
     * Will replace current Fragment with a new Fragment.
     */
    public static final int ACTION_REPLACE = 0;

    /**
     * Will pop the backstack up to the transaction's tag, using the flags stored in the args.
     */
    public static final int ACTION_POPBACKSTACK = 1;

    /**
     * Will remove all Fragments on the backstack.
     */
    public static final int ACTION_REMOVE = 2;

    /**
     * Bundle key for the popBackStack flags. If it is absent, getInt returns 0.
     */
    public static final String ARGS_POP_FLAGS = "popBackStack_Flags";

    private Fragment fragment;
    private boolean addToBackStack;
    private String tag;
    private Bundle args;
    private int action;

    public EosFragmentTransaction(Fragment fragment, boolean addToBackStack, String tag, Bundle args, int action) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
        this.tag = tag;
        this.args = args;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public Bundle getArgs() {
        return args;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getTag() {
        return tag;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

    /**
     * Creates a transaction with no fragment or args. With ACTION_POPBACKSTACK the replay then
     * uses flags of 0.
     */
    public EosFragmentTransaction(String tag, int action) {
        fragment = null;
        addToBackStack = false;
        this.tag = tag;
        args = null;
        this.action = action;
    }
}
