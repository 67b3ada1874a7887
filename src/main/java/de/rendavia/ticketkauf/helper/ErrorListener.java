package de.rendavia.ticketkauf.helper;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Error listener.
 *
 */
public interface ErrorListener
{
	/**
	 * Method is called whenever an error has occurred.
	 *
	 * @param status The status to show
	 */
	void onErrorOccurred(HttpResponseStatus status);
}
