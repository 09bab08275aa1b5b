/*
 * Marker interface with no members for prepared CQN statements.
 */
package com.sap.cds.impl;

public interface PreparedCqnStatement {
}
