package com.bun.supplier;

/** Stand-in for the OAID SDK's result callback. */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
