// Stand-in for the Facebook SDK 3.x web dialogs (com.facebook.widget.WebDialog): shows the dialog's action
// and fields, then the stand-in user (FacebookStandIn "dialogs") posts, sends, cancels or meets an error,
// on the main thread. A feed post lands in the account's feed; a request goes to the ids in its "to"
// field, or else to all the account's friends.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookStandIn;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONException;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final String action;
    private final Bundle fields;
    private final OnCompleteListener listener;

    private WebDialog(Context context, String action, Bundle fields, OnCompleteListener listener) {
        super(context);
        this.action = action;
        this.fields = fields == null ? new Bundle() : fields;
        this.listener = listener;
        TextView text = new TextView(context);
        text.setId(android.R.id.message);
        text.setText(action + " " + this.fields);
        setContentView(text);
    }

    @Override
    public void show() {
        super.show();
        FacebookStandIn.answer(new Runnable() {
            @Override
            public void run() {
                String outcome = FacebookStandIn.nextDialog();
                dismiss();
                if (outcome.equals("cancel")) {
                    // With no listener set, this throws a NullPointerException, whereas the SDK's
                    // dialog skips a missing listener.
                    listener.onComplete(null, new FacebookOperationCanceledException("The user closed the dialog"));
                } else if (!outcome.equals("ok")) {
                    listener.onComplete(null, new FacebookException(outcome));
                } else if (action.equals("feed")) {
                    Bundle values = new Bundle();
                    values.putString("post_id", FacebookStandIn.post(fields));
                    listener.onComplete(values, null);
                } else {
                    listener.onComplete(recipients(), null);
                }
            }
        });
    }

    /**
     * Only to[i] keys come back; the SDK's requests dialog answer also carries the request id
     * under "request".
     */
    private Bundle recipients() {
        Bundle values = new Bundle();
        String to = fields.getString("to");
        if (to != null) {
            String[] ids = to.split(",");
            for (int i = 0; i < ids.length; i++) values.putString("to[" + i + "]", ids[i].trim());
            return values;
        }
        try {
            JSONArray friends = FacebookStandIn.friends();
            for (int i = 0; i < friends.length(); i++) values.putString("to[" + i + "]", friends.getJSONObject(i).getString("id"));
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
        return values;
    }

    public static class Builder {
        private final Context context;
        private final String action;
        private final Bundle fields;
        private OnCompleteListener listener;

        Builder(Context context, String action, Bundle fields) {
            this.context = context;
            this.action = action;
            this.fields = fields;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, action, fields, listener);
        }
    }

    public static class FeedDialogBuilder extends Builder {
        /**
         * The session is ignored, so no open session is needed; the SDK's builders throw a
         * FacebookException when the session is not open.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, "feed", parameters);
        }
    }

    public static class RequestsDialogBuilder extends Builder {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, "apprequests", parameters);
        }
    }
}
