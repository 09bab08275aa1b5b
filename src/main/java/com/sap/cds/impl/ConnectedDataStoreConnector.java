/*
 * Creates a ConnectedClient bound to the given Context.
 */
package com.sap.cds.impl;

public interface ConnectedDataStoreConnector {

	ConnectedClient create(Context context);

}
