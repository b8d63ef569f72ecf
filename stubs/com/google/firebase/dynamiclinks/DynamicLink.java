// Stand-in for Firebase Dynamic Links' com.google.firebase.dynamiclinks.DynamicLink (a Google
// server, not available here): building a short link completes unsuccessfully, so the app's own
// fallback runs.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private Uri longLink;

        Builder() {
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return Tasks.forException(new Exception("Dynamic Links service not available"));
        }
    }
}
