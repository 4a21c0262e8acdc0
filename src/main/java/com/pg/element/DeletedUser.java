package com.pg.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A user marked deleted, with the UUIDs of all its devices.
 */
public class DeletedUser {

	private String userName;

	private List<String> deviceUUIDs = new ArrayList<>();

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getDeviceUUIDs() {
		return deviceUUIDs;
	}

	@Override
	public String toString() {
		return userName;
	}
}
