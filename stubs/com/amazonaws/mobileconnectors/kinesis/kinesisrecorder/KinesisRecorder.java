// Stand-in for the AWS Mobile SDK's Kinesis recorder (aws-android-sdk-kinesis, not served here): it keeps
// saved records in a file of its directory and, on submitAllRecords, posts each to the local stand-in
// server named by the system property "standin.server" (path /kinesis/<stream>); with no server, or
// when a post fails, it throws AmazonClientException and keeps the records not yet sent. Recorders of
// one directory share its file, so all of them save and submit under one lock.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class KinesisRecorder {
    private static final Object LOCK = new Object();

    private final File records;

    /**
     * Region and credentials are ignored in this stub; the real recorder uses them to reach and
     * sign requests to the stream.
     */
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        directory.mkdirs();
        records = new File(directory, "records");
    }

    /** Appends the record to the directory's file, one "stream base64" line each. */
    public void saveRecord(byte[] data, String streamName) {
        synchronized (LOCK) {
            String line = streamName + " " + Base64.getEncoder().encodeToString(data) + "\n";
            try {
                Files.write(records.toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new AmazonClientException("Failed to save record", e);
            }
        }
    }

    public void submitAllRecords() {
        synchronized (LOCK) {
            List<String> lines = new ArrayList<String>();
            try {
                if (records.isFile()) {
                    lines.addAll(Files.readAllLines(records.toPath(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new AmazonClientException("Failed to read records", e);
            }
            String server = System.getProperty("standin.server");
            if (server == null || server.isEmpty()) {
                if (lines.isEmpty()) {
                    return;
                }
                throw new AmazonClientException("Unable to reach the stream: no server");
            }
            try {
                while (!lines.isEmpty()) {
                    String[] parts = lines.get(0).split(" ", 2);
                    post(new URL(server + "/kinesis/" + URLEncoder.encode(parts[0], "UTF-8")),
                            Base64.getDecoder().decode(parts[1]));
                    lines.remove(0);
                }
            } catch (IOException e) {
                throw new AmazonClientException("Failed to submit records", e);
            } finally {
                keep(lines);
            }
        }
    }

    private void keep(List<String> lines) {
        try {
            if (lines.isEmpty()) {
                Files.deleteIfExists(records.toPath());
            } else {
                Files.write(records.toPath(), lines, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AmazonClientException("Failed to keep records", e);
        }
    }

    private static void post(URL url, byte[] data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
        } finally {
            conn.disconnect();
        }
    }
}
