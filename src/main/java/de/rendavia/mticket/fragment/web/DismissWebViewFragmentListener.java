/*
 * Declares one callback, dismissWebViewFragment, taking no arguments and returning nothing.
 */
package de.rendavia.mticket.fragment.web;

public interface DismissWebViewFragmentListener {

    void dismissWebViewFragment();
}
