/*
 * Reads cloud and deleted-user rows through one JdbcTemplate built on the given DataSource.
 * getCloud maps one row by column name onto Cloud's properties, and getThreadSize reads one
 * aggregated number. getAllDeletedUsers folds the joined rows into at most one DeletedUsersElement
 * for each call.
 */
package com.pg.service;

import com.parablu.pcbd.domain.Cloud;
import com.pg.element.DeletedUser;
import com.pg.element.DeletedUsersElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads the clouds and the deleted users from the gateway's database.
 */
public class UtilService {

	private final JdbcTemplate jdbcTemplate;

	public UtilService(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public Cloud getCloud(int cloudId) {
		// queryForObject throws when no row matches instead of returning null.
		// BeanPropertyRowMapper maps cloud_id and cloud_name onto cloudId and cloudName.
		return jdbcTemplate.queryForObject("SELECT cloud_id, cloud_name FROM cloud WHERE cloud_id = ?",
				new BeanPropertyRowMapper<>(Cloud.class), cloudId);
	}

	/**
	 * The cloud's configured worker count, 0 when none is set.
	 */
	public long getThreadSize(int cloudId, String cloudName) {
		// MAX over no matching rows still yields one row, so queryForObject does not throw; when
		// several rows match, the largest thread_size wins.
		return jdbcTemplate.queryForObject(
				"SELECT COALESCE(MAX(thread_size), 0) FROM cloud WHERE cloud_id = ? AND cloud_name = ?", Long.class,
				cloudId, cloudName);
	}

	/**
	 * The users marked deleted in the cloud: one element for the cloud, each user once with all its devices.
	 */
	public List<DeletedUsersElement> getAllDeletedUsers(int cloudId) {
		DeletedUsersElement element = new DeletedUsersElement();
		Map<String, DeletedUser> users = new LinkedHashMap<>();
		jdbcTemplate.query("SELECT c.cloud_name, d.user_name, d.device_uuid FROM deleted_user d"
				+ " JOIN cloud c ON c.cloud_id = d.cloud_id WHERE d.cloud_id = ? ORDER BY d.user_name, d.device_uuid",
				rs -> {
					element.setCloudName(rs.getString("cloud_name"));
					// LinkedHashMap merges all rows of one user and keeps first-seen order. With
					// the sorted rows, alice therefore comes before bob.
					DeletedUser user = users.computeIfAbsent(rs.getString("user_name"), userName -> {
						DeletedUser deletedUser = new DeletedUser();
						deletedUser.setUserName(userName);
						return deletedUser;
					});
					// A row with a null device_uuid, such as bob's, still creates the user, who
					// then has an empty device list.
					if (rs.getString("device_uuid") != null) {
						user.getDeviceUUIDs().add(rs.getString("device_uuid"));
					}
				}, cloudId);
		// Without rows the cloud name was never set either, so no element is returned.
		if (users.isEmpty()) {
			return Collections.emptyList();
		}
		element.setCloudId(cloudId);
		element.setDeletedUsers(new ArrayList<>(users.values()));
		return Collections.singletonList(element);
	}
}
