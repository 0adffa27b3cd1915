package com.nordanix.plugins.gluanalytics;

/**
 * The Cognito and Kinesis settings the recorder stream needs; the authenticated role may be null.
 */
class AwsProperties {
	final String accountId;
	final String identityPoolId;
	final String unauthenticatedRoleArn;
	final String authenticatedRoleArn;
	final String region;

	/**
	 * Every value is stored as given, with no null or format check.
	 */
	AwsProperties(String accountId, String identityPoolId, String unauthenticatedRoleArn,
			String authenticatedRoleArn, String region) {
		this.accountId = accountId;
		this.identityPoolId = identityPoolId;
		this.unauthenticatedRoleArn = unauthenticatedRoleArn;
		this.authenticatedRoleArn = authenticatedRoleArn;
		this.region = region;
	}
}
