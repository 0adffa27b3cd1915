// Stand-in for the Facebook SDK 3.x native share dialogs (com.facebook.widget.FacebookDialog): there when
// the stand-in account has the Facebook app (FacebookStandIn "native_app"). present() lets the stand-in
// user act on the dialog and keeps the app's answer in FacebookStandIn.reply, for the host activity to hand
// on as the result of request code REQUEST_CODE.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookStandIn;

import java.io.File;
import java.util.Collection;

public class FacebookDialog {
    public static final int REQUEST_CODE = 0xfacf;
    public static final String ERROR = "error";
    private static final String COMPLETED = "completed";
    private static final String GESTURE = "gesture";
    private static final String POST_ID = "post_id";

    public enum ShareDialogFeature {
        SHARE_DIALOG, PHOTOS
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
    }

    private final Bundle fields;

    private FacebookDialog(Bundle fields) {
        this.fields = fields;
    }

    /**
     * The features are ignored here; the SDK checks that the installed Facebook app supports each
     * one asked for.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return FacebookStandIn.account.optBoolean("native_app");
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return result.getBoolean(COMPLETED);
    }

    public static String getNativeDialogCompletionGesture(Bundle result) {
        return result.getString(GESTURE);
    }

    public PendingCall present() {
        String outcome = FacebookStandIn.nextDialog();
        Intent reply = new Intent();
        if (outcome.equals("ok")) {
            reply.putExtra(COMPLETED, true).putExtra(GESTURE, "post").putExtra(POST_ID, FacebookStandIn.post(fields));
        } else if (outcome.equals("cancel")) {
            reply.putExtra(COMPLETED, true).putExtra(GESTURE, "cancel");
        } else {
            reply.putExtra(ERROR, outcome);
        }
        FacebookStandIn.reply = reply;
        return new PendingCall();
    }

    public static class ShareDialogBuilder {
        private final Bundle fields = new Bundle();

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setName(String name) {
            fields.putString("name", name);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            fields.putString("description", description);
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            fields.putString("link", link);
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            fields.putString("caption", caption);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            fields.putString("picture", picture);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(fields);
        }
    }

    public static class PhotoShareDialogBuilder {
        private final Bundle fields = new Bundle();

        public PhotoShareDialogBuilder(Activity activity) {
        }

        /**
         * Only the list's text is kept as a field; the SDK attaches the photo files themselves.
         */
        public PhotoShareDialogBuilder addPhotoFiles(Collection<File> files) {
            fields.putString("photos", files.toString());
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(fields);
        }
    }
}
