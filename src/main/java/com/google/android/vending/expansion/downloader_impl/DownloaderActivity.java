/*
 * Runs the startup checks before the main application activity starts, and downloads and verifies
 * its expansion (.obb) file when needed. onCreate starts a chain of asynchronous steps:
 * checkProperties refreshes a cached properties file, then checkUpgrade refreshes the
 * obsolete-version rules and may show a nag dialog. Then checkObbFiles decides between starting
 * the application at once and going through the storage-permission flow into startDownloadService.
 * The download service reports back through the DownloaderClient callbacks, which drive the
 * dashboard views. When a download completes, verifyObbFiles checks the files again and then hands
 * over to startApplication. Cached timestamps and upgrade rules live in the private "aui"
 * preferences.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aoeu.AppMetadata;
import com.aoeu.DownloadControl;
import com.aoeu.DownloadProgressInfo;
import com.aoeu.DownloaderClient;
import com.aoeu.LogConfig;
import com.aoeu.MessengerStubFactory;
import com.aoeu.ObbMountManager;
import com.aoeu.ObbUtils;
import com.aoeu.ServiceConnector;
import com.aoeu.ServiceStarter;
import com.aoeu.UpgradeXmlHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ru.lenovo.banner_2;

/**
 * Launcher-style activity that walks through the startup chain and, during a download, receives
 * state and progress callbacks from the download service once serviceConnector is registered and
 * onServiceConnected has supplied a DownloadControl.
 */
public class DownloaderActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback,
        DownloaderClient {
    /**
     * Immutable description of one expected expansion file: its name, relative to the OBB
     * directory, and the size passed to ObbUtils.checkObbFile when validating it.
     */
    static class ObbFileInfo {
        public final boolean isMain;
        public final String fileName;
        public final long fileSize;

        public ObbFileInfo(boolean isMain, String fileName, long fileSize) {
            this.isMain = isMain;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

    private static final String TAG = "DownloaderActivity";

    /**
     * Arbitrary request code; onRequestPermissionsResult handles only results carrying this value
     * and ignores all others.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 63817;

    /**
     * Static, so the list survives activity recreation within the process; checkObbFiles fills it
     * with a single main-file entry before any call to validateObbFiles, which iterates it.
     */
    private static ObbFileInfo[] obbFiles;
    /**
     * Result of the last validation in startDownloadService; setupViews creates a service
     * connector only while this is false, so an already valid install never binds to the download
     * service.
     */
    private static boolean obbFilesValid = false;

    /**
     * Created and mounted on the background thread of checkProperties; checkObbFiles unmounts and
     * clears it before it builds the file list.
     */
    private ObbMountManager obbMountManager;
    /**
     * Null until onServiceConnected runs; the pause button checks for null so that taps before the
     * connection are ignored.
     */
    private DownloadControl downloadControl;
    /**
     * Created in setupViews; registered in onStart and in startDownloadService, and unregistered
     * in onStop and onDestroy.
     */
    private ServiceConnector serviceConnector;
    private SharedPreferences prefs;
    /**
     * True between onStart and onStop; read by startDownloadService, which can finish after the
     * activity has started and must then register the connector itself.
     */
    private AtomicBoolean started;
    /**
     * Taken from a launch-intent extra; when true, checkObbFiles checks the storage permissions
     * even if the target file and its directory look writable.
     */
    private boolean requireStoragePermission;

    private ProgressBar progressBar;

    private TextView statusText;
    private TextView progressAsFraction;
    private TextView progressAsPercentage;
    private TextView progressAverageSpeed;
    private TextView progressTimeRemaining;

    private View downloaderDashboard;
    private View approveCellular;
    private Button pauseButton;
    private Button wifiSettingsButton;

    /**
     * Mirrors what the pause button currently offers: true means the button reads "resume" and a
     * tap will resume the download.
     */
    private boolean paused;
    /**
     * Last download state shown; starts at 0, so the first callback with any other state counts as
     * a change in updateStatus and onDownloadStateChanged.
     */
    private int currentState;

    /**
     * Resolves a string resource by name and throws a RuntimeException when it is missing, unlike
     * the getIdentifier calls elsewhere, which pass on 0 unchecked.
     */
    private int getResourceId(final String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Resource string " + name + " is not found");
        }
        return id;
    }

    /**
     * Looks up prefix plus versionName first, then prefix plus versionCode, then the default. For
     * example, with name "1.2" and code 12 it tries "cached-nag-1.2", then "cached-nag-12".
     * checkUpgrade stores each rule under both forms.
     */
    private String getVersionedString(final String prefix, final String defValue) {
        final PackageInfo pi = getOwnPackageInfo();
        return prefs.getString(prefix + pi.versionName,
                prefs.getString(prefix + pi.versionCode, defValue));
    }

    /**
     * Same two-step lookup as getVersionedString, for the boolean "cached-ver-" flags that mark
     * this build as obsolete.
     */
    private boolean getVersionedBoolean(String prefix, boolean defValue) {
        final PackageInfo pi = getOwnPackageInfo();
        return prefs.getBoolean(prefix + pi.versionName,
                prefs.getBoolean(prefix + pi.versionCode, defValue));
    }

    /**
     * Displays a dialog when the android permission manager denies the attempt
     * to store data.
     */
    private void showPermissionDeniedDialog() {
        // Cancelling the dialog finishes the activity; the positive button goes through
        // openAppSettings, which also finishes it. Either way the download flow stops here.
        new AlertDialog.Builder(this)
                .setMessage(
                        getResources().getIdentifier("string/obb_permissions_request_failed_description",
                                null, getPackageName()))
                .setPositiveButton(
                        getResources().getIdentifier("string/update_permissions", null, getPackageName()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSettings();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Updates the paused state of the downloader and sets the apropriate state
     * in the pause button.
     *
     * @param pause the state to pause the downloader
     */
    private void setPaused(boolean pause) {
        final Resources r = getResources();
        final String packageName = getPackageName();

        // The field is updated before the text so that the pause-button listener reads the new
        // state on its next tap.
        this.paused = pause;
        final int pauseBtnText = pause ?
                r.getIdentifier("string/text_button_resume", null, packageName) :
                r.getIdentifier("string/text_button_pause", null, packageName);
        pauseButton.setText(pauseBtnText);
    }

    /**
     * Returns whether a File either does not exist or can be both read and
     * written by the application.
     */
    private static boolean isWritable(final File root) {
        // A file that does not exist yet counts as writable, so a missing main OBB file alone does
        // not trigger the permission check in checkObbFiles.
        return (!root.exists()) || (root.canRead() && root.canWrite());
    }

    /**
     * Wraps a HEAD request so that callers can run it on an executor and cap the whole exchange
     * with Future.get; the connect and read timeouts of 2000 ms each bound the individual phases.
     */
    private static Callable<Long> lastModifiedCallable(final URL url) {
        return new Callable<Long>() {
            public Long getLastModified() throws IOException {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // HEAD fetches only the headers, which is enough to compare the Last-Modified time
                // with the stored one without downloading the body.
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.connect();

                // HttpURLConnection reports 0 when the header is absent; both callers treat 0 as
                // "file not found".
                long lastModified = conn.getLastModified();
                conn.disconnect();
                return lastModified;
            }

            @Override
            public Long call() throws Exception {
                return getLastModified();
            }
        };
    }

    /**
     * Opens this package's system details screen so the user can grant the storage permissions by
     * hand.
     */
    private void openAppSettings() {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            AppMetadata.log.i(TAG, "Failed to launch app settings.", ex);
        }
        // Finishes even when the settings screen could not be launched, so the user has to start
        // the app again after changing permissions.
        finish();
    }

    /**
     * Updates the status string to reflect the state of the downloader.
     *
     * @param downloadStatus the current status of the downloader
     */
    private void updateStatus(final int downloadStatus) {
        // Re-sets the text only on a real state change; repeated callbacks with the same state
        // leave the view untouched.
        if (currentState != downloadStatus) {
            currentState = downloadStatus;
            statusText.setText(ObbUtils.getStatusString(downloadStatus, this));
        }
    }

    /**
     * Returns true if all the obb files provided to the activity are valid.
     */
    private boolean validateObbFiles() {
        // Requires obbFiles to have been filled by checkObbFiles; returns false at the first file
        // that fails ObbUtils.checkObbFile, so an empty array counts as valid.
        for (ObbFileInfo obbFile : obbFiles) {
            if (!ObbUtils.checkObbFile(this, obbFile.fileName, obbFile.fileSize, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verifies that the downoad and installation of the attached expansion files (opbs) was
     * successful.
     */
    private void verifyObbFiles() {
        // Runs the file check off the UI thread. onPreExecute shows the verifying state,
        // doInBackground calls validateObbFiles, and onPostExecute hands the result to
        // onValidated.
        new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
            protected Boolean validateFiles(Object... params) {
                return validateObbFiles();
            }

            protected void onValidated(Boolean isValid) {
                final Resources r = getResources();
                final String packageName = getPackageName();

                if (isValid) {
                    downloaderDashboard.setVisibility(View.VISIBLE);
                    approveCellular.setVisibility(View.GONE);
                    statusText.setText(r.getIdentifier("string/text_validation_complete", null, packageName));
                    pauseButton.setText(android.R.string.ok);
                    // On success the activity hands over to the main application and finishes
                    // without waiting for any input.
                    startApplication();
                }
                else {
                    downloaderDashboard.setVisibility(View.VISIBLE);
                    approveCellular.setVisibility(View.GONE);
                    statusText.setText(r.getIdentifier("string/text_validation_failed", null, packageName));
                    // Replaces the pause/resume listener installed by setupViews, so that after a
                    // failed check the same button only closes the activity.
                    pauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    pauseButton.setText(android.R.string.cancel);
                }

                super.onPostExecute(isValid);
            }

            protected void publishDownloadProgress(DownloadProgressInfo... progress) {
                onDownloadProgress(progress[0]);
                super.onProgressUpdate(progress);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                return validateFiles(params);
            }

            @Override
            protected void onPostExecute(Boolean validated) {
                onValidated(validated);
            }

            @Override
            protected void onPreExecute() {
                final Resources r = getResources();
                final String packageName = getPackageName();

                // Shows the dashboard and hides the cellular prompt before the background check
                // starts, so the verifying status is visible even when the download dashboard was
                // hidden.
                downloaderDashboard.setVisibility(View.VISIBLE);
                approveCellular.setVisibility(View.GONE);
                statusText.setText(r.getIdentifier("string/text_verifying_download", null, packageName));
                pauseButton.setText(r.getIdentifier("string/text_button_cancel_verify", null, packageName));
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                publishDownloadProgress(values);
            }
        }.execute(new Object());
    }

    /**
     * Go through all the .obb files currently residing in our Obb directory and delete them.
     */
    private void deleteOldObbFiles() {
        // Removes every file ending in ".obb" from the OBB directory; startDownloadService calls
        // it only after validation has failed, before it requests a fresh download.
        final File obbDirectory = new File(ObbUtils.getObbDirectory(this));

        if (obbDirectory != null && obbDirectory.exists()) {
            File[] files = obbDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String filename) {
                    return filename.endsWith(".obb");
                }
            });

            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Initialize the views used in the downloader.
     */
    private void setupViews() {
        final Resources r = getResources();
        final String packageName = getPackageName();

        // No connector is made when the files are already valid, so onStart and
        // startDownloadService find it null and never register with the service.
        if (!obbFilesValid) {
            // Create the connector used to talk to the download service
            serviceConnector = ServiceStarter.createConnector(this, GDownloaderService.class);
        }

        // Inflates the layout by resource name; every findViewById below depends on these ids
        // existing in that layout.
        setContentView(r.getIdentifier("layout/main", null, packageName));

        progressBar = findViewById(r.getIdentifier("id/progressBar", null, packageName));
        statusText = findViewById(r.getIdentifier("id/statusText", null, packageName));
        progressAsFraction = findViewById(r.getIdentifier("id/progressAsFraction", null, packageName));
        progressAsPercentage = findViewById(r.getIdentifier("id/progressAsPercentage", null, packageName));
        progressAverageSpeed = findViewById(r.getIdentifier("id/progressAverageSpeed", null, packageName));
        progressTimeRemaining = findViewById(r.getIdentifier("id/progressTimeRemaining", null, packageName));
        downloaderDashboard = findViewById(r.getIdentifier("id/downloaderDashboard", null, packageName));
        approveCellular = findViewById(r.getIdentifier("id/approveCellular", null, packageName));
        pauseButton = findViewById(r.getIdentifier("id/pauseButton", null, packageName));
        wifiSettingsButton = findViewById(r.getIdentifier("id/wifiSettingsButton", null, packageName));

        // The tap changes the service state and then flips the local flag; onDownloadStateChanged
        // may later overwrite the flag from the reported state.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadControl != null) {
                    if (paused) {
                        downloadControl.resumeDownload();
                    }
                    else {
                        downloadControl.pauseDownload();
                    }
                    setPaused(!paused);
                }
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Setting the cellular flag before resuming makes the resumed download run over mobile
        // data; the prompt is then hidden at once, without waiting for the next state callback.
        Button resumeOnCell = findViewById(r.getIdentifier("id/resumeOverCellular", null, packageName));
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // allow the download over the cellular network
                downloadControl.setNetworkOptions(DownloadControl.FLAGS_DOWNLOAD_OVER_CELLULAR);
                downloadControl.resumeDownload();
                approveCellular.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the OBB settings from app meta-data. When split OBB is off it starts the application;
     * otherwise it builds the one-entry file list and checks storage access before starting the
     * download service.
     */
    private void checkObbFiles() {
        // cleanup any currently running ObbMountManager
        if (obbMountManager != null) {
            obbMountManager.unmount();
            obbMountManager = null;
        }

        final String obbEnabled = AppMetadata.getMetadata(this, "OBB_ENABLED");
        // Any missing or non-"true" value disables split OBB, so the app then starts without any
        // expansion file.
        final boolean splitObb = obbEnabled != null ? Boolean.parseBoolean(obbEnabled) : false;

        String obbMainFilename = AppMetadata.getMetadata(this, "OBB_MAIN_FILENAME");
        if (obbMainFilename == null) {
            obbMainFilename = "main.obb";
        }

        String obbMainFilesize = AppMetadata.getMetadata(this, "OBB_MAIN_FILESIZE");
        if (obbMainFilesize == null) {
            // Defaults to a size of 1; a non-numeric meta-data value makes Long.parseLong throw
            // NumberFormatException below.
            obbMainFilesize = "1";
        }

        if (!splitObb) {
            // no splitobb, proceed to game
            startApplication();
            return;
        }
        else {
            // Only a main file is ever described, so validateObbFiles checks exactly one file.
            obbFiles = new ObbFileInfo[1];

            obbFiles[0] =
                    new ObbFileInfo(true, obbMainFilename, Long.parseLong(obbMainFilesize));
        }

        File mainFile = new File(ObbUtils.getObbFilePath(this, obbFiles[0].fileName));

        // Access is checked when the intent demanded it or when the existing file or its parent
        // directory cannot be both read and written.
        if (requireStoragePermission ||
                !isWritable(mainFile) || !isWritable(mainFile.getParentFile())) {
            final boolean permissionWriteOk = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            final boolean permissionReadOk = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // Both permissions must be granted; holding only one of them still leads to the
            // request path.
            if (permissionReadOk && permissionWriteOk) {
                startDownloadService();
            }
            else {
                // If the system says a rationale is due for either permission, the rationale
                // dialog runs first; both of its exits end in the same permission request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat
                        .shouldShowRequestPermissionRationale(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setMessage(getResources().getIdentifier(
                                    "string/obb_permissions_request_rationale", null, getPackageName()))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestStoragePermissions();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    requestStoragePermissions();
                                }
                            })
                            .show();
                }
                else {
                    requestStoragePermissions();
                }
            }
        }
        else {
            startDownloadService();
        }
    }

    /**
     * Asks for both storage permissions at once; the answer arrives in onRequestPermissionsResult
     * under PERMISSION_REQUEST_STORAGE.
     */
    private void requestStoragePermissions() {
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, PERMISSION_REQUEST_STORAGE);
    }

    /**
     * Validates the existing files. If they are invalid, it asks the service starter to begin a
     * download, then shows the dashboard and waits for service callbacks. In every other case it
     * shows the views and runs a fresh verification.
     */
    private void startDownloadService() {
        // Stored in the static field so that setupViews, called just after, knows whether to
        // create a service connector.
        obbFilesValid = validateObbFiles();

        if (!obbFilesValid) {
            //clean out old obbs from now incorrect versions
            deleteOldObbFiles();

            // Build an intent that we will use to start the service.
            try {
                // The relaunch intent copies the action and categories of the intent that started
                // this activity, so a notification tap reopens it the same way it was first
                // launched.
                Intent currentIntent = getIntent();
                Intent launchIntent =
                        new Intent(DownloaderActivity.this, DownloaderActivity.class);
                // NEW_TASK with CLEAR_TOP brings back the existing instance instead of stacking a
                // second one, which onCreate would finish because it is not the task root.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.setAction(currentIntent.getAction());

                if (currentIntent.getCategories() != null) {
                    for (String category : currentIntent.getCategories()) {
                        launchIntent.addCategory(category);
                    }
                }

                // Build PendingIntent used to reopen this activity
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Request to start the download
                int startResult = ServiceStarter.startIfRequired(this, pendingIntent, GDownloaderService.class);

                if (startResult != 0) {
                    setupViews();

                    // Registers here only when onStart has already run; if the activity is not
                    // started yet, onStart will register the connector that setupViews has just
                    // created.
                    if (serviceConnector != null && started.get()) {
                        serviceConnector.register(this);
                    }

                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                AppMetadata.log.w(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }

        // Reached when the files were valid, when the starter returned 0, or after the package
        // lookup failed; in each case the files are verified again on a background task.
        setupViews();
        verifyObbFiles();
    }

    /**
     * Builds the properties URL and, on a background task, refreshes the cached properties file
     * when the server copy's timestamp differs. The result code picks the next step: any error
     * skips the upgrade check, anything else goes on to checkUpgrade.
     */
    private void checkProperties() {
        AppMetadata.log.i(TAG, "checkProperties()");
        final String packageName = getPackageName();

        String packageVersion;

        // If the version code cannot be read, the properties refresh is skipped and the upgrade
        // check runs directly.
        try {
            packageVersion = String.valueOf(getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (Exception e) {
            AppMetadata.log.i(TAG, "Could not determine versions, skipping upgrade check");
            checkUpgrade();
            return;
        }

        String buildType = AppMetadata.getMetadata(this, "BUILD_TYPE");
        if (buildType == null) {
            buildType = "google";
        }

        String obbEnabled = AppMetadata.getMetadata(this, "OBB_ENABLED");
        // Reads OBB_ENABLED the same way checkObbFiles does: missing or not "true" counts as a
        // full APK, giving "full" in the URL.
        final boolean fullApk = !Boolean.parseBoolean(obbEnabled == null ? "false" : obbEnabled);

        // For example, package a.b, no BUILD_TYPE, split OBB and version 7 give the services host
        // followed by "/DynamicProperties/a.b-google-split/7/properties.dat", with "-debug" added
        // before ".dat" in development builds.
        String dynaUrl =
                appServices(this) + "/DynamicProperties/" + packageName + "-" +
                        buildType + "-" + (fullApk ? "full" : "split") + "/" + packageVersion +
                        "/properties" + (AppMetadata.developmentBuild ? "-debug" : "") + ".dat";
        AppMetadata.log.i(TAG, "Using URL: " + dynaUrl);

        // get the dynamic properties file if it's been updated on the server.
        new AsyncTask<String, Object, Integer>() {
            // Returns 1 after downloading a new file, 0 when nothing changed or the server
            // reported no timestamp, and -1 on a timeout or any other exception.
            protected Integer fetchProperties(String... urls) {
                String url = urls[0];

                // Mounting happens on this background thread; checkObbFiles, called later on the
                // UI thread, unmounts it.
                obbMountManager = new ObbMountManager(DownloaderActivity.this);
                obbMountManager.mount();

                ExecutorService exService = null;
                try {
                    URL dynaURL = new URL(url);
                    exService = Executors.newSingleThreadExecutor();

                    // The 5-second Future.get bounds the whole HEAD request; when it expires, a
                    // TimeoutException is thrown and caught below, returning -1.
                    long serverLastModified =
                            exService.submit(DownloaderActivity.lastModifiedCallable(dynaURL))
                                    .get(5, TimeUnit.SECONDS);

                    // A zero timestamp is treated as success with nothing to do, so handleResult
                    // still goes on to checkUpgrade.
                    if (serverLastModified == 0) {
                        AppMetadata.log.i(TAG, "File not found");
                        return 0;
                    }

                    AppMetadata.log.i(TAG, "Server File: " + serverLastModified + ": " +
                                    new Date(serverLastModified));
                    AppMetadata.log.i(TAG, "Local File: " +
                                    prefs.getLong("last-properties-update", -1) + ": " +
                                    new Date(prefs.getLong("last-properties-update", -1)));

                    // Anytime the timestamps mismatch, do full download
                    if (serverLastModified != prefs.getLong("last-properties-update", -1)) {
                        AppMetadata.log.i(TAG, "Downloading new properties file");
                        final String tmpFileName = "tmp-properties.dat";
                        final String dynaFileName = "properties-" + packageVersion + ".dat";

                        URLConnection conn = dynaURL.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);

                        InputStream in = null;
                        OutputStream out = null;

                        File tmpFile, dynaFile;

                        // The body is written to a temporary file first, so the versioned
                        // properties file is never left half-written if the stream fails.
                        try {
                            in = conn.getInputStream();
                            tmpFile = getFileStreamPath(tmpFileName);
                            out = new FileOutputStream(tmpFile);
                            byte[] buffer = new byte[16384];
                            int read;

                            while ((read = in.read(buffer)) >= 0) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        }

                        // The old versioned file is deleted before the rename so that the
                        // temporary file can take its name; the result of renameTo is not checked.
                        dynaFile = getFileStreamPath(dynaFileName);
                        dynaFile.delete();
                        tmpFile.renameTo(dynaFile);

                        // The timestamp is saved only after the file is in place, so a failed
                        // download is retried on the next launch.
                        if (serverLastModified > 0) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("last-properties-update", serverLastModified);
                            editor.apply();
                        }

                        return 1;
                    }
                    else {
                        AppMetadata.log.i(TAG, "Timestamps match, using cached copy");
                    }
                } catch (TimeoutException e) {
                    if (AppMetadata.loggingEnabled) {
                        AppMetadata.log.e(TAG, "Request to load dynamic properties has timed out");
                    }

                    return -1;
                } catch (Exception e) {
                    if (AppMetadata.loggingEnabled) {
                        AppMetadata.log.w(TAG, "Failed to get dynamic properties", e);
                    }

                    return -1;
                } finally {
                    // shutdownNow interrupts the HEAD request if it is still running after a
                    // timeout, so the executor thread does not outlive this task.
                    if (exService != null) {
                        exService.shutdownNow();
                    }
                }

                return 0;
            }

            // Only a negative code skips the upgrade check; 0 and 1 both continue to checkUpgrade.
            protected void handleResult(Integer ret) {
                if (ret < 0) {
                    AppMetadata.log.i(TAG, "Skipping checkUpgrade() because of error");
                    checkObbFiles();
                } else {
                    checkUpgrade();
                }
            }

            @Override
            protected Integer doInBackground(String... params) {
                return fetchProperties(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }
        }.execute(dynaUrl);
    }

    /**
     * First honours a cached "enforce" rule without any network access. Otherwise it refreshes the
     * upgrade XML when its server timestamp changed, rewrites the cached rules, and picks between
     * continuing to checkObbFiles, a maintenance dialog and an upgrade nag.
     */
    private void checkUpgrade() {
        AppMetadata.log.i(TAG, "checkUpgrade()");

        PackageInfo packageInfo = getOwnPackageInfo();

        AppMetadata.log.i(TAG, String.format("Current versionCode=%s, versionName=%s",
                packageInfo.versionCode, packageInfo.versionName));

        // first check if there is a cached copy of the "nag" string that indicates "enforced."
        if (TextUtils.equals(getVersionedString("cached-nag-", ""), "enforce") &&
                getVersionedBoolean("cached-ver-", false)) {
            showEnforcedObsoleteDialog();
            return;
        }

        String buildType = AppMetadata.getMetadata(this, "BUILD_TYPE");
        if (buildType == null) {
            buildType = "google";
        }

        // Same host and build-type defaults as the properties URL, but keyed only by package and
        // build type, so one file covers every version.
        String versionCheckUrl = appServices(this) + "/ForcedUpgrade/" +
                getPackageName() + "-" + buildType + "/upgrade" +
                (AppMetadata.developmentBuild ? "-debug" : "") + ".xml";

        AppMetadata.log.i(TAG, "Using URL: " + versionCheckUrl);

        // get the upgrade xml file if it's been updated on the server.
        final DownloaderActivity activity = this;
        new AsyncTask<String, Object, Integer>() {
            protected Integer fetch(String... urls) {
                String url = urls[0];

                ExecutorService exService = null;
                try {
                    URL versionURL = new URL(url);
                    AppMetadata.log.i(TAG, "Checking modified time");
                    exService = Executors.newSingleThreadExecutor();

                    long serverLastModified =
                            exService.submit(DownloaderActivity.lastModifiedCallable(versionURL))
                                    .get(5, TimeUnit.SECONDS);

                    // Unlike the properties fetch, a missing timestamp counts as failure here, and
                    // handleResult then continues start-up without showing a nag.
                    if (serverLastModified == 0) {
                        AppMetadata.log.i(TAG, "File not found");
                        return -1;
                    }

                    AppMetadata.log.i(TAG, "Server File: " + serverLastModified + ": " +
                                    new Date(serverLastModified));
                    AppMetadata.log.i(TAG, "Local File: " +
                                    prefs.getLong("last-upgrade-server-check", -1) + ": " +
                                    new Date(prefs.getLong("last-upgrade-server-check", -1)));

                    // Anytime the timestamps mismatch, do full download
                    if (serverLastModified != prefs.getLong("last-upgrade-server-check", -1)) {
                        AppMetadata.log.i(TAG, "Downloading new upgrade file");
                        XMLReader reader;
                        reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        // do not resolve external entities
                        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        UpgradeXmlHandler upgradeHandler = new UpgradeXmlHandler();
                        reader.setContentHandler(upgradeHandler);
                        reader.parse(new InputSource(versionURL.openStream()));

                        // we have all the information from the server; clear the cached
                        // entries and store the new versions
                        SharedPreferences.Editor editor = prefs.edit();
                        if (serverLastModified > 0) {
                            editor.putLong("last-upgrade-server-check", serverLastModified);
                        }

                        final String[] cachedKeys =
                                new String[] {
                                        "cached-ver-", "cached-nag-", "cached-url-", "cached-msg-"
                                };

                        // Removes every key starting with one of the four cached prefixes,
                        // whatever version it names, so rules dropped from the server file
                        // disappear.
                        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                            String key = entry.getKey();
                            AppMetadata.log.i(TAG, key + "/" + entry.getValue());

                            for (String cachedKey : cachedKeys) {
                                if (key.startsWith(cachedKey)) {
                                    editor.remove(key);
                                }
                            }
                        }

                        // The handler's lists are parallel: index signal in nags, versionNames,
                        // versionCodes, urls and messages describes one obsolete-version rule.
                        for (int signal = 0; signal < upgradeHandler.nags.size(); signal++) {
                            final String versionName = upgradeHandler.versionNames.get(signal);
                            final String versionCode = upgradeHandler.versionCodes.get(signal);

                            AppMetadata.log.i(TAG,
                                    "Obsolete -" + (versionName != null ? " VN:" + versionName : "") + (versionCode != null ? " VC:" + versionCode : ""));

                            // Each rule is stored under both its version name and its version
                            // code, matching the two-step lookup in getVersionedString; a null tag
                            // is skipped.
                            for (String versionTag : new String[] {
                                    versionName, versionCode
                            }) {
                                if (versionTag != null) {
                                    editor.putBoolean("cached-ver-" + versionTag, true)
                                            .putString("cached-nag-" + versionTag,
                                                    upgradeHandler.nags.get(signal))
                                            .putString("cached-url-" + versionTag,
                                                    upgradeHandler.urls.get(signal))
                                            .putString("cached-msg-" + versionTag,
                                                    upgradeHandler.messages.get(signal));
                                }
                            }
                        }
                        // since all the data has been updated, then apply
                        editor.apply();

                        // 1 means new rules were stored and 0 means the cached ones are still
                        // current; both go on to the same decision in handleResult.
                        return 1;
                    }
                    else {
                        AppMetadata.log.i(TAG, "Timestamps match, using cached copy");
                        return 0;
                    }
                } catch (TimeoutException e) {
                    if (AppMetadata.loggingEnabled) {
                        AppMetadata.log.e(TAG, "Request to load upgrade file has timed out");
                    }
                } catch (Exception e) {
                    if (AppMetadata.loggingEnabled) {
                        AppMetadata.log.w(TAG, "Failed to get upgrade file", e);
                    }
                } finally {
                    if (exService != null) {
                        exService.shutdownNow();
                    }
                }

                // Reached only after a caught exception, so the caller sees -1 for timeouts and
                // parse or network errors alike.
                return -1;
            }

            protected void handleResult(Integer ret) {
                // A null result is treated like a failure.
                final int retValue = ret != null ? ret : -1;

                // The once-shown flag is keyed by version code only, while the other values use
                // the versioned lookup.
                final boolean storedObsolete = getVersionedBoolean("cached-ver-", false);
                final boolean storedOnceFlag = prefs.getBoolean("once-shown-" + packageInfo.versionCode, false);
                final String storedNagType = getVersionedString("cached-nag-", "");
                final String storedUrl = getVersionedString("cached-url-", "http://mobile.example");
                final String storedMessage = getVersionedString("cached-msg-", "");

                if (retValue == -1 || !storedObsolete) { // check for failure or no match
                    AppMetadata.log.i(TAG, "Check Failed or Version Is Not Obsolete");
                    // A failed check or a build that is not marked obsolete starts normally, so
                    // network problems never show a nag.
                    checkObbFiles();
                } else if (retValue == 0 && storedObsolete && TextUtils.equals(storedNagType, "once")
                        && storedOnceFlag) {
                    // they have already seen the one-time dialog
                    AppMetadata.log.i(TAG, "Already Displayed Nag For This Version");
                    checkObbFiles();
                }
                else if (TextUtils.equals(storedNagType, "maintenance")) {
                    // The maintenance dialog has only an exit button, so this branch always ends
                    // the activity.
                    AppMetadata.log.i(TAG, "Version is in maintenance mode - Display popup");
                    showMaintenanceDialog();
                }
                else {
                    AppMetadata.log.i(TAG, "Version Is Obsolete - Display Popup");
                    ConnectivityManager cm =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // A "wififorce" rule becomes forcing only while Wi-Fi is connected; otherwise
                    // it behaves like "always", which can be dismissed.
                    final boolean wifiConnected = wifiInfo.isConnected();

                    // forceNag decides whether cancelling or the negative button ends the app or
                    // continues start-up.
                    final boolean forceNag =
                            TextUtils.equals(storedNagType, "force") || TextUtils.equals(storedNagType,
                                    "enforce") || (TextUtils.equals(storedNagType, "wififorce") &&
                                    wifiConnected);
                    // The flag is saved when the dialog is about to show, before any button is
                    // pressed.
                    if (TextUtils.equals(storedNagType, "once")) {
                        prefs.edit()
                                .putBoolean("once-shown-" + packageInfo.versionCode, true)
                                .apply();
                    }

                    // create dialog
                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Non-forcing nags let start-up continue through checkObbFiles;
                            // forcing ones close the activity.
                            if (forceNag) {
                                AppMetadata.log.i(TAG, "Killing Game");
                                finish();
                            } else {
                                dialog.dismiss();
                                AppMetadata.log.i(TAG, "Launch Game");
                                checkObbFiles();
                            }
                        }
                    };
                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button opens the cached store URL and finishes; the
                            // negative one behaves exactly like cancelling.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                AppMetadata.log.i(TAG, "Launching URL: " + storedUrl);
                                Intent myIntent =
                                        new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse(storedUrl));
                                startActivity(myIntent);
                                AppMetadata.log.i(TAG, "Killing Game");
                                finish();
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                cancelListener.onCancel(dialog);
                            }
                        }
                    };
                    AppMetadata.log.i(TAG, "Show Popup");

                    final int upgradeButton = getResourceId("upgrade_button_upgrade");
                    final int messageId;
                    final int exitButton;
                    // Picks the default text and the negative-button label. "once" and "always"
                    // (or "wififorce" without Wi-Fi) offer to launch; forcing types offer exit.
                    // Any other type also gets the launch text.
                    if (TextUtils.equals(storedNagType, "once")) {
                        messageId = getResourceId("upgrade_once");
                        exitButton = getResourceId("upgrade_button_launch");
                    }
                    else if (TextUtils.equals(storedNagType, "always") || (TextUtils.equals(
                            storedNagType, "wififorce") && !wifiConnected)) {
                        messageId = getResourceId("upgrade_always");
                        exitButton = getResourceId("upgrade_button_launch");
                    }
                    else {
                        if (forceNag) {
                            messageId = getResourceId("upgrade_force");
                            exitButton = getResourceId("upgrade_button_exit");
                        } else {
                            messageId = getResourceId("upgrade_always");
                            exitButton = getResourceId("upgrade_button_launch");
                        }
                    }

                    final String message;
                    // A message cached from the server wins over the built-in resource text.
                    if (!TextUtils.isEmpty(storedMessage)) {
                        message = storedMessage;
                    }
                    else {
                        message = getResources().getString(messageId);
                    }

                    new AlertDialog.Builder(activity)
                            .setOnCancelListener(cancelListener)
                            .setTitle(getResourceId("upgrade_title"))
                            .setMessage(message)
                            .setPositiveButton(upgradeButton, clickListener)
                            .setNegativeButton(exitButton, clickListener)
                            .show();
                }
            }

            @Override
            protected Integer doInBackground(String... params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }
        }.execute(versionCheckUrl);
    }

    /** The app-services host; meta-data APP_SERVICES_URL overrides it. */
    static String appServices(Context context) {
        // Reads the APP_SERVICES_URL meta-data and falls back to a fixed host when it is absent;
        // both URL builders use the result.
        String url = AppMetadata.getMetadata(context, "APP_SERVICES_URL");
        return url != null ? url : "https://appservices.example";
    }

    /**
     * Looks up this app's own package, so NameNotFoundException is rethrown unchecked instead of
     * being handled.
     */
    private PackageInfo getOwnPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            throw new RuntimeException(nnfe); // Should not happen.
        }
    }

    /**
     * Shown from checkUpgrade's cached short-circuit; both the exit button and cancelling finish
     * the activity, so this dialog never continues start-up.
     */
    private void showEnforcedObsoleteDialog() {
        AppMetadata.log.i(TAG, "Enforcing Obsolete");
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppMetadata.log.i(TAG, "Killing Game");
                finish();
            }
        };
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String urlKey = "cached-url-";
                    // The URL is read only when the button is tapped, using the same
                    // name-then-code lookup as the other cached values.
                    String url = getVersionedString(urlKey, "http://mobile.example");
                    AppMetadata.log.i(TAG, "Launching URL: " + url);
                    Intent myIntent =
                            new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(myIntent);
                    AppMetadata.log.i(TAG, "Killing Game");
                    finish();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    cancelListener.onCancel(dialog);
                }
            }
        };

        final String enforcedNagMsgKey = "cached-msg-";
        // The built-in forced-upgrade text is used only when no cached message exists for this
        // version.
        final String defaultMsg = getResources().getString(getResourceId("upgrade_force"));
        String message = getVersionedString(enforcedNagMsgKey, defaultMsg);

        AppMetadata.log.i(TAG, "Show Popup");
        new AlertDialog.Builder(this)
                .setTitle(getResourceId("upgrade_title"))
                .setOnCancelListener(cancelListener)
                .setMessage(message)
                .setPositiveButton(getResourceId("upgrade_button_upgrade"), clickListener)
                .setNegativeButton(getResourceId("upgrade_button_exit"), clickListener)
                .show();
    }

    /**
     * Every way out of the maintenance dialog, its single button included, finishes the activity.
     */
    private void showMaintenanceDialog() {
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppMetadata.log.i(TAG, "Killing Game");
                finish();
            }
        };
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelListener.onCancel(dialog);
            }
        };

        new AlertDialog.Builder(this)
                .setOnCancelListener(cancelListener)
                .setMessage(getResourceId("upgrade_maintenance"))
                .setPositiveButton(getResourceId("upgrade_button_exit"), clickListener)
                .show();
    }

    /**
     * Starts the activity class named in AUI_APPLICATION_ACTIVITY, or a fixed default class when
     * that meta-data is empty, and then finishes itself so that going back does not return here.
     */
    private void startApplication() {

        String application_activity = AppMetadata.getMetadata(this, "AUI_APPLICATION_ACTIVITY");
        if (TextUtils.isEmpty(application_activity)) {
            application_activity = "com.nordanix.plugins.aunityinstaller.UnityLauncherActivity";
        }

        Class<?> cls;
        try {
            // A class name that cannot be loaded ends in an unchecked RuntimeException instead of
            // a silent return.
            cls = Class.forName(application_activity);
        } catch (ClassNotFoundException e1) {
            throw new RuntimeException(e1);
        }

        final Intent intent = new Intent(getApplicationContext(), cls);
        startActivity(intent);
        AppMetadata.log.i(TAG, "Start application");

        finish();
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Each case sets the dashboard and cellular-prompt visibility, the button state and
        // whether the progress bar is indeterminate; all are applied together after the switch.
        boolean showDashboard = true;
        boolean showCellularPrompt = false;
        boolean paused = true;
        boolean indeterminate = true;
        // The change is captured before updateStatus, because updateStatus overwrites
        // currentState.
        boolean stateChanged = (currentState != newState);

        updateStatus(newState);

        switch (newState) {
            case STATE_COMPLETED:
                // Download finished. Now validating.
                if (stateChanged) {
                    verifyObbFiles();
                }
                return;

            case STATE_IDLE:
                paused = false;
                indeterminate = true;
                break;

            // Each bare numeric code shares the settings of the named state it is grouped with.
            case 2:
            case STATE_CONNECTING:
                paused = false;
                indeterminate = true;
                break;

            case STATE_DOWNLOADING:
                paused = false;
                indeterminate = false;
                break;

            case STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case 8:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellularPrompt = true;
                break;

            case 12:
            case 14:
                paused = true;
                indeterminate = false;
                break;

            // Failure states hide the dashboard and do not show the cellular prompt, so only the
            // status text is left.
            case 15:
            case STATE_FAILED_FETCHING_URL:
            case 18:
            case STATE_FAILED:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                break;

            default:
                paused = true;
                indeterminate = true;
        }

        // Visibility is changed only when it differs from the current value.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (downloaderDashboard.getVisibility() != newDashboardVisibility) {
            downloaderDashboard.setVisibility(newDashboardVisibility);
        }

        int cellVisibility = showCellularPrompt ? View.VISIBLE : View.GONE;
        if (approveCellular.getVisibility() != cellVisibility) {
            approveCellular.setVisibility(cellVisibility);
        }

        // The flag computed above, not the previous button state, decides the button text, so the
        // UI follows the service after each callback.
        progressBar.setIndeterminate(indeterminate);
        setPaused(paused);
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Builds the control proxy from the service's messenger; from here on the pause and
        // cellular buttons can send commands.
        downloadControl = MessengerStubFactory.fromMessenger(m);
        // Passing our own messenger to the service is what makes it deliver state and progress
        // callbacks to this client.
        downloadControl.setMessenger(serviceConnector.getMessenger());
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        final Resources r = getResources();
        final String packageName = getPackageName();

        // Speed and remaining time are formatted by ObbUtils and put into resource templates found
        // by name.
        progressAverageSpeed.setText(getString(r.getIdentifier("string/kilobytes_per_second",
                null, packageName), ObbUtils.formatSpeed(progress.averageSpeed)));
        progressTimeRemaining.setText(getString(r.getIdentifier("string/time_remaining",
                null, packageName), ObbUtils.formatTimeRemaining(progress.timeRemaining)));

        // Shifting by 8 divides by 256 so that large byte counts fit the int range of ProgressBar;
        // for example 4294967296 bytes become a maximum of 16777216.
        progressBar.setMax((int) (progress.totalBytes >> 8));
        progressBar.setProgress((int) (progress.bytesDownloaded >> 8));
        // Integer percentage from the full byte counts; for example 512 of 2048 bytes shows "25%".
        progressAsPercentage.setText(Long.toString(progress.bytesDownloaded * 100L / progress.totalBytes) + "%");
        progressAsFraction.setText(ObbUtils.formatFraction(progress.bytesDownloaded, progress.totalBytes));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        banner_2.lenovo(this);
        super.onCreate(savedInstanceState);

        // When the activity is launched on top of an existing task, for example while the app is
        // already running, it closes at once instead of repeating the checks.
        if (!isTaskRoot()) {
            AppMetadata.log.i(TAG, "Started while in the gameplay - finishing");
            finish();
            return;
        }

        started = new AtomicBoolean();

        // Must be read before checkProperties starts the chain, because checkObbFiles uses it.
        requireStoragePermission =
                getIntent().getBooleanExtra("REQUIRE_STORAGE_PERMISSION_FOR_OBB", false);

        String developmentBuild = AppMetadata.getMetadata(this, "DEVELOPMENT_BUILD");
        // Read before any URL is built, because both fetches add "-debug" to the file name when
        // this is set.
        AppMetadata.developmentBuild =
                developmentBuild != null ? Boolean.parseBoolean(developmentBuild) : false;

        File root = Environment.getExternalStorageDirectory();
        final File gludebug = root != null ? new File(root, ".gludebug") : null;
        // Logging is on for development builds or when a ".gludebug" entry exists at the external
        // storage root.
        AppMetadata.loggingEnabled = AppMetadata.developmentBuild || (gludebug != null && gludebug.exists());

        LogConfig.setEnabled(AppMetadata.loggingEnabled);

        AppMetadata.log.i(TAG, "AUnityInstaller Version: 4.7.1");

        // Must be set before checkProperties, whose background task reads and writes these
        // preferences.
        prefs = getSharedPreferences("aui", Context.MODE_PRIVATE);
        checkProperties();
    }

    @Override
    protected void onDestroy() {
        // The connector is unregistered and cleared, so a later onStart or onStop finds it null.
        if (serviceConnector != null) {
            serviceConnector.unregister(this);
            serviceConnector = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE:
                Collection<String> grantedPermissions = new ArrayList<String>();

                // The grant results are parallel to the permissions array; only entries marked
                // granted are collected.
                for (int i = 0; i < permissions.length; ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantedPermissions.add(permissions[i]);
                    }
                }

                // Both permissions must be granted; partial consent leads to the denied dialog,
                // which ends the activity.
                boolean bothGranted = grantedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                        && grantedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (bothGranted) {
                    startDownloadService();
                }
                else {
                    showPermissionDeniedDialog();
                }

                break;

            default:
                // do nothing
                break;
        }
    }

    @Override
    protected void onStart() {
        // Registers before super.onStart; when the connector does not exist yet,
        // startDownloadService registers it later because started will then be true.
        if (serviceConnector != null) {
            serviceConnector.register(this);
        }

        super.onStart();
        // Set after registering, so startDownloadService only registers after onStart has run.
        started.set(true);
    }

    @Override
    protected void onStop() {
        if (serviceConnector != null) {
            serviceConnector.unregister(this);
        }

        // Cleared after unregistering, so a startDownloadService that finishes while the activity
        // is stopped does not register.
        started.set(false);
        super.onStop();
    }
}
