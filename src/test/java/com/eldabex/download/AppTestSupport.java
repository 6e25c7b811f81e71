package com.eldabex.download;

import com.eldabex.common.Storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the web app as web.xml joins it in an embedded Jetty, against the MariaDB that
 * scripts/mariadb.sh prepares, with a work root made for the tests. Every test owns customer
 * CSTM and the ids from 9000 to 9999 (devices from DEV), whose rows are removed before each test.
 */
public abstract class AppTestSupport {
	/**
	 * CSTM, DEV and CITY all sit inside the 9000 to 9999 range that removeTestRows clears.
	 */
	static final int CSTM = 9001;
	static final long DEV = 9001;
	static final int CITY = 9001;

	static String baseUrl;
	static File workRoot;

	@BeforeClass
	public static void startApp() throws Exception {
		// baseUrl is static and shared by every subclass, so the first test class starts the one
		// server and the rest reuse it; the server is never stopped and lives as long as the JVM.
		if (baseUrl != null)
			return;
		// Port 0 lets the system pick a free port; the actual port is read once the server has
		// started.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading gives the web app the test's own classes, Storage among them, so
		// the work root set below reaches the app.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		baseUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		workRoot = Files.createTempDirectory("eldabex_work").toFile();
		// Set after start, so the app sees it only where it reads Storage while serving a request.
		Storage.setWorkRootPath(workRoot.getPath());
	}

	@Before
	public void removeTestRows() throws Exception {
		// Rows are removed before each test rather than after it, so whatever a failed test left
		// stays in place until the next one starts.
		for (String table : new String[] {"tb_terminal", "tb_terminal_event", "tb_config", "tb_file", "tb_file_dustbin",
				"tb_combin_file", "tb_exception", "tb_playlog", "tb_keylog"})
			sql("DELETE FROM " + table + " WHERE CSTM_ID=?", CSTM);
		sql("DELETE FROM tb_weather WHERE CITY_ID=?", CITY);
		// These tables are cleared by the owned id range rather than by customer.
		for (String table : new String[] {"tb_loop_source", "tb_demand_source", "tb_plugin_source"})
			sql("DELETE FROM " + table + " WHERE TASK_ID BETWEEN 9000 AND 9999");
		for (String table : new String[] {"tb_source", "tb_system_source"})
			sql("DELETE FROM " + table + " WHERE SOURCE_ID BETWEEN 9000 AND 9999");
	}

	static Connection connect() throws Exception {
		// A direct connection outside the app's pool; the useUnicode and characterEncoding
		// settings keep the Chinese subtitle text intact on its way in.
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/eldabex?useUnicode=true&characterEncoding=utf-8",
				"eldabex", "eldabex");
	}

	static void sql(String statement, Object... params) throws Exception {
		try (Connection dbcon = connect(); PreparedStatement cmd = dbcon.prepareStatement(statement)) {
			for (int i = 0; i < params.length; i++)
				cmd.setObject(i + 1, params[i]);
			cmd.execute();
		}
	}

	/**
	 * The first column of the first row as text, or null when there is no row.
	 */
	static String value(String query, Object... params) throws Exception {
		try (Connection dbcon = connect(); PreparedStatement cmd = dbcon.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++)
				cmd.setObject(i + 1, params[i]);
			ResultSet rs = cmd.executeQuery();
			// The ResultSet closes with its statement at the end of the try block.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * A tb_terminal row of customer CSTM, then each column=value pair given.
	 */
	static void device(long deviceId, Object... columnValues) throws Exception {
		// Columns are pairs of name and value; an odd count throws ArrayIndexOutOfBoundsException
		// after the insert has already run.
		sql("INSERT INTO tb_terminal(CSTM_ID, DEV_ID) VALUES(?, ?)", CSTM, deviceId);
		for (int i = 0; i < columnValues.length; i += 2)
			sql("UPDATE tb_terminal SET " + columnValues[i] + "=? WHERE DEV_ID=?", columnValues[i + 1], deviceId);
	}

	/**
	 * Writes a file below the work root and gives its path.
	 */
	static File file(String relativePath, String content) throws Exception {
		File file = new File(workRoot, relativePath);
		// Creates the folders the app will look in.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	interface Round {
		/**
		 * One request of the device numbered 0 or 1; false when its answer is wrong.
		 */
		boolean answeredRight(int device) throws Exception;
	}

	/**
	 * Runs the rounds of two devices at once, as two request threads of the server would, and
	 * counts the wrong answers, a thrown exception among them.
	 */
	static int wrongAnswersOfTwoDevicesAtOnce(int rounds, Round round) throws Exception {
		AtomicInteger wrong = new AtomicInteger();
		Thread[] devices = new Thread[2];
		for (int i = 0; i < devices.length; i++) {
			// An effectively final copy of i for the lambda.
			int device = i;
			devices[i] = new Thread(() -> {
				for (int n = 0; n < rounds; n++) {
					try {
						if (!round.answeredRight(device))
							wrong.incrementAndGet();
					} catch (Exception e) {
						wrong.incrementAndGet();
					}
				}
			});
			devices[i].start();
		}
		// Both threads must finish before the count is read; AtomicInteger keeps the two threads
		// from losing each other's increments.
		for (Thread device : devices)
			device.join();
		return wrong.get();
	}

	static final class Response {
		int status;
		HttpURLConnection connection;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	/**
	 * headerPairs alternate name and value.
	 */
	static Response get(String pathAndQuery, String... headerPairs) throws Exception {
		return request(pathAndQuery, null, null, headerPairs);
	}

	static Response post(String pathAndQuery, String contentType, byte[] body) throws Exception {
		return request(pathAndQuery, contentType, body);
	}

	private static Response request(String pathAndQuery, String contentType, byte[] body, String... headerPairs) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + pathAndQuery).openConnection();
		for (int i = 0; i < headerPairs.length; i += 2)
			connection.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		Response response = new Response();
		response.connection = connection;
		// getResponseCode sends the request and waits for the answer.
		response.status = connection.getResponseCode();
		// getInputStream throws for a status of 400 or more, so the error stream is read instead;
		// it can be null when the answer has no body.
		InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		response.body = bytes.toByteArray();
		return response;
	}
}
