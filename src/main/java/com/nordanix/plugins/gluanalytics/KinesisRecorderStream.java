/*
 * Wraps a KinesisRecorder behind a handler whose behavior changes with its state. It starts in
 * InitBehavior; the initialize message switches it to NormalBehavior, or to DeadBehavior if setup
 * throws. create posts the initialize message, with AWS settings in a Bundle, before returning the
 * stream. Save and flush messages sent later are therefore handled after it on the looper.
 * saveRecord and flush only post messages, so all recorder work runs on the looper thread.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.nordanix.plugins.gluanalytics.util.BehaviorContext;
import com.nordanix.plugins.gluanalytics.util.IBehavior;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KinesisRecorderStream implements IRecordStream {

	/**
	 * Used after a failed setup: records are logged and dropped, and flushes are ignored.
	 */
	private class DeadBehavior implements IBehavior {
		@Override
		public void handleMessage(Message msg, BehaviorContext context) {
			if (msg.what == MESSAGE_SAVE_RECORD) {
				String record = (String) msg.obj;
				log.w("RECORDER", "SAVE", "ERROR", "v", record, "m", "dropped-because-not-initialized");
			}
		}
	}

	/**
	 * Handles only the initialize message and ignores flushes. A record here means something was
	 * saved before create posted its initialize message, so it throws.
	 */
	private class InitBehavior implements IBehavior {

		public final String streamName;

		public InitBehavior(String streamName) {
			super();
			this.streamName = streamName;
		}

		@Override
		public void handleMessage(Message msg, BehaviorContext context) {
			if (msg.what == MESSAGE_SAVE_RECORD) {
				throw new IllegalStateException("Got a record while initializing.");
			} else if (msg.what == MESSAGE_KINESIS_INITIALIZE) {
				Bundle data = msg.getData();
				Context ctx = (Context) msg.obj;
				try {
					// Any runtime exception from the region lookup, credentials setup or recorder
					// creation is caught below and switches to DeadBehavior.
					Regions region = Regions.fromName(data.getString(KEY_REGION));
					CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(ctx,
							data.getString(KEY_ACCOUNT_ID), data.getString(KEY_IDENTITY_POOL_ID),
							data.getString(KEY_UNAUTHENTICATED_ROLE_ARN),
							data.getString(KEY_AUTHENTICATED_ROLE_ARN),
							region);
					// The recorder stores records in a private app directory named by kinesisDir.
					File kinesisDirectory = ctx.getDir(data.getString(KEY_KINESIS_DIRECTORY), Context.MODE_PRIVATE);
					KinesisRecorder kinesis = new KinesisRecorder(kinesisDirectory, region, credentialsProvider);
					context.become(new NormalBehavior(kinesis, streamName));
				} catch (RuntimeException e) {
					YLoggers.error(log, e, "LIFECYCLE", "INIT", "l", "kinesis-recorded");
					context.become(new DeadBehavior());
				}
			}
		}

	}

	/**
	 * Saves each record as UTF-8 bytes to the local recorder under the stream name, and a flush
	 * submits everything stored. Errors are logged, not rethrown, so a record that fails to save
	 * is lost.
	 */
	private class NormalBehavior implements IBehavior {
		public final KinesisRecorder kinesis;
		public final String streamName;

		private NormalBehavior(KinesisRecorder kinesis, String streamName) {
			super();
			this.kinesis = kinesis;
			this.streamName = streamName;
		}

		@Override
		public void handleMessage(Message msg, BehaviorContext context) {
			if (msg.what == MESSAGE_SAVE_RECORD) {
				String record = (String) msg.obj;
				log.d("RECORDER", "SAVE", null, "v", record);
				try {
					kinesis.saveRecord(record.getBytes("UTF-8"), streamName);
				} catch (UnsupportedEncodingException e) {
					YLoggers.error(log, e, "RECORDER", "SAVE", "m", "utf-8-unsupported", "v", record);
				} catch (RuntimeException e) {
					YLoggers.error(log, e, "RECORDER", "SAVE", "m", "failed-to-save", "v", record);
				}
			} else if (msg.what == MESSAGE_FLUSH) {
				YLoggers.beginAsync(log, "SUBMIT_RECORDS");
				try {
					kinesis.submitAllRecords();
					YLoggers.endAsync(log, "SUBMIT_RECORDS");
				} catch (AmazonClientException e) {
					YLoggers.failAsync(log, e, "SUBMIT_RECORDS");
				}
			}

		}
	}

	private static final String KEY_ACCOUNT_ID = "account-id";
	private static final String KEY_AUTHENTICATED_ROLE_ARN = "authenticated-role-arn";
	private static final String KEY_IDENTITY_POOL_ID = "identity-pool-id";
	private static final String KEY_KINESIS_DIRECTORY = "kinesis-directory";
	private static final String KEY_REGION = "region";
	private static final String KEY_UNAUTHENTICATED_ROLE_ARN = "unauthenticated-role-arn";
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_KINESIS_INITIALIZE = 3;
	private static final int MESSAGE_SAVE_RECORD = 1;
	/**
	 * Construction and init must both run before the stream is returned, so the initialize message
	 * is queued ahead of any record.
	 */
	public static IRecordStream create(Context ctx, Looper looper, String streamName, AwsProperties aws, String kinesisDir) {
		KinesisRecorderStream result = new KinesisRecorderStream(looper, streamName);
		result.init(ctx, aws, kinesisDir);
		return result;
	}
	private final Handler handler;
	private final YLogger log = YLoggerFactory.getLogger(getClass());

	private KinesisRecorderStream(Looper looper, String streamName) {
		handler = new BehaviorContext(looper, new InitBehavior(streamName));
	}

	/**
	 * Posted without delay, it is handled after any records already queued.
	 */
	@Override
	public void flush() {
		Message.obtain(handler, MESSAGE_FLUSH).sendToTarget();
	}

	@Override
	public void saveRecord(String record) {
		Message.obtain(handler, MESSAGE_SAVE_RECORD, record).sendToTarget();
	}

	private void init(Context ctx, AwsProperties aws, String kinesisDir) {
		// Lowers the AWS SDK's java.util.logging output to warnings and above.
		Logger awsLogger = Logger.getLogger("com.amazonaws");
		awsLogger.setLevel(Level.WARNING);
		// The application context is passed as obj so the handler does not hold the caller's
		// context.
		Message msg = Message.obtain(handler, MESSAGE_KINESIS_INITIALIZE, ctx.getApplicationContext());
		Bundle data = msg.getData();
		data.putString(KEY_KINESIS_DIRECTORY, kinesisDir);
		data.putString(KEY_ACCOUNT_ID, aws.accountId);
		data.putString(KEY_AUTHENTICATED_ROLE_ARN, aws.authenticatedRoleArn);
		data.putString(KEY_UNAUTHENTICATED_ROLE_ARN, aws.unauthenticatedRoleArn);
		data.putString(KEY_REGION, aws.region);
		data.putString(KEY_IDENTITY_POOL_ID, aws.identityPoolId);
		msg.sendToTarget();
	}

}
