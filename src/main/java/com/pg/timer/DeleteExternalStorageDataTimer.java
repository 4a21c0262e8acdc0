/*
 * Quartz job that cleans up after deleted users of cloud id 1, which utilService supplies as
 * groups of users per cloud. For each user it first removes that user's per-device upload
 * directories under the base folder. It then asks deleteExternalStorageDataService to delete the
 * user's external storage data, passing the Cloud looked up once at the start of the run. As a
 * StatefulJob it is not run concurrently with itself. A failure on one directory or one user is
 * logged and the loop moves on, but an exception outside the per-user calls ends the whole run.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.element.DeletedUser;
import com.pg.element.DeletedUsersElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DeleteExternalStorageDataTimer extends QuartzJobBean implements StatefulJob {

	private static Logger logger = LoggerFactory.getLogger(DeleteExternalStorageDataTimer.class);

	private DeleteExternalStorageDataService deleteExternalStorageDataService;

	private UtilService utilService;

	public void setDeleteExternalStorageDataService(DeleteExternalStorageDataService deleteExternalStorageDataService) {
		this.deleteExternalStorageDataService = deleteExternalStorageDataService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("@@@ Delete JOB STARTED for delete blob...");
		
		try {
			// A single Cloud is fetched per run and shared by every user, while cloudId and
			// cloudName come from each DeletedUsersElement.
			Cloud cloud = utilService.getCloud(1);

			List<DeletedUsersElement> usersForCloud = utilService.getAllDeletedUsers(1);
			String cloudName;
			int cloudId;

			// An exception here, such as one thrown by getCloud or getAllDeletedUsers, is logged
			// only at debug level and ends the run, so the remaining users wait for the next
			// trigger.
			for (DeletedUsersElement cloudUsersElement : usersForCloud) {
				cloudId = cloudUsersElement.getCloudId();
				cloudName = cloudUsersElement.getCloudName();
				for (DeletedUser user : cloudUsersElement.getDeletedUsers()) {
					logger.debug(user + "<<<<<<<<<<username for delete");
					triggerJobToDeleteUserData(cloudId, cloudName, user, cloud);
				}
			}
			logger.debug("@@@@ Delete JOB ENDED...");
		} catch (Exception e) {
			logger.debug("" + e);
		}
	}

	private void triggerJobToDeleteUserData(int cloudId, String cloudName, DeletedUser user, Cloud cloud) {
		// Directories are deleted first. An exception from deleteExternalStorageData skips only
		// this user.
		deleteMntPathForUser(cloudId, cloudName, user);
		try {
			deleteExternalStorageDataService.deleteExternalStorageData(user.getUserName(), cloud);
		} catch (Exception e) {
			logger.error("Error in deleting external storage data of " + user, e);
		}
	}

	/**
	 * Each device UUID of the user maps to one directory, and each directory is deleted on its
	 * own, so one failure does not skip the others.
	 */
	private void deleteMntPathForUser(int cloudId, String cloudName, DeletedUser user) {
		List<String> deviceUUIDs = user.getDeviceUUIDs();
		for (String deviceUUID : deviceUUIDs) {
			// No separator is added after the base path, so it must end with one; for cloud "acme"
			// and device "d1" the path is base + "acme/upload/d1".
			final String mntPath = PCHelperConstant.getParabluFolderBasePath() + cloudName + "/upload/" + deviceUUID;
			try {
				// Commons IO deletes the directory recursively and returns without error if it
				// does not exist, so a repeated run for the same user is harmless.
				FileUtils.deleteDirectory(new File(mntPath));
			} catch (IOException e) {
				logger.debug("" + e);
				logger.error("Error in deleting Directory");
			}
		}
	}
}
