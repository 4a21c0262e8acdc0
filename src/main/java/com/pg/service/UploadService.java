package com.pg.service;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Puts FileInfo messages on the cloud's backup queue.
 */
public class UploadService {

	private final ConnectionFactory connectionFactory;

	public UploadService(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Sends the FileInfo back to privacy_gateway_backup_&lt;cloud&gt;, the queue whose failed entries the _bkp queue holds.
	 */
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) throws JMSException {
		String queueName = ("privacy_gateway_backup_" + cloud.getCloudName()).toLowerCase();
		try (Connection connection = connectionFactory.createConnection();
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			session.createProducer(session.createQueue(queueName)).send(session.createObjectMessage(fileInfo));
		}
		return true;
	}
}
