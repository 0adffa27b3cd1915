package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordanix.contractkiller3.R;

import org.json.JSONObject;

/**
 * The gifting screen: the campaigns with their images as Campaign reports them, and a code to redeem
 * with the gifting server. What the player does goes to Gifting's callbacks.
 */
public class GiftingActivity extends Activity
{
	/**
	 * Messages on the main thread: 1 code checked (obj: the server's answer, or null), 3 campaign
	 * query failed (obj: the name of the string to show), 4 campaign images ready.
	 */
	static Handler uiHandler;

	private Campaign campaign;
	private LinearLayout campaignsView;
	private EditText codeView;
	private Button redeemButton;
	private TextView statusView;

	/** The code being checked; one check at a time, the redeem button is off meanwhile. */
	private String checkingCode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gifting);
		campaignsView = findViewById(R.id.gifting_campaigns);
		codeView = findViewById(R.id.gifting_code);
		redeemButton = findViewById(R.id.gifting_redeem);
		statusView = findViewById(R.id.gifting_status);

		// Http calls back on its own thread, so answers are posted to this main-looper handler
		// before they touch any view. The field is static and is replaced by each onCreate.
		uiHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1) {
					onCodeChecked((String) msg.obj);
				} else if (msg.what == 3) {
					// msg.obj is the name of a string resource, resolved at run time in this app's
					// package.
					statusView.setText(getResources().getIdentifier((String) msg.obj, "string", getPackageName()));
				} else if (msg.what == 4) {
					showCampaigns();
				}
			}
		};
		redeemButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The code is trimmed here, so a code of only spaces reaches redeem as empty.
				redeem(codeView.getText().toString().trim());
			}
		});
		findViewById(R.id.gifting_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// The country goes into the campaign query and every callback.
		Gifting.getCurrentCountryISO();
		campaign = new Campaign(this);
		campaign.QueryCampaigns();
	}

	/** The close button and the back key both end here. */
	@Override
	public void finish()
	{
		super.finish();
		Gifting.onCloseGifting();
	}

	private void showCampaigns()
	{
		campaignsView.removeAllViews();
		for (final Campaign.Data aData : campaign.data) {
			ImageView image = new ImageView(this);
			image.setImageBitmap(aData.bmpSmall);
			image.setContentDescription(aData.name);
			image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// aData is final, so each image reports its own campaign's name.
					Gifting.onCampaignClicked(aData.name);
				}
			});
			campaignsView.addView(image);
		}
	}

	private void redeem(String code)
	{
		// An empty code sends nothing and leaves the redeem button on.
		if (TextUtils.isEmpty(code)) {
			return;
		}
		// Kept so that onCodeChecked reports the code that was sent, even if the text field
		// changed meanwhile.
		checkingCode = code;
		redeemButton.setEnabled(false);
		new Http().Query(Gifting.serverURL + "Gifting_Code/", prepareCheckPostData(code), new Http.CallBack()
		{
			@Override
			public void done(String response)
			{
				// The response is null when there was no answer; onCodeChecked treats that as a
				// failure.
				uiHandler.obtainMessage(1, response).sendToTarget();
			}
		}, getApplicationContext());
	}

	/** The mark-used request without "used": the server only checks the code. */
	private static String prepareCheckPostData(String code)
	{
		try {
			JSONObject jsonData = new JSONObject(Gifting.prepareMarkUsedPostData(code));
			jsonData.remove("used");
			return jsonData.toString();
		} catch (Exception e) {
			// Any failure gives null instead of throwing into the click handler.
			return null;
		}
	}

	/**
	 * The answer holds the campaign's name and id, and either the gift's type and data or an error;
	 * no answer is an error too.
	 */
	private void onCodeChecked(String answer)
	{
		// The button has been off since the request went out, so no other check has overwritten
		// this.
		final String code = checkingCode;
		redeemButton.setEnabled(true);
		JSONObject jsonData;
		try {
			jsonData = new JSONObject(answer);
		} catch (Exception e) {
			// A null or unreadable answer becomes an empty object, which takes the failure branch
			// with "no-answer".
			jsonData = new JSONObject();
		}
		String campaignName = jsonData.optString("campaign");
		// An answer holding both "type" and "error" counts as a failure.
		if (jsonData.has("type") && !jsonData.has("error")) {
			Gifting.onGiftingSuccess(code, campaignName, jsonData.optString("type"), jsonData.optString("data"));
			// The game is told of the gift before the code is marked used.
			Gifting.markUsed(code);
			statusView.setText(getString(R.string.gifting_code_redeemed, campaignName));
		} else {
			String error = jsonData.optString("error", "no-answer");
			// A missing id is passed as 0, and a missing campaign as an empty string.
			Gifting.onGiftingFailure(campaignName, code, jsonData.optInt("id"), error);
			statusView.setText(getString(R.string.gifting_code_failed, error));
		}
	}
}
