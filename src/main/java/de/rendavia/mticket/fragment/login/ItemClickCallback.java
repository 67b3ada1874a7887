/*
 * Reports which TConnect server a list row's click selected.
 */
package de.rendavia.mticket.fragment.login;

import de.rendavia.mticket.model.tconnect.TConnectServer;

interface ItemClickCallback {
    void onClick(TConnectServer tConnectServer);
}
