/*
 * Asks each server in a list supplied by the subclass to reload a named cache, using a one-line
 * TCP request and reply. It retries each server up to againNum() times and gathers the failures
 * into one message. The public refresh reads IPADDR and PORT through MapUtil and StringUtil, then
 * calls the private per-server refresh. That method returns an empty string on an OK reply and an
 * error text otherwise, so a non-empty result means at least one server failed.
 */
package cn.com.cydanex.tms4.model.cache;

import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <pre>
 * 缓存刷新:通知服务器列表中的每台服务器重新加载指定缓存。
 * 协议:TCP连接服务器的IPADDR:PORT,发送一行"REFRESH 缓存名",服务器加载完成后回复一行"OK"
 * </pre>
 */
public abstract class AbstractCacheRefresh implements CacheRefresh {
	static Logger log = Logger.getLogger(AbstractCacheRefresh.class);

	/**
	 * 连接和等待回复的超时(毫秒)
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * 需要刷新缓存的服务器列表,每行含IPADDR和PORT
	 */
	protected abstract List<Map<String, Object>> getIpList();

	/**
	 * 每台服务器的访问次数
	 */
	protected abstract int againNum();

	/**
	 * @return 全部服务器刷新成功时返回"",否则返回刷新失败的服务器信息
	 */
	public String refresh(String m_dataName) {
		StringBuilder failed = new StringBuilder();
		for (Map<String, Object> server : getIpList()) {
			String ip = MapUtil.getString(server, "IPADDR");
			// A missing PORT becomes 0 through parseToInt.
			int port = StringUtil.parseToInt(MapUtil.getString(server, "PORT"));
			String error = "";
			// againNum() is called again on each pass; if it returns 0 or less, no attempt is
			// made, error stays empty and the server is not reported.
			for (int i = 0; i < againNum(); i++) {
				error = refresh(ip, port, m_dataName);
				if (error.length() == 0) {
					break;
				}
			}
			// Only the last attempt's error is kept, e.g. a server that answers NO on every try
			// adds one entry ending in 回复NO.
			if (error.length() > 0) {
				failed.append("服务器[").append(ip).append(":").append(port).append("]缓存").append(m_dataName).append("刷新失败,由于").append(error).append(";");
			}
		}
		return failed.toString();
	}

	private String refresh(String ip, int port, String dataName) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
			// The read timeout makes a server that accepts but never answers end this attempt with
			// an exception after TIMEOUT, instead of blocking.
			socket.setSoTimeout(TIMEOUT);
			// With autoflush true, println sends the request at once; otherwise readLine would
			// wait for the reply to a request still held in the buffer.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			out.println("REFRESH " + dataName);
			String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			// A connection closed without a line gives a null reply, which is reported as 回复null.
			return "OK".equals(reply) ? "" : "回复" + reply;
		} catch (Exception e) {
			log.error("服务器[" + ip + ":" + port + "]缓存" + dataName + "刷新出错," + e);
			// valueOf turns a null exception message into the text "null", so the caller's
			// length() check still works.
			return String.valueOf(e.getMessage());
		}
	}
}
