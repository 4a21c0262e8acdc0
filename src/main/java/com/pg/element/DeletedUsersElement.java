/*
 * Groups one cloud's id and name with its deleted users. UtilService.getAllDeletedUsers fills it
 * from a join, taking the name from the rows and the id from its own argument.
 */
package com.pg.element;

import java.util.List;

/**
 * The users marked deleted in one cloud.
 */
public class DeletedUsersElement {

	private int cloudId;

	private String cloudName;

	private List<DeletedUser> deletedUsers;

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

	public List<DeletedUser> getDeletedUsers() {
		return deletedUsers;
	}

	public void setDeletedUsers(List<DeletedUser> deletedUsers) {
		this.deletedUsers = deletedUsers;
	}
}
