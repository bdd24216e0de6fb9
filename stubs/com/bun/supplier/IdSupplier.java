/* Stand-in for the OAID SDK's id holder. */
package com.bun.supplier;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
