package stub;

import cn.com.cydanex.tms4.model.RiskModelEngine;
import cn.com.cydanex.tms4.model.RiskModelService;
import cn.com.cydanex.tms4.model.StaticParameter;
import cn.com.cydanex.tms4.model.cache.RiskModelCache;
import cn.com.cydanex.tms4.model.common.MapUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Stand-in for the online scoring server (ENG), which is not part of this project. It does the
 * ENG's part with the project's own classes: it loads the online models (RiskModelService.initCacheTms),
 * reloads them when AbstractCacheRefresh asks ("REFRESH RISKMODEL" on the port, answered "OK"), and
 * scores the transactions read from standard input with RiskModelEngine.getRiskModeScore.
 *
 * Usage: EngServer PORT; then one transaction a line: MODEL_ID COLUMN=VALUE COLUMN=VALUE ...
 */
public class EngServer {

	public static void main(String[] args) throws Exception {
		ApplicationContext context = new ClassPathXmlApplicationContext("ie-context.xml");
		RiskModelService riskModelService = (RiskModelService) context.getBean("riskModelService");
		RiskModelEngine riskModelEngine = (RiskModelEngine) context.getBean("riskModelEngine");
		RiskModelCache riskModelCache = (RiskModelCache) context.getBean("riskModelCache");
		riskModelService.initCacheTms();

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
					String reply = "UNKNOWN " + request;
					if ("REFRESH RISKMODEL".equals(request)) {
						riskModelService.initCacheTms();
						reply = "OK";
					}
					new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(reply);
					System.out.println(request + ": " + reply);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		System.out.println("ENG stand-in listening on 127.0.0.1:" + args[0]);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] parts = line.trim().split("\\s+");
			if (parts[0].length() == 0) {
				continue;
			}
			Map<String, Object> txn = new HashMap<String, Object>();
			for (int i = 1; i < parts.length; i++) {
				String[] kv = parts[i].split("=", 2);
				txn.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			double score = riskModelEngine.getRiskModeScore(txn,
					MapUtil.getList(riskModelCache.get(parts[0]), StaticParameter.RISKMODEL_FEATURE_LIST), parts[0]);
			System.out.println(parts[0] + " score " + score);
		}
	}
}
