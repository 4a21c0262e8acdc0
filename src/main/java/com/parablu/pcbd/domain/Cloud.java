package com.parablu.pcbd.domain;

/**
 * A cloud of the gateway: a row of the cloud table.
 */
public class Cloud {

	private int cloudId;

	private String cloudName;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}
}
