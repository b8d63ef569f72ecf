// Stand-in for the MoPub SDK's com.mopub.common.SdkInitializationListener (ads SDK, not served here).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
