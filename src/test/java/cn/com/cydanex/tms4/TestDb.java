package cn.com.cydanex.tms4;

import cn.com.cydanex.tms4.model.RiskModeMain;
import cn.com.cydanex.tms4.model.service.ModelService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The program's own context on the test databases (see the surefire settings), which reset()
 * reloads from the schema and the sample data.
 */
public class TestDb {

	private static ClassPathXmlApplicationContext context;

	public static synchronized ClassPathXmlApplicationContext context() {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("ie-context.xml");
		}
		return context;
	}

	public static <T> T bean(String name, Class<T> type) {
		return context().getBean(name, type);
	}

	public static void reset() {
		for (String dataSource : new String[] { "tmpDataSource", "tmsDataSource" }) {
			new ResourceDatabasePopulator(new ClassPathResource("db/schema.sql"), new ClassPathResource("db/data.sql"))
					.execute(bean(dataSource, DataSource.class));
		}
	}

	public static JdbcTemplate tmp() {
		return bean("tmpJdbcTemplate", JdbcTemplate.class);
	}

	public static JdbcTemplate tms() {
		return bean("tmsJdbcTemplate", JdbcTemplate.class);
	}

	/**
	 * Trains the model as the timer does: records the running training, then runs RiskModeMain.
	 */
	@SuppressWarnings("unchecked")
	public static void train(String model) throws Exception {
		ModelService modelService = bean("modelServiceImp", ModelService.class);
		modelService.saveMTain((Map<String, Object>) modelService.buildTxnModel(model).get(model));
		RiskModeMain.main(new String[] { model });
	}

	/**
	 * A server on 127.0.0.1 that counts the requests and answers each with reply; the server row
	 * of the sample data is pointed at it.
	 */
	public static ServerSocket server(String reply, AtomicInteger requests) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					requests.incrementAndGet();
					new PrintWriter(socket.getOutputStream(), true).println(reply);
				} catch (IOException e) {
					// closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		tms().update("UPDATE TMS_MGR_SERVER SET PORT = ?", server.getLocalPort());
		return server;
	}
}
