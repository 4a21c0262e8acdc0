package com.pg.sync.service;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a file's encrypted chunks to the cloud's storage, the folder externalStoragePath.
 */
public class SyncCloudUploadService {

	private static Logger logger = LoggerFactory.getLogger(SyncCloudUploadService.class);

	/**
	 * Copies each chunk from &lt;folderBasePath&gt;&lt;cloud&gt;/sync-upload/&lt;device or Portal&gt;/encrypted/ to
	 * &lt;externalStoragePath&gt;&lt;cloud&gt;/&lt;user&gt;/. Returns false, and copies nothing, when a chunk is missing.
	 */
	public boolean uploadAllSyncFilesToCloud(String cloudName, FileInfo fileInfo, String gatewayName, Cloud cloud)
			throws IOException {
		String deviceUUID = StringUtils.isEmpty(fileInfo.getDeviceUUID()) ? "Portal" : fileInfo.getDeviceUUID();
		File encryptedFolder = new File(
				PCHelperConstant.getParabluFolderBasePath() + cloudName + "/sync-upload/" + deviceUUID + "/encrypted/");
		for (String chunk : fileInfo.getChunkFiles()) {
			if (!new File(encryptedFolder, chunk).isFile()) {
				logger.error("chunk " + chunk + " of " + fileInfo.getFileName() + " not found in " + encryptedFolder);
				return false;
			}
		}
		File userFolder = new File(PCHelperConstant.getExternalStoragePath() + cloudName + "/" + fileInfo.getUserName());
		for (String chunk : fileInfo.getChunkFiles()) {
			FileUtils.copyFile(new File(encryptedFolder, chunk), new File(userFolder, chunk));
		}
		return true;
	}
}
