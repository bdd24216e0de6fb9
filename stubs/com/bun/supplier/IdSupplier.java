package com.bun.supplier;

/** Stand-in for the OAID SDK's id holder. */
public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
