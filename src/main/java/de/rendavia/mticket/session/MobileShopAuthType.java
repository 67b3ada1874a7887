/*
 * TickeosRequest switches on these values; NONE falls into its default branch, which throws
 * AuthRequiredException.
 */
package de.rendavia.mticket.session;

/**
 * How the session authenticates against the backend. Stored in the preferences by its name.
 */
public enum MobileShopAuthType {
    NONE,
    USER_PASSWORD,
    AUTHORIZATION,
    TCONNECT,
    ANONYMOUS
}
