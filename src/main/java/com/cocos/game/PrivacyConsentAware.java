package com.cocos.game;

/** Notified when the user grants privacy consent. */
public interface PrivacyConsentAware {
    /**
     * Takes no arguments; read the current state through PrivacyConsent.
     */
    void onPrivacyConsentGranted();
}
