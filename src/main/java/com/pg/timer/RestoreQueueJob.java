/*
 * Quartz job that drains the lower-cased JMS queue privacy_gateway_backup_<cloudName>_bkp and
 * hands each FileInfo message to uploadService.restoreQueue. The transacted session is committed
 * when restoreQueue returns true and rolled back otherwise. executeInternal opens the shared
 * connection, starts a java.util.Timer task, and submits as many consumer tasks as the thread
 * limit to a fixed pool through a CompletionService. The timer task waits for each finished
 * consumer and submits a replacement, which keeps consumers running after executeInternal returns.
 * Every consumer thread reads the connection field, and any of them may replace it when creating a
 * session fails.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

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
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.commons.collections.CollectionUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class RestoreQueueJob extends QuartzJobBean implements Job {

	private static Logger logger = LoggerFactory.getLogger(RestoreQueueJob.class);

	private TimerTask restoreQueueTimerTask = null;
	private Timer restoreQueueTimer = null;
	Connection connection = null;

	private UploadService uploadService;

	private UtilService utilService;

	private PooledConnectionFactory connectionFactory;

	public void setConnectionFactory(PooledConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		logger.debug("@@@@RestoreQueueJob started ..... ");
		ExecutorService executor = null;
		try {
			Cloud cloud = utilService.getCloud(1);
			// The same limit sets both the pool size and the number of consumer tasks submitted at
			// start.
			final int threadSizeVal = PCHelperConstant.getFailedJobThreadLimit();
			logger.debug(" threads val........" + threadSizeVal);
			executor = Executors.newFixedThreadPool(threadSizeVal);

			// Loops only until a connection starts, retrying every 2 minutes; an interrupt during
			// the sleep leaves through the outer catch.
			while (true) {
				try {
					connection = this.connectionFactory.createConnection();
					connection.start();
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error(" ....BackupUploadJob unable to connect to activemq try after 2 minutes....");
					Thread.sleep(120000);
					continue;
				}
				CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
				// The timer starts before the consumers are submitted, and its first take simply
				// blocks until one of them finishes.
				checkThreadStatusAndStartUpload(cloud, executor, pool, connection);
				// With a limit of 4, four consumers run at once, each taking up to 21 messages
				// before it ends and is replaced.
				for (int i = 0; i < threadSizeVal; i++) {
					logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
					callUploadFiles(cloud, executor, pool);
				}

				logger.debug(" end of RestoreQueueJob ..........");
				break;

			}
		} catch (Exception e) {
			logger.error(" exception in RestoreQueueJob job......." + e.getMessage());
			logger.trace("" + e);
		}
	}
	private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		logger.debug("Files to move to bakupQueue ............... :");
		Runnable uploadJob = () -> {
			uploadFiles(cloud, executor, pool);
		};
		pool.submit(uploadJob, "");
	}

	/**
	 * Returns the last FileInfo received, or null, but it runs as a Runnable whose result is the
	 * fixed "", so the value is not used.
	 */
	private FileInfo uploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		Session session = null;
		MessageConsumer consumer = null;
		FileInfo fileInfo = null;
		String fileName = "";
		try {
			// If the session cannot be made, the connection is replaced for all threads; if that
			// also fails, the task sleeps 3 minutes and ends with no consumer, and the timer then
			// submits a replacement.
			try {
				session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error(".....connection pool not open......" + e.getMessage());
				try {
					connection = this.connectionFactory.createConnection();
					connection.start();
					session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
				} catch (Exception ex) {
					logger.trace("" + ex);
					Thread.sleep(180000);
					logger.error(" unable to reconnect to activemq try after 3 minutes....." + ex.getMessage());
				}
			}
			String queueName = "privacy_gateway_backup_" + cloud.getCloudName() + "_bkp";
			queueName = queueName.toLowerCase();
			ActiveMQQueue queue = new ActiveMQQueue(queueName + "?consumer.retroactive=true");
			if (session != null) {
				consumer = session.createConsumer(queue);
			}
			List<Message> messageList = new ArrayList<Message>();
			if (consumer != null) {
				// settle each message before the next is received, until the queue stays empty for 30 seconds
				for (int i = 0; i <= 20; i++) {
					Message message = consumer.receive(30000);
					if (message != null) {
						fileInfo = (FileInfo) ((ObjectMessage) message).getObject();
						messageList.add(message);
						processMessage(message, cloud, session);
					} else {
						break;
					}
				}
				logger.debug("message list......................................." + messageList.size());
				// The list serves only for logging; when it is empty the 30-second sleep keeps the
				// replacement task from polling at once.
				if (!CollectionUtils.isEmpty(messageList)) {
					for (Message messageObj : messageList) {
						fileInfo = (FileInfo) ((ObjectMessage) messageObj).getObject();
						fileName = fileInfo.getFileName();
						logger.error(
								fileInfo.getId() + " %%%%%%%%%%%%%%%%%%%%%%%%%%file name .........." + fileInfo.getFileName());
					}
				} else {
					logger.error("no files to move so wait and then retry>>>>");
					try {
						Thread.sleep(30000);
					} catch (InterruptedException ex) {
					}
				}
				logger.debug("message queue uploaded completed..... ");
			}
		} catch (Exception e) {
			logger.error("exception inside RestoreQueueJob .... " + e);
			logger.trace("" + e);
		} finally {
			try {
				if (consumer != null) {
					consumer.close();
				}
				if (session != null) {
					session.close();
				}
				logger.debug(" session and consumer closed................." + fileName);
			} catch (JMSException e) {
				logger.error("exception inside finally closeAllConnections .... " + e);
				logger.trace("" + e);
			}
		}
		return fileInfo;
	}

	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool, Connection connection) {
		if (restoreQueueTimer == null) {
			restoreQueueTimer = new Timer();
		}

		if (restoreQueueTimerTask == null) {
			// Runs on the timer's single thread. take returns only completed futures and blocks
			// until one exists, so each finished consumer produces exactly one new submission.
			restoreQueueTimerTask = new TimerTask() {

				@Override
				public void run() {
					try {
						logger.error("Check the task is completed>>>>>>>>");
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							callUploadFiles(cloud, executor, pool);

						}

					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}
			};
			// Scheduled with a 1-second delay between runs, so waiting for the next completion
			// resumes almost at once.
			restoreQueueTimer.schedule(restoreQueueTimerTask, 1000, 1000);

		}
	}

	/**
	 * A thrown exception counts as not uploaded, so the caller rolls the message back.
	 */
	private boolean uploadFile(FileInfo fileInfo, Cloud cloud) {
		boolean isFileUploaded = false;
		try {
			isFileUploaded = this.uploadService.restoreQueue(fileInfo, cloud);
		} catch (Exception e) {
			logger.debug("" + e);
			logger.error(fileInfo.getFileName() + "#####FILE NOT MOVED .. " + e.getMessage());
		}
		return isFileUploaded;
	}

	/**
	 * Exceptions are caught here, so the receive loop in uploadFiles carries on with the next
	 * message even after a commit or rollback fails.
	 */
	public void processMessage(Message message, Cloud cloud, Session session) {
		try {
			FileInfo fileInfo = (FileInfo) ((ObjectMessage) message).getObject();
			logger.debug("Processing " + fileInfo.getFileName());
			boolean isFileUploaded = uploadFile(fileInfo, cloud);
			if (isFileUploaded) {
				acknowledgeAndCommitSession(message, cloud, session, fileInfo);

			} else {
				logger.error(fileInfo.getFileName() + "................move file to bkp queue .............");
				// Because the session is transacted, rollback returns the message to the queue for
				// redelivery instead of losing it.
				session.rollback();
			}

			logger.debug(" message status moved to queue .............. " + isFileUploaded);

		} catch (JMSException e) {
			logger.error(" exception inside session closed...... ");
			logger.trace("" + e);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception inside RestoreQueueJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}

	private void acknowledgeAndCommitSession(Message message, Cloud cloud, Session session, FileInfo fileInfo)
			throws JMSException {
		// In a transacted session the commit is what removes the message from the queue.
		message.acknowledge();
		session.commit();

	}

}
