/*
 * Builds and posts a campaign push notification from the extras of an incoming Intent, with up to
 * two action buttons chosen by its "category" extra. showNotification is the only public entry
 * point: it looks up the category's button set through getActionsData, stores the campaign first
 * when the action is SHOW_INBOX, then returns early if notifications are muted. Otherwise it
 * builds the notification, attaching each button through addAction, which gets its PendingIntent
 * from getPendingIntent. Foreground taps open NotificationActivity, and background taps go to
 * NotificationService. The class keeps no fields, so each call depends only on its arguments and
 * on the shared factories it reads.
 */
package com.helpshift.supportCampaigns.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.helpshift.R;
import com.helpshift.campaigns.controllers.ControllerFactory;
import com.helpshift.campaigns.models.AnalyticsEvent;
import com.helpshift.campaigns.models.CampaignSyncModel;
import com.helpshift.campaigns.storage.StorageFactory;
import com.helpshift.enums.ACTION_TYPE;
import com.helpshift.model.InfoModelFactory;
import com.helpshift.support.util.Xml;
import com.helpshift.supportCampaigns.NotificationActivity;
import com.helpshift.util.ApplicationUtil;

import java.util.HashMap;

/**
 * A holder for static helpers with no instance state; the only entry point from outside is
 * showNotification.
 */
public class Notification {
    /**
     * Adds one button to the builder and returns the same builder, so that calls can be nested.
     * The button's action and data are read from the push intent's extras, keyed by the numeric
     * action id.
     */
    private static NotificationCompat.Builder addAction(final NotificationCompat.Builder builder, Context context, Intent intent, int action, int icon, String label, String cid, boolean foreground) {

        // A zero icon or a null label means the category has no button in this slot. This is how
        // single-button categories and unknown categories end up with fewer buttons or none.
        if (icon != 0 && label != null) {
            // The extra keys are built from the id, so action 112 reads "112.a" and "112.d". The
            // action id also becomes the PendingIntent type, which keeps each button's intent
            // distinct.
            builder.addAction(icon, label, getPendingIntent(context, intent.getStringExtra(action + ".a"), intent.getStringExtra(action + ".d"), cid, action, foreground));
        }
        return builder;
    }

    /**
     * Maps a category string to five parallel arrays of length 2 under fixed keys. Index 0 is the
     * first button and index 1 the second. Every listed category gives index 0 a foreground,
     * auth-required action with a label and an icon. Index 1 is either a second button or left
     * empty.
     */
    private static HashMap<String, Object> getActionsData(Context context, String category) {
        HashMap<String, Object> actionsData = new HashMap<String, Object>();

        // Java fills new arrays with 0, null and false, so any slot a case does not assign reads
        // as "no button", not foreground and no auth needed.
        int actionIds[] = new int[2];
        int icons[] = new int[2];
        String labels[] = new String[2];
        boolean foregroundStatus[] = new boolean[2];
        boolean requiresAuth[] = new boolean[2];

        Resources r = context.getResources();

        // A switch on a null String throws a NullPointerException, so a missing category skips the
        // switch and returns the all-empty arrays.
        if (category != null) {
            // There is no default branch, so an unrecognised category also yields empty arrays and
            // the notification gets no buttons.
            switch (category) {
                // Each category takes a consecutive pair of ids starting at 100. Category hsN uses
                // 98 + 2N and 99 + 2N, so hs1 gets 100 and 101, and hs28 gets 154 and 155.
                case "hs1":
                    actionIds[0] = 100;
                    actionIds[1] = 101;

                    labels[0] = r.getString(R.string.hs__cam_action_yes);
                    labels[1] = r.getString(R.string.hs__cam_action_no);

                    icons[0] = R.drawable.hs__cam_action_yes;
                    icons[1] = R.drawable.hs__cam_action_no;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                // Same buttons as hs1, except that the second, background button also requires
                // auth, which alone is enough to make the notification private.
                case "hs2":
                    actionIds[0] = 102;
                    actionIds[1] = 103;

                    labels[0] = r.getString(R.string.hs__cam_action_yes);
                    labels[1] = r.getString(R.string.hs__cam_action_no);

                    icons[0] = R.drawable.hs__cam_action_yes;
                    icons[1] = R.drawable.hs__cam_action_no;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = true;
                    break;
                case "hs3":
                    actionIds[0] = 104;
                    actionIds[1] = 105;

                    labels[0] = r.getString(R.string.hs__cam_action_yes);
                    labels[1] = r.getString(R.string.hs__cam_action_no);

                    icons[0] = R.drawable.hs__cam_action_yes;
                    icons[1] = R.drawable.hs__cam_action_no;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs4":
                    actionIds[0] = 106;
                    actionIds[1] = 107;

                    // From hs4 to hs6 the labels switch to accept/decline but reuse the yes/no
                    // icons.
                    labels[0] = r.getString(R.string.hs__cam_action_accept);
                    labels[1] = r.getString(R.string.hs__cam_action_decline);

                    icons[0] = R.drawable.hs__cam_action_yes;
                    icons[1] = R.drawable.hs__cam_action_no;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs5":
                    actionIds[0] = 108;
                    actionIds[1] = 109;

                    labels[0] = r.getString(R.string.hs__cam_action_accept);
                    labels[1] = r.getString(R.string.hs__cam_action_decline);

                    icons[0] = R.drawable.hs__cam_action_yes;
                    icons[1] = R.drawable.hs__cam_action_no;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs6":
                    actionIds[0] = 110;
                    actionIds[1] = 111;

                    labels[0] = r.getString(R.string.hs__cam_action_accept);
                    labels[1] = r.getString(R.string.hs__cam_action_decline);

                    icons[0] = R.drawable.hs__cam_action_yes;
                    icons[1] = R.drawable.hs__cam_action_no;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                // Single-button category: index 1 still gets an id (113), but its label stays null
                // and its icon 0, so addAction skips it.
                case "hs7":
                    actionIds[0] = 112;
                    actionIds[1] = 113;

                    labels[0] = r.getString(R.string.hs__cam_action_shop_now);

                    icons[0] = R.drawable.hs__cam_action_shop_now;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs8":
                    actionIds[0] = 114;
                    actionIds[1] = 115;

                    labels[0] = r.getString(R.string.hs__cam_action_shop_now);
                    labels[1] = r.getString(R.string.hs__cam_action_later);

                    icons[0] = R.drawable.hs__cam_action_shop_now;
                    icons[1] = R.drawable.hs__cam_action_later;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs9":
                    actionIds[0] = 116;
                    actionIds[1] = 117;

                    labels[0] = r.getString(R.string.hs__cam_action_launch);

                    icons[0] = R.drawable.hs__cam_action_launch;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs10":
                    actionIds[0] = 118;
                    actionIds[1] = 119;

                    labels[0] = r.getString(R.string.hs__cam_action_launch);
                    labels[1] = r.getString(R.string.hs__cam_action_later);

                    icons[0] = R.drawable.hs__cam_action_launch;
                    icons[1] = R.drawable.hs__cam_action_later;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs11":
                    actionIds[0] = 120;
                    actionIds[1] = 121;

                    labels[0] = r.getString(R.string.hs__cam_action_buy_now);

                    icons[0] = R.drawable.hs__cam_action_shop_now;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs12":
                    actionIds[0] = 122;
                    actionIds[1] = 123;

                    labels[0] = r.getString(R.string.hs__cam_action_buy_now);
                    labels[1] = r.getString(R.string.hs__cam_action_later);

                    icons[0] = R.drawable.hs__cam_action_shop_now;
                    icons[1] = R.drawable.hs__cam_action_later;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs13":
                    actionIds[0] = 124;
                    actionIds[1] = 125;

                    labels[0] = r.getString(R.string.hs__cam_action_book_now);

                    icons[0] = R.drawable.hs__cam_action_book_now;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs14":
                    actionIds[0] = 126;
                    actionIds[1] = 127;

                    labels[0] = r.getString(R.string.hs__cam_action_book_now);
                    labels[1] = r.getString(R.string.hs__cam_action_later);

                    icons[0] = R.drawable.hs__cam_action_book_now;
                    icons[1] = R.drawable.hs__cam_action_later;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs15":
                    actionIds[0] = 128;
                    actionIds[1] = 129;

                    labels[0] = r.getString(R.string.hs__cam_action_download);

                    icons[0] = R.drawable.hs__cam_action_download;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs16":
                    actionIds[0] = 130;
                    actionIds[1] = 131;

                    labels[0] = r.getString(R.string.hs__cam_action_share);

                    icons[0] = R.drawable.hs__cam_action_share;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs17":
                    actionIds[0] = 132;
                    actionIds[1] = 133;

                    labels[0] = r.getString(R.string.hs__cam_action_like);

                    icons[0] = R.drawable.hs__cam_action_like;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs18":
                    actionIds[0] = 134;
                    actionIds[1] = 135;

                    labels[0] = r.getString(R.string.hs__cam_action_like);
                    labels[1] = r.getString(R.string.hs__cam_action_dislike);

                    icons[0] = R.drawable.hs__cam_action_like;
                    icons[1] = R.drawable.hs__cam_action_dislike;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs19":
                    actionIds[0] = 136;
                    actionIds[1] = 137;

                    labels[0] = r.getString(R.string.hs__cam_action_like);
                    labels[1] = r.getString(R.string.hs__cam_action_share);

                    icons[0] = R.drawable.hs__cam_action_like;
                    icons[1] = R.drawable.hs__cam_action_share;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs20":
                    actionIds[0] = 138;
                    actionIds[1] = 139;

                    labels[0] = r.getString(R.string.hs__cam_action_send_feedback);

                    icons[0] = R.drawable.hs__cam_action_send_feedback;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs21":
                    actionIds[0] = 140;
                    actionIds[1] = 141;

                    labels[0] = r.getString(R.string.hs__cam_action_chat_now);

                    icons[0] = R.drawable.hs__cam_action_chat_now;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs22":
                    actionIds[0] = 142;
                    actionIds[1] = 143;

                    labels[0] = r.getString(R.string.hs__cam_action_read_faqs);

                    icons[0] = R.drawable.hs__cam_action_help;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs23":
                    actionIds[0] = 144;
                    actionIds[1] = 145;

                    labels[0] = r.getString(R.string.hs__cam_action_read_faq);

                    icons[0] = R.drawable.hs__cam_action_help;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs24":
                    actionIds[0] = 146;
                    actionIds[1] = 147;

                    labels[0] = r.getString(R.string.hs__cam_action_reply);

                    icons[0] = R.drawable.hs__cam_action_reply;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs25":
                    actionIds[0] = 148;
                    actionIds[1] = 149;

                    labels[0] = r.getString(R.string.hs__cam_action_open_help);

                    icons[0] = R.drawable.hs__cam_action_help;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs26":
                    actionIds[0] = 150;
                    actionIds[1] = 151;

                    labels[0] = r.getString(R.string.hs__cam_action_rate);

                    icons[0] = R.drawable.hs__cam_action_rate;

                    foregroundStatus[0] = true;

                    requiresAuth[0] = true;
                    break;
                case "hs27":
                    actionIds[0] = 152;
                    actionIds[1] = 153;

                    labels[0] = r.getString(R.string.hs__cam_action_rate);
                    labels[1] = r.getString(R.string.hs__cam_action_later);

                    icons[0] = R.drawable.hs__cam_action_rate;
                    icons[1] = R.drawable.hs__cam_action_later;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = false;

                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                // The only category whose second button is also foreground, so both buttons open
                // NotificationActivity rather than the service.
                case "hs28":
                    actionIds[0] = 154;
                    actionIds[1] = 155;

                    labels[0] = r.getString(R.string.hs__cam_action_rate);
                    labels[1] = r.getString(R.string.hs__cam_action_send_feedback);

                    icons[0] = R.drawable.hs__cam_action_rate;
                    icons[1] = R.drawable.hs__cam_action_send_feedback;

                    foregroundStatus[0] = true;
                    foregroundStatus[1] = true;

                    requiresAuth[0] = true;
                    requiresAuth[1] = true;
                    break;
            }
        }

        // These key strings and array types must match the casts in showNotification exactly, or
        // the lookup there returns null or throws ClassCastException.
        actionsData.put("actionIds", actionIds);
        actionsData.put("actionLabels", labels);
        actionsData.put("actionIcons", icons);
        actionsData.put("foregroundStatus", foregroundStatus);
        actionsData.put("requiresAuth", requiresAuth);


        return actionsData;
    }

    /**
     * Wraps a tap into a PendingIntent carrying the action, data, campaign id, type and foreground
     * flag as extras. A foreground tap targets NotificationActivity through getActivity. A
     * background tap targets NotificationService through getService.
     */
    private static PendingIntent getPendingIntent(Context context, String action, String data, String cid, int type, boolean foregroundStatus) {
        // Foreground actions open an activity, background ones are handled by the service
        final Intent intent;
        if (foregroundStatus) {
            intent = new Intent(context, NotificationActivity.class);
            // An activity started from outside an Activity context needs FLAG_ACTIVITY_NEW_TASK.
            // CLEAR_TASK also clears any existing task, so the activity starts on a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(context, NotificationService.class);
        }
        // Receivers read these extra names back, so renaming any of them breaks the handling side.
        intent.putExtra("action", action);
        intent.putExtra("data", data);
        intent.putExtra("campaignId", cid);
        intent.putExtra("type", type);
        intent.putExtra("foregroundStatus", foregroundStatus);
        // This sets the intent uniquely. No pending intent will be clobbered
        intent.setAction(cid + type);

        // The request code is always 1, so only the intent action (cid plus type, for example "c1"
        // plus 100 gives "c1100") tells PendingIntents apart. FLAG_CANCEL_CURRENT cancels a
        // matching earlier one and replaces its extras.
        return foregroundStatus ? PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT) : PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Reads the action, data, campaign id, message text and app name from the push intent. For
     * SHOW_INBOX it records the campaign under a per-user change set id before any muting check.
     * Unless notifications are muted, it then builds and posts the notification under that id as
     * its tag.
     */
    public static void showNotification(final Context context, final Intent intent) {
        final String action = intent.getStringExtra("hsp.a");
        final String data = intent.getStringExtra("hsp.d");
        String cid = intent.getStringExtra("cid");
        final String message = intent.getStringExtra("alert");
        final String appName = intent.getStringExtra("app_name");


        // Resolved before any branching, so an unknown or missing category still gives arrays of
        // length 2 and the later index-0 and index-1 reads cannot go out of bounds.
        final HashMap<String, Object> actionsData = getActionsData(context, intent.getStringExtra("category"));

        //Add campaign details even before the notification is clicked.
        //From here on the campaign is identified by its change set id.
        ACTION_TYPE viewAction = ACTION_TYPE.SHOW_INBOX;

        // Only a push whose action maps to SHOW_INBOX is stored. For other actions cid stays the
        // raw campaign id for the intents and the notification tag.
        if(viewAction == ACTION_TYPE.getEnum(action)) {
            String userId = ControllerFactory.getInstance().userController.getCurrentUser().getIdentifier();
            // Ties the campaign to the current user: cid "c1" with user "u9" gives "c1:u9". The
            // mapping from the raw cid is saved in the SDK info model.
            String changeSetId = cid +":"+ userId;
            InfoModelFactory.getInstance().sdkInfoModel.setChangeSetId(cid, changeSetId);
            // From here on every PendingIntent and the notification tag use the change set id
            // rather than the raw cid.
            cid = changeSetId;

            // The timestamp is in seconds, since milliseconds are divided by 1000, and the record
            // is stored under the current user.
            CampaignSyncModel campaignSyncModel = new CampaignSyncModel(changeSetId, data, System.currentTimeMillis() / 1000L, false);

            StorageFactory.getInstance().campaignSyncModelStorage.addCampaign(campaignSyncModel, userId);
        }
        //If notifications are muted, the notification is not displayed.
        Boolean mute = InfoModelFactory.getInstance().appInfoModel.getMuteNotifications();
        // A missing mute setting (null) counts as not muted. Only an explicit true suppresses
        // display. The campaign storage above has already run either way.
        if(mute == null || Boolean.valueOf(mute) == false) {

            // The body tap always opens NotificationActivity with the VIEW analytics type. It uses
            // cid plus VIEW as its intent action, so it does not clash with the button intents.
            final PendingIntent pd = getPendingIntent(context, action, data, cid, AnalyticsEvent.AnalyticsEventType.VIEW, true);

            if (pd != null) {
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentText(message);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                builder.setWhen(System.currentTimeMillis());
                // Auto-cancel removes the notification once the user taps its body.
                builder.setAutoCancel(true);
                builder.setContentIntent(pd);

                // The casts rely on the exact keys and array types put into the map by
                // getActionsData.
                final int actionIds[] = (int[]) actionsData.get("actionIds");
                final int actionIcons[] = (int[]) actionsData.get("actionIcons");
                final String actionLabels[] = (String[]) actionsData.get("actionLabels");
                final boolean foregroundStatus[] = (boolean[]) actionsData.get("foregroundStatus");
                final boolean requiresAuth[] = (boolean[]) actionsData.get("requiresAuth");

                NotificationCompat.Builder builderWithActions = null;

                // The inner call runs first, so the index-1 button is added before the index-0
                // button. Actions appear in the order they are added, which puts the second
                // entry's button first. Swapping the nesting reverses the on-screen order.
                builderWithActions = addAction(addAction(builder, context, intent, actionIds[1], actionIcons[1], actionLabels[1], cid, foregroundStatus[1]), context, intent, actionIds[0], actionIcons[0], actionLabels[0], cid, foregroundStatus[0]);
                // If either button needs auth, the notification is set to private visibility. With
                // no buttons or no auth flags, visibility is left at the builder's default.
                if (requiresAuth[0] || requiresAuth[1]) {
                    builderWithActions.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                }

                // An app_name sent in the push takes priority, and the app's own label is the
                // fallback.
                if (appName != null) {
                    builderWithActions.setContentTitle(appName);
                } else {
                    builderWithActions.setContentTitle(ApplicationUtil.getApplicationName(context));
                }
                final Integer iconId = InfoModelFactory.getInstance().appInfoModel.getNotificationIconId();
                // A configured icon id wins. Otherwise the logo resource from
                // Xml.getLogoResourceValue is used, since a notification needs a small icon.
                int iconResourceId = iconId == null ? Xml.getLogoResourceValue(context) : iconId;
                builderWithActions.setSmallIcon(iconResourceId);

                final Integer largeIconId = InfoModelFactory.getInstance().appInfoModel.getLargeNotificationIconId();
                if (largeIconId != null) {

                    // decodeResource returns null when the resource cannot be decoded as a bitmap,
                    // in which case no large icon is set.
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIconId);
                    if (bitmap != null) {
                        builderWithActions.setLargeIcon(bitmap);
                    }
                }

                //custom notification sound, if one is configured
                Uri defaultUri = null;
                final Integer soundId = InfoModelFactory.getInstance().appInfoModel.getNotificationSoundId();
                if (soundId != null) {
                    defaultUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
                }

                // With no custom sound, the default sound is used, plus vibration only when the
                // app holds the vibrate permission.
                if (defaultUri == null) {
                    if (ApplicationUtil.hasVibratePermission(context)) {
                        builderWithActions.setDefaults(NotificationCompat.DEFAULT_ALL);
                    } else {
                        builderWithActions.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
                    }
                } else {
                    // DEFAULT_SOUND is left out of the defaults here, because including it would
                    // make the system default sound replace the custom one.
                    builderWithActions.setSound(defaultUri);
                    if (ApplicationUtil.hasVibratePermission(context)) {
                        builderWithActions.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
                    } else {
                        builderWithActions.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                    }
                }

                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The tag is cid with id 1, so a later push with the same cid (or change set id)
                // replaces this notification, while different ids show side by side.
                notificationManager.notify(cid, 1, builderWithActions.build());
            }
        }

    }
}
