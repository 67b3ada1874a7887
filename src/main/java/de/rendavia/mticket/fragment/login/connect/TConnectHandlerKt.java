package de.rendavia.mticket.fragment.login.connect;

/**
 * Holds only the log tag constant.
 */
public final class TConnectHandlerKt {
    private static final String TAG = "TConnectHandler";
}
