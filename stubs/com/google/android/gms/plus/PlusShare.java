// Stand-in for Google Play services' PlusShare (com.google.android.gms.plus.PlusShare): builds the
// intent of the Google+ share screen.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private Uri contentUrl;
        private String type;

        /**
         * The activity is ignored, and no target app is set on the intent, unlike Play services,
         * which aims it at the Google+ app.
         */
        public Builder(Activity activity) {
        }

        public Builder addCallToAction(String label, Uri url, String deepLinkId) {
            intent.putExtra("call_to_action_label", label).putExtra("call_to_action_url", String.valueOf(url))
                    .putExtra("deep_link_id", deepLinkId);
            return this;
        }

        public Builder setContentUrl(Uri url) {
            contentUrl = url;
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Intent getIntent() {
            return intent.setDataAndType(contentUrl, type);
        }
    }
}
