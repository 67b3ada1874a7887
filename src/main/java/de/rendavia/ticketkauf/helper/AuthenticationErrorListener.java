package de.rendavia.ticketkauf.helper;

/**
 * Listener that is called if user authentication fails
 *
 */
public interface AuthenticationErrorListener
{

	/**
	 * Callback for user authentication failure
	 */
	void onUserAuthentificationWrong();
}
