/*
 * Fetches promotional campaigns from the gifting server, parses them into Data records, and keeps
 * each campaign's small and large images cached on disk and decoded as bitmaps. QueryCampaigns
 * posts game and device details; its callback replaces data, deletes cached images that no entry
 * references, then calls UpdateCampaignImages(true). That method decodes images already on disk
 * and queues the missing URLs, small ones first, for downloadPendingImages. The downloader fetches
 * one URL at a time and reruns UpdateCampaignImages(false) after each. Results reach
 * GiftingActivity.uiHandler as message 3 (no campaigns) or message 4 (images ready).
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign {
	
	/**
	 * One parsed campaign entry; a bitmap stays null until its file is found on disk with the
	 * expected size and decoded.
	 */
	public class Data{
		long id;
		String name;
		long endTime;
		String urlSmall;
		String urlLarge;
		/**
		 * Expected byte length of the cached image file; 0 skips the length check in imageExists.
		 */
		int sizeSmall;
		int sizeLarge;
		Bitmap bmpSmall;
		Bitmap bmpLarge;
	}

	/**
	 * Non-null while a campaign query is in flight, which makes further QueryCampaigns calls
	 * return at once.
	 */
	private Http http = null;
	private Activity currEnv = null;
	private Context context;

	
	// Image download context
	public Data[] data = null;
	/**
	 * URLs still to download, consumed from the head by downloadPendingImages and read by
	 * isDownloading.
	 */
	private ArrayList<String> pendingImages = null;
	
	public Campaign(Activity inEnv){
		currEnv = inEnv;
		context = currEnv.getApplicationContext();
		http = null;
	}
	
	////////////////////////////////////////  INTERNAL FUNCTIONS
	private String FormatFileName(String inName){
		String outName = inName;
		
		// URL looks like: http(s)://host/path/to/file
		// Truncate it to: http/file
		int pos = inName.lastIndexOf('/');
		if ( pos != -1 ) {
			outName = "http" + inName.substring(pos);
		}
		
		return outName;
	}
	
	/**
	 * Base64 of the shortened name, with no padding or line breaks, so it can serve as a single
	 * file name. deleteOldImages reverses this to match files back to entries.
	 */
	private String GetImageFileName(String url){
		return Base64.encodeToString(FormatFileName(url).getBytes(), Base64.NO_PADDING|Base64.NO_WRAP);
	}
	
	private String GetImagePath(){
		// Images are kept in the external cache dir
		return new File(context.getExternalCacheDir(), "tmp").getAbsolutePath();
	}
	
	/**
	 * Returns null when any field fails, for example when getPackageInfo cannot find the package.
	 * "country" is whatever Gifting.deviceCountry held at call time.
	 */
	private String PreparePostData(){
		JSONObject jsonData = new JSONObject();
		try {
			String pkgName = context.getPackageName();
			jsonData.put("game", pkgName);
			jsonData.put("ver", context.getPackageManager().getPackageInfo(pkgName, 0).versionCode);
			jsonData.put("build", Gifting.gameBuildType);
			jsonData.put("country", Gifting.deviceCountry);
			jsonData.put("lang", Locale.getDefault().getLanguage());
			jsonData.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			jsonData.put("timestamp", System.currentTimeMillis());
		} catch (Exception e) {
			YLoggers.error(Gifting.log, e, "PROMO", "CAMPAIGN", "m", "failed-to-prepare-post-data");
			return null;
		}		
		return jsonData.toString();
	}
	
	/**
	 * checkExist true means downloads may start; false only refreshes bitmaps from disk and
	 * reports ready, even if some URLs are still missing.
	 */
	private void UpdateCampaignImages(boolean checkExist){
								
		// No data ?
		if ( data == null || data.length == 0 ) {
			// 3: campaign query failed
			Message msg = GiftingActivity.uiHandler.obtainMessage(3);
			// The UI side receives the message key rather than display text.
			msg.obj = "gifting_query_campaign_failed";
			msg.sendToTarget();
			return;
		}
		
		// Small URLs are added before large ones, so the download loop fetches every small image
		// first.
		ArrayList<String> newList = new ArrayList<String>();
		// Build the Small pending list
		for ( Data aData : data ) {
			if ( !TextUtils.isEmpty(aData.urlSmall) ) {
				if ( aData.bmpSmall == null ) {
					// Already downloaded ?
					String imgPath = imageExists( aData.urlSmall, aData.sizeSmall );
					if ( imgPath != null ) {
						aData.bmpSmall = BitmapFactory.decodeFile( imgPath );
					} else {
						newList.add( aData.urlSmall );
					}
				}
			}
		}

		// Append the Large pending list
		for ( Data aData : data ) {
			if ( !TextUtils.isEmpty(aData.urlLarge) ) {
				if ( aData.bmpLarge == null ) {
					// Already downloaded ?
					String imgPath = imageExists( aData.urlLarge, aData.sizeLarge );
					if ( imgPath != null ) {
						aData.bmpLarge = BitmapFactory.decodeFile( imgPath );
					} else {
						newList.add( aData.urlLarge );
					}
				}
			}
		}
		
		// When called from the download loop (checkExist false), this sends message 4 after every
		// single download, so the UI can show each image as soon as it arrives.
		if ( newList.size() > 0 && checkExist ) {
			pendingImages = newList;
			downloadPendingImages();
		} else {
			// Notify ready (4: promo images ready)
			GiftingActivity.uiHandler.obtainMessage( 4 ).sendToTarget();
		}
	}
	
	/**
	 * Skipped when data is null or empty, so a failed query keeps the cached files in place.
	 */
	private void deleteOldImages(){
		if ( data == null || data.length == 0 ) {
			return;
		}
		
		File promoFolder = new File( GetImagePath() );
		File[] promoFiles = promoFolder.listFiles();
		if ( promoFiles != null ) {
			for ( File promoFile:promoFiles ) {
				String encodedName = promoFile.getName();
				String decodedName = "";
				try {
					// An undecodable name leaves decodedName empty, which fails the "http/" test
					// below, so such files are kept.
					decodedName = new String(Base64.decode(encodedName, Base64.DEFAULT));
				} catch (Exception e) {
				}
				if ( decodedName.indexOf("http/") == 0 ) {
					int iData;
					for ( iData = 0; iData < data.length; iData++ ) {
						Data aData = data[iData];
						if ( decodedName.equals( FormatFileName(aData.urlSmall) ) || decodedName.equals( FormatFileName(aData.urlLarge) ) ) {
							break;
						}
					}
					
					// The loop ran to the end without a break, so no small or large URL of any
					// current entry maps to this file.
					if ( iData >= data.length ) {
						// Not found, delete it
						try {
							Gifting.log.d("PROMO", "FILE", "CORRUPTED", "m", "file-size-is-incorrect", "v", decodedName);
							promoFile.delete();
						} catch (Exception e) {
							YLoggers.error(Gifting.log, e, "PROMO", "FILE", "m", "failed-to-delete-file", "v", decodedName);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs synchronously on the caller's thread. Each URL is removed from the queue whether or not
	 * its download worked, so a failing URL is tried only once per query.
	 */
	private void downloadPendingImages(){
		
		while ( pendingImages.size() > 0 ) {
			// Get next url
			String imgUrl = pendingImages.get(0);
			
			// Download it
			HttpURLConnection urlConnection = null;
			try {
			    URL url = new URL(imgUrl);
			    urlConnection = (HttpURLConnection) url.openConnection();
			    urlConnection.setUseCaches(false);
			    urlConnection.connect();

			    File promoFolder = new File( GetImagePath() );
			    if ( !promoFolder.exists() ) {
			    	promoFolder.mkdirs();
			    }
			    // The stored name matches the name imageExists and deleteOldImages compute for the
			    // same URL.
			    File newFile = new File( promoFolder, GetImageFileName(imgUrl) );

			    // If the read fails partway, the partial file remains. Later, imageExists deletes
			    // it when a nonzero expected size does not match its length.
			    try (InputStream in = urlConnection.getInputStream();
			         FileOutputStream out = new FileOutputStream(newFile)) {
			        byte buffer[] = new byte[1024];
			        while(true) {  
			            int ln = in.read(buffer);  
			            if (ln == -1) {  
			                break;  
			            }  
			            out.write(buffer, 0, ln);  
			        }
			        out.flush();
			    }
			    
			    Gifting.log.d("PROMO", "DOWNLOAD", "OK", "v", imgUrl);
			} catch (Exception e) {
			    YLoggers.error(Gifting.log, e, "PROMO", "DOWNLOAD", "v", imgUrl);
			} finally {
			    // disconnect, whether the download ended or failed
			    if ( urlConnection != null ) {
			        urlConnection.disconnect();
			    }
			}
			
			// Remove from pending list
			pendingImages.remove(0);
			
			// Decodes whatever has just landed on disk. The remaining queued URLs have no files
			// yet, so they are skipped here.
			UpdateCampaignImages(false);
		}
	}

	/**
	 * Returns the absolute path only for an existing file whose length matches size, or any
	 * existing file when size is 0. A file with the wrong length is deleted and null is returned,
	 * which queues the URL again.
	 */
	private String imageExists(String url, int size){
		try {
			// File exist ?
			File promoImageFile = new File( GetImagePath(), GetImageFileName(url) );
			if ( promoImageFile.exists() ) {
			    if ( size == 0 || size == promoImageFile.length() ) {
			    	return promoImageFile.getAbsolutePath();
			    }
			    // Delete the corrupted file
			    promoImageFile.delete();
			}
		} catch (Exception e) {
			YLoggers.error(Gifting.log, e, "PROMO", "FILE", "m", "failed-to-delete-image", "v", url);			
		}
		return null;
	}


	////////////////////////////////////////  PUBLIC FUNCTIONS
	public void QueryCampaigns(){
		// A second call made while a query is running is dropped rather than queued.
		if ( http != null ) {
			return;
		}
		
		http = new Http();
		http.Query(Gifting.serverURL + "Campaigns/", PreparePostData(), new Http.CallBack(){

			@Override
			public void done(String response) {
				
				// Reset data
				data = null;
				
				if ( !TextUtils.isEmpty(response) ) {

					// Parse campaign data
					try {
						// If the response is not a JSON array, data stays null and
						// UpdateCampaignImages reports failure.
						JSONArray jsonData = new JSONArray(response);
						// An entry that fails to parse is left out, so data holds whole entries only.
						ArrayList<Data> parsed = new ArrayList<Data>();
						// getLong, getString and getInt throw when a key is missing or has the
						// wrong type, so a bad entry goes to the catch and is skipped.
						for ( int iObj = 0; iObj < jsonData.length(); iObj++ ) {
							try {
								// Parse object
								JSONObject jsonObj = jsonData.getJSONObject( iObj );
								Data aData = new Data();
								aData.id = jsonObj.getLong("id");
								aData.name = jsonObj.getString("name");
								aData.endTime = jsonObj.getLong("endTime");
								aData.urlSmall = jsonObj.getString("imageSmall");
								aData.sizeSmall = jsonObj.getInt("imageSizeSmall");
								aData.urlLarge = jsonObj.getString("imageLarge");				
								aData.sizeLarge = jsonObj.getInt("imageSizeLarge");
								aData.bmpSmall = null;
								aData.bmpLarge = null;
								
								parsed.add(aData);
							} catch (Exception e) {
								YLoggers.error(Gifting.log, e, "PROMO", "CAMPAIGN", "m", "failed-to-parse-entry", "v", iObj);
							}
						}
						data = parsed.toArray(new Data[parsed.size()]);
						
					} catch (Exception e) {
						YLoggers.error(Gifting.log, e, "PROMO", "CAMPAIGN", "m", "failed-to-parse-response", "v", response);
					}
				}

				// Delete old image
				deleteOldImages();
				
				// Update images
				UpdateCampaignImages( true );
				
				// Cleared only after the images were handled, so the guard also covers any
				// downloads started within this callback.
				http = null;
				
			}}, currEnv.getApplicationContext());		
	}

	//////////////////////////////////////////////////////////////////////////////////////
	public boolean isDownloading() {
		// Also true after a response that was empty or failed to parse, because data stays null
		// until a later query parses one.
		if ( data == null ) {
			return true;
		}
		
		if ( pendingImages != null && pendingImages.size() > 0 ) {
			return true;
		}
		
		return false;
	}

}
