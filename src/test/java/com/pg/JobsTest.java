/*
 * Checks the scheduled jobs end to end. start recreates the schema with two clouds and four
 * deleted-user rows, writes fixture files, starts a non-persistent broker and builds the Spring
 * context, pointing it at all of these through system properties, which PCHelperConstant prefers
 * over pg.properties. All tests share that one context and its fixtures. The jobs run on their own
 * schedule, so the tests poll with waitFor instead of starting them. Messages are sent and
 * received through the context's ConnectionFactory, and queue state is read from the broker's
 * destinations.
 */
package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pg.domain.FileInfo;
import com.pg.element.DeletedUser;
import com.pg.element.DeletedUsersElement;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.DestinationStatistics;
import org.apache.activemq.broker.region.Queue;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Runs the three jobs as Main starts them, from applicationContext.xml, against PostgreSQL on localhost,
 * an embedded broker and temporary folders.
 */
public class JobsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static String base;
	private static String external;
	private static BrokerService broker;
	private static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void start() throws Exception {
		// The postgres database is used only to check pg_database for backend_test and to create
		// it when it is absent, so later runs reuse it.
		DriverManagerDataSource admin = new DriverManagerDataSource("jdbc:postgresql://localhost:5432/postgres?user=postgres");
		if (new JdbcTemplate(admin).queryForObject("SELECT count(*) FROM pg_database WHERE datname = ?", Integer.class,
				"backend_test") == 0) {
			new JdbcTemplate(admin).execute("CREATE DATABASE backend_test");
		}
		String dbUrl = "jdbc:postgresql://localhost:5432/backend_test?user=postgres";
		DriverManagerDataSource dataSource = new DriverManagerDataSource(dbUrl);
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// Dropping and recreating both tables means rows left by an earlier run cannot change the
		// counts asserted here.
		jdbc.execute("DROP TABLE IF EXISTS deleted_user, cloud");
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
		// one sync worker, so that messages sent together make one batch
		jdbc.update("INSERT INTO cloud (cloud_id, cloud_name, thread_size) VALUES (?, ?, ?), (?, ?, ?)", 1, "Cloud1", 1, 2,
				"Cloud2", 0);
		// Cloud 1 gets alice with devices d1 and d2, and bob with a null device; carol is deleted
		// only in cloud 2.
		jdbc.update("INSERT INTO deleted_user (cloud_id, user_name, device_uuid) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?), (?, ?, ?)",
				1, "alice", "d1", 1, "alice", "d2", 1, "bob", null, 2, "carol", "d3");

		base = folder.newFolder("base").getPath() + "/";
		external = folder.newFolder("external").getPath() + "/";
		// Upload data for each device and storage for each user; d3 and carol's folder in Cloud1
		// must survive the delete job.
		for (String path : new String[] { base + "Cloud1/upload/d1/f", base + "Cloud1/upload/d2/f",
				base + "Cloud1/upload/d3/f", external + "Cloud1/alice/c", external + "Cloud1/bob/c",
				external + "Cloud1/carol/c" }) {
			FileUtils.writeStringToFile(new File(path), "data", "UTF-8");
		}

		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 asks for any free port, and the connect string read from the connector becomes
		// brokerURL.
		String brokerUrl = broker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
		broker.start();

		// These properties are set before the context is created, so the services work in the
		// temporary folders and the test database from the jobs' first run.
		System.setProperty("folderBasePath", base);
		System.setProperty("externalStoragePath", external);
		System.setProperty("localDBUrl", dbUrl);
		System.setProperty("brokerURL", brokerUrl);
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Closing the context first stops the jobs before their broker goes away.
		context.close();
		broker.stop();
	}

	@Test
	public void deleteJobRemovesOnlyTheDeletedUsersFolders() {
		// Polls for up to 30 seconds. bob has no device row, so only his storage folder is
		// checked.
		assertTrue(waitFor(30, () -> !new File(base + "Cloud1/upload/d1").exists()
				&& !new File(base + "Cloud1/upload/d2").exists() && !new File(external + "Cloud1/alice").exists()
				&& !new File(external + "Cloud1/bob").exists()));
		// carol is marked deleted in cloud 2 only
		assertTrue(new File(base + "Cloud1/upload/d3/f").exists());
		assertTrue(new File(external + "Cloud1/carol/c").exists());
	}

	@Test
	public void getAllDeletedUsersGathersEachUsersDevicesInOneCloud() {
		// Calls the bean directly, so this checks the grouping without waiting on the delete job.
		List<DeletedUsersElement> elements = context.getBean(UtilService.class).getAllDeletedUsers(1);
		assertEquals(1, elements.size());
		assertEquals(1, elements.get(0).getCloudId());
		assertEquals("Cloud1", elements.get(0).getCloudName());
		List<DeletedUser> users = elements.get(0).getDeletedUsers();
		assertEquals(2, users.size());
		assertEquals("alice", users.get(0).getUserName());
		assertEquals(Arrays.asList("d1", "d2"), users.get(0).getDeviceUUIDs());
		assertEquals("bob", users.get(1).getUserName());
		// bob's only row has a null device_uuid, so his list has no entries at all, not a null
		// entry.
		assertTrue(users.get(1).getDeviceUUIDs().isEmpty());
	}

	@Test
	public void restoreQueueJobMovesBkpMessagesToTheBackupQueue() throws Exception {
		// The queue names are lowercase, like the names UploadService builds with toLowerCase.
		send("privacy_gateway_backup_cloud1_bkp", fileInfo("r1", "dev1", "c1"), fileInfo("r2", "dev1", "c2"));
		ConnectionFactory connectionFactory = context.getBean(ConnectionFactory.class);
		List<String> moved = new ArrayList<>();
		try (Connection connection = connectionFactory.createConnection();
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			connection.start();
			MessageConsumer consumer = session.createConsumer(session.createQueue("privacy_gateway_backup_cloud1"));
			// Waits up to two minutes for each of exactly two messages; receive returns null on
			// timeout, which fails the test.
			for (int i = 0; i < 2; i++) {
				ObjectMessage message = (ObjectMessage) consumer.receive(120000);
				FileInfo fileInfo = (FileInfo) message.getObject();
				moved.add(fileInfo.getId() + " " + fileInfo.getChunkFiles());
			}
		}
		// Compared as sets, so the order of the moved messages does not matter.
		assertEquals(new HashSet<>(Arrays.asList("r1 [c1]", "r2 [c2]")), new HashSet<>(moved));
		// The source queue must also drain, which shows the messages were moved and not copied.
		assertTrue(waitFor(30, () -> statistics("privacy_gateway_backup_cloud1_bkp").getMessages().getCount() == 0));
	}

	@Test
	public void syncUploadJobUploadsCommitsAndCleansOrRollsBack() throws Exception {
		String sync = base + "Cloud1/sync-upload/";
		// Each file's content is its own path, so reading a copy shows which encrypted chunk was
		// uploaded; c4 is never written.
		for (String path : new String[] { "dev1/encrypted/c1", "dev1/encrypted/c2", "dev1/chunk/c1", "dev1/chunk/c2",
				"Portal/encrypted/c1", "Portal/chunk/c1", "dev1/encrypted/c3", "dev1/chunk/c3", "dev1/encrypted/c5" }) {
			FileUtils.writeStringToFile(new File(sync + path), path, "UTF-8");
		}
		String userFolder = external + "Cloud1/erin/";

		send("privacy_gateway_cloud1_sync", fileInfo("s1", "dev1", "c1", "c2"));
		// s1 counts as done once the queue is empty and the chunk files of dev1 and Portal are
		// gone.
		assertTrue(waitFor(150, () -> statistics("privacy_gateway_cloud1_sync").getMessages().getCount() == 0
				&& !new File(sync + "dev1/chunk/c2").exists() && !new File(sync + "Portal/chunk/c1").exists()));
		assertEquals("dev1/encrypted/c1", read(userFolder + "c1"));
		assertEquals("dev1/encrypted/c2", read(userFolder + "c2"));
		// The encrypted chunks, the chunk-folder copy of c1 and Portal's encrypted c1 are expected
		// to be removed as well.
		for (String path : new String[] { "dev1/encrypted/c1", "dev1/encrypted/c2", "dev1/chunk/c1", "Portal/encrypted/c1" }) {
			assertFalse(path, new File(sync + path).exists());
		}

		// In one batch, s3 is uploaded and committed alone; c4 is missing, so s2 is rolled back, delivered again and,
		// after the client's six redeliveries, moved to the dead letter queue
		String id = send("privacy_gateway_cloud1_sync", fileInfo("s3", "dev1", "c5"), fileInfo("s2", "dev1", "c3", "c4"));
		Queue dlq = (Queue) broker.getDestination(new ActiveMQQueue("ActiveMQ.DLQ"));
		assertTrue(waitFor(150, () -> dlq.getMessage(id) != null));
		assertEquals("dev1/encrypted/c5", read(userFolder + "c5"));
		// s2's chunks stay in place and none is copied, matching the check for missing chunks
		// before any copy in SyncCloudUploadService.
		assertTrue(new File(sync + "dev1/encrypted/c3").exists());
		assertTrue(new File(sync + "dev1/chunk/c3").exists());
		assertFalse(new File(userFolder + "c3").exists());
	}

	/**
	 * Every test file belongs to erin, so all uploads land in external/Cloud1/erin.
	 */
	private static FileInfo fileInfo(String id, String deviceUUID, String... chunks) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(id);
		fileInfo.setFileName(id + ".txt");
		fileInfo.setDeviceUUID(deviceUUID);
		fileInfo.setUserName("erin");
		fileInfo.setChunkFiles(new ArrayList<>(Arrays.asList(chunks)));
		return fileInfo;
	}

	/**
	 * Returns the JMSMessageID of the last message sent.
	 */
	private static String send(String queue, FileInfo... fileInfos) throws Exception {
		// The session is not transacted, so each message is delivered as soon as it is sent. Its
		// id is read after send, when the provider has assigned it.
		String id = null;
		try (Connection connection = context.getBean(ConnectionFactory.class).createConnection();
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			for (FileInfo fileInfo : fileInfos) {
				ObjectMessage message = session.createObjectMessage(fileInfo);
				session.createProducer(session.createQueue(queue)).send(message);
				id = message.getJMSMessageID();
			}
		}
		return id;
	}

	/**
	 * Wraps the checked exception so the helper can be used inside BooleanSupplier lambdas.
	 */
	private static DestinationStatistics statistics(String queue) {
		try {
			return broker.getDestination(new ActiveMQQueue(queue)).getDestinationStatistics();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), "UTF-8");
	}

	/**
	 * Checks the condition first, then every 500 ms. It returns false once the deadline has
	 * passed, or on interrupt after restoring the interrupt flag; with 30 the deadline is now plus
	 * 30000 ms.
	 */
	private static boolean waitFor(int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
