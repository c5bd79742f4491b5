/*
 * The callback interface for the end of WudiAttribution.init.
 */
package com.zenrovik.attribution;

/**
 * Handed in by the host app: told when init has the AppsFlyer id and the advertising ID.
 */
public interface SdkInitializedListener {
    void onInitialized();
}
