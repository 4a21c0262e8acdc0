package com.pg.service;

import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.FileUtils;

/**
 * Removes a user's data from the cloud's storage, the folder externalStoragePath.
 */
public class DeleteExternalStorageDataService {

	/**
	 * Removes &lt;externalStoragePath&gt;&lt;cloud&gt;/&lt;user&gt; with all it holds; a missing folder is no error.
	 */
	public void deleteExternalStorageData(String userName, Cloud cloud) {
		try {
			FileUtils.deleteDirectory(
					new File(PCHelperConstant.getExternalStoragePath() + cloud.getCloudName() + "/" + userName));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
