/*
 * Carries one file's id, name, owner, source device and chunk names between the queues.
 * SyncCloudUploadService takes the device and chunk names to find the chunks, uses the owner to
 * choose the target folder, and looks under Portal when the device UUID is empty.
 */
package com.pg.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A file to move between the gateway's queues and the cloud's storage; it travels in an ObjectMessage.
 */
public class FileInfo implements Serializable {

	/**
	 * Fixed so that the sender and the receiver of the ObjectMessage deserialize with the same
	 * class version.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String fileName;

	private String deviceUUID;

	private String userName;

	/**
	 * Chunk file names, all resolved against one device folder; an upload checks every name before
	 * it copies any.
	 */
	private List<String> chunkFiles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
