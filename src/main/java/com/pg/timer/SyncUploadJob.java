/*
 * Drains a per-cloud ActiveMQ sync queue and uploads each queued file to the cloud, running as a
 * Quartz job. executeInternal sizes a fixed thread pool from the cloud's configured thread count,
 * blocks until a JMS connection starts, then seeds one uploadFiles task per thread through a
 * completion service. A one-second timer takes each finished task from that completion service and
 * submits a replacement, so the pool stays busy after the job method returns. Each task opens its
 * own transacted session and commits a message only after uploadFile succeeds, then deletes the
 * file's local chunk and encrypted copies; a failed upload rolls back so the broker can deliver
 * the message again.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz will not run two executions of this job's JobDetail at once, so only one executeInternal
 * seeds the pool at a time; the job data map is stored again after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SyncUploadJob extends QuartzJobBean implements Job {

	private static Logger logger = LoggerFactory.getLogger(SyncUploadJob.class);
	/**
	 * Read once when the class loads and passed unchanged to every uploadAllSyncFilesToCloud call
	 * as the gateway name.
	 */
	private static final String GATEWAY_NAME = PCHelperConstant.getPropertyFileValueForLocalDBUrl();
	/**
	 * Path segments joined with the base mount folder and the cloud name, for example base + cloud
	 * + /sync-upload/ + device + /chunk/, in deleteUnReferencedChunk.
	 */
	private static final String UPLOAD = "/sync-upload/";
	public static final String ENCRYPTED  = "/encrypted/";
	public static final String CHUNK =  "/chunk/";

	private SyncCloudUploadService syncCloudUploadService;
	private UtilService utilService;
	private ConnectionFactory connectionFactory;
    /**
     * Created once per instance by checkThreadStatusAndStartUpload; the null checks there keep a
     * second call from scheduling another refill task.
     */
    private TimerTask syncTimerTask=null;
    private Timer syncTimer = null;
	
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}	

	public void setSyncCloudUploadService(SyncCloudUploadService syncCloudUploadService) {
		this.syncCloudUploadService = syncCloudUploadService;
	}
	
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("@@@@SyncUploadJob started ..... ");
		Connection connection = null;
		ExecutorService executor = null;
		try {
		Cloud cloud = utilService.getCloud(1);
        
		
		// A stored thread count of 0 means none is configured, so the property-file limit is used
		// instead; the value is then narrowed to int for the pool size.
		long  val = utilService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
		if(val == 0) {
			val = PCHelperConstant.getThreadLimit();
		}
		logger.debug(" threads val........"+val);
		int threadSize =(int) val ;
		executor = Executors.newFixedThreadPool(threadSize);
	
		// Retries every two minutes with no limit, so the job does not go on until the broker
		// accepts a connection; this connection is then handed to every upload task.
		while(true) {
			try {
			connection = connectionFactory.createConnection();
			connection.start();
			break;
			}catch(Exception e) {
				logger.trace("" +e);
				logger.error(" ....SyncUploadJob unable to connect to activemq try after 2 minutes....");
				
				Thread.sleep(120000);
			}
		}
          
			CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
			
			// The refill timer starts before the seeding loop; its first run blocks in take until
			// a seeded task finishes.
			checkThreadStatusAndStartUpload(cloud, executor, pool, connection);

			// Seeds exactly threadSize tasks, one per pool thread; afterwards the timer submits
			// one new task for each one that completes.
			for(int i=0; i<threadSize;i++) {
				logger.debug("Creating thread for first time>>>>>>>>> i value::"+i);
				callUploadFiles(cloud, executor, pool, connection);
			}

			logger.debug(" exit upload part..........");

		} catch (Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("" +e);
		}
	
	}

	/**
	 * Wraps uploadFiles as a Runnable with a fixed empty result, so the FileInfo it returns is
	 * discarded and the completion service only signals that a batch ended.
	 */
	private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool,Connection connection) {
		logger.debug("Files to sync ............... :"); 
		Runnable uploadJob=()->uploadFiles(cloud,executor,pool,connection);
		pool.submit(uploadJob, "");
	}

	/**
	 * Runs one batch: receives and settles up to 21 messages, then closes its consumer, its
	 * session and any fallback connection it opened. Returns the FileInfo of the last received
	 * message, or null when none arrived.
	 */
	private FileInfo uploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool,Connection connection) {

		Session session = null;
		Connection connection1 = null;
		FileInfo fileInfo = null;
		MessageConsumer consumer = null;
		String fileName = "";
		try {
			try {
				// The session is transacted, so JMS ignores the acknowledge mode and each message
				// is settled by commit or rollback in processMessage.
				session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
			} catch (Exception e) {
				logger.trace("" +e);
				logger.error(".....connection pool not open......" + e);
				// retry once on a fresh connection
				try {
				// This fallback connection belongs to this task alone and is closed in the finally
				// block; if it also fails, the task sleeps three minutes and ends with no
				// consumer, and the timer then submits a fresh attempt.
				connection1 = connectionFactory.createConnection();
				connection1.start();

				session = connection1.createSession(true, Session.CLIENT_ACKNOWLEDGE);
				}catch(Exception e1) {
					logger.trace("" +e1);
						logger.error(" unable to reconnect to activemq try after 3 minutes....." +e1.getMessage());
						session = null;
						Thread.sleep(180000);
					}
				
			}
			// For a cloud named Store1 the queue is privacy_gateway_store1_sync; the retroactive
			// flag is an ActiveMQ destination option read by the consumer.
			String queueName = "privacy_gateway_" + cloud.getCloudName() + "_sync";
			queueName = queueName.toLowerCase();
			ActiveMQQueue queue = new ActiveMQQueue(queueName + "?consumer.retroactive=true");
			if (session != null) {
				consumer=session.createConsumer(queue);
			}
			List<Message> messageList = new ArrayList<>();
			if (consumer != null) {
				logger.debug("Connected bean factory consumer ..: "+consumer);
				// settle each message before the next is received, stopping early when none arrives within a minute
				int i = 0;
				// i runs from 0 to 20 inclusive, so a batch holds at most 21 messages; each one is
				// committed or rolled back before the next receive.
				while (i <= 20) {
					Message message = consumer.receive(60000);
					if (message != null) {
						messageList.add(message);
						processMessage(message, cloud, session);
					} else {
						break;
					}
					i = i + 1;
				}
				logger.debug("message list......................................."+messageList.size());
				// The loop only logs, leaving fileInfo and fileName set to the last message's
				// values, which the return and the close log use.
				if(!CollectionUtils.isEmpty(messageList)) {
				for (Message messageObj : messageList) {
					fileInfo = (FileInfo) ((ObjectMessage) messageObj).getObject();
					fileName = fileInfo.getFileName();
					logger.error(fileInfo.getId() + " %%%%%%%%%%%%%%%%%%%%%%%%%%5"
							+ "file name .........." + fileInfo.getFileName());
					
				}
				}else {
					logger.error("no files to upload so wait and then retry>>>>");
					// An empty batch waits 30 seconds after the one-minute receive timeout, so an
					// idle task ends about 90 seconds after it started.
					try {
					  Thread.sleep(30000);
					}catch (InterruptedException ie) {
						
					}
					
				}
				logger.debug("message upload completed..... ");
			}

		} catch (Exception e) {
			logger.error("exception inside BackupUploadJob .... " + e);
			logger.trace("" +e);
		} finally {
			try {
				
				// Closed in reverse order of creation; the connection passed in stays open for the
				// other tasks, and only connection1 is closed here.
				if (consumer != null) {
					consumer.close();
				}
				if (session != null) {
					session.close();
				}
				if (connection1 != null) {
					connection1.close();
				}
				logger.debug(" session and consumer closed................." + fileName);
			} catch (JMSException e) {
				logger.error("exception inside finally closeAllConnections .... " + e);
				logger.trace("" +e);
			}
		}
		return fileInfo;

	}

	/**
	 * Uploads the file to cloud, then commits the session and cleans local chunks,
	 * or rolls the session back when the upload failed.
	 */
	public void processMessage(Message message, Cloud cloud,Session session) {

		FileInfo fileInfo;
		try {
			// A message that is not an ObjectMessage carrying a FileInfo throws here and is only
			// logged, with neither a commit nor a rollback.
			fileInfo = (FileInfo) ((ObjectMessage) message).getObject();
			logger.debug("Processing "+fileInfo.getFileName());
			boolean isFileUploaded = uploadFile(fileInfo, cloud);
			
			if (isFileUploaded) {
					// Acknowledge plus commit removes the message from the queue; the chunks are
					// deleted only after the commit, so a failed upload keeps them for the next
					// delivery.
					message.acknowledge();
					session.commit();
					for (String name : fileInfo.getChunkFiles()) {

						// Names with more than one dot lose their last extension before deletion:
						// abc.1.enc has two dots and becomes abc.1, while abc.1 is kept as it is.
						int occurance = StringUtils.countMatches(name, ".");
						if (occurance > 1) {
							name = name.substring(0, name.lastIndexOf('.'));
						}

						deleteUnReferencedChunk(fileInfo.getDeviceUUID(), cloud.getCloudName(), name);

					}
			}else {
				logger.error(fileInfo.getFileName() + "................rollback session PooledConnectionFactory..............");
				// Rollback returns the message to the queue for another delivery and leaves the
				// local chunks in place.
				session.rollback();
			}
				logger.debug(" message status.............. " + isFileUploaded);
			

		} catch (JMSException e) {
			logger.error(" exception inside session closed...... ");
			logger.trace("" +e);
		} catch (Exception e) {
			logger.trace("" +e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
		}

	}

	/**
	 * Turns any exception from the upload service into false, so processMessage rolls back instead
	 * of failing.
	 */
	private boolean uploadFile(FileInfo fileInfo, Cloud cloud) {
		boolean isFileUploaded = false;
		String cloudName = cloud.getCloudName();
		try {
			isFileUploaded = syncCloudUploadService.uploadAllSyncFilesToCloud(cloudName, fileInfo, GATEWAY_NAME,
					cloud);
		} catch (Exception e) {
				logger.error(fileInfo.getFileName() + "#####FILE NOT UPLOADED SUCCESSFULLY .. " + e);
				logger.trace("" +e);

		}
		return isFileUploaded;
	}

	/**
	 * Deletes the local chunk and encrypted copies of an uploaded chunk,
	 * for the device folder and for the portal folder.
	 */
	private void deleteUnReferencedChunk(String deviceUUID, String cloudName, String name) {
		String parabluBaseMountFolder = PCHelperConstant.getParabluFolderBasePath();
		// Canonical boundary for the device folders: a deviceUUID with .. that resolves outside
		// base/cloud/sync-upload/ skips deletion for those folders.
		File uploadFolder = new File(parabluBaseMountFolder + cloudName + UPLOAD);
		if (!StringUtils.isEmpty(deviceUUID)) {
			String chunkPath = parabluBaseMountFolder + cloudName +UPLOAD+ deviceUUID + CHUNK;
			String encryptedPath = parabluBaseMountFolder + cloudName +UPLOAD+ deviceUUID + ENCRYPTED;
			try {
				File chunkFolder = new File(chunkPath);
				File encryptedFolder = new File(encryptedPath);
				if (isInside(uploadFolder, chunkFolder)) {
					deleteInside(chunkFolder, name);
				}
				if (isInside(uploadFolder, encryptedFolder)) {
					deleteInside(encryptedFolder, name);
				}
			} catch (Exception e) {
				logger.error("Error trying to clean files ..... " + e.getMessage());
				logger.trace("" +e);
			}
		}
		// delete portal path chunks also
		String portalDeviceUUID = "Portal";
		String chunkPath = parabluBaseMountFolder + cloudName +UPLOAD+portalDeviceUUID + CHUNK;
		String encryptedPath = parabluBaseMountFolder + cloudName +UPLOAD+ portalDeviceUUID + ENCRYPTED;
		try {
			deleteInside(new File(chunkPath), name);
			deleteInside(new File(encryptedPath), name);
		} catch (Exception e) {
			logger.error("Error trying to clean files ..... " + e.getMessage());
			logger.trace("" +e);
		}
	}

	/**
	 * Compares canonical paths with a trailing separator, so /m/c/sync-upload/ does not match the
	 * sibling /m/c/sync-upload2; links and .. segments are resolved before the comparison.
	 */
	private static boolean isInside(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Deletes at most one file; a name such as ../x that resolves outside the folder is ignored,
	 * and the result of delete is not checked.
	 */
	private static void deleteInside(File folder, String name) throws IOException {
		File file = new File(folder, name);
		if (isInside(folder, file) && file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Schedules one refill task with a one-second delay and period on a single Timer thread; each
	 * run waits for one finished upload task and submits one replacement for it.
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor, CompletionService<String> pool,Connection connection) {
		if(syncTimer == null) {
			syncTimer = new Timer();
		}
		
		if(syncTimerTask==null) {
			syncTimerTask = new TimerTask() {
				@Override
				public void run() {
					Future<String> future = null;
					try {
						logger.error("Check the task is completed>>>>>>>>");
						// take blocks the timer thread until some task completes, so later runs
						// are delayed rather than overlapping.
						future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							callUploadFiles(cloud,executor,pool,connection);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" +e);
					}

				}
			};
			syncTimer.schedule(syncTimerTask, 1000L, 1000L);
		}
		
	}
	
	
}
