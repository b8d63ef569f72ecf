// Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubAdRenderer (ads SDK, not served here): the
// common type of the renderers that the adapter and placer register. No ad is ever rendered.
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
