/*
 * Lets a caller get a BillingManager from whatever object implements this interface.
 */
package com.dallefen.ASTellme;

public interface BillingManagerProvider {
    BillingManager getBillingManager();
}
