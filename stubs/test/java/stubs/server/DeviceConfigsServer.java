/*
 * Stand-in for the vendor's parameter server "DeviceConfigsServer" that ADIPlugin and BluetoothParamHelper call
 * over HTTP. A small JDK HttpServer on 127.0.0.1 (a free port): queryParam answers the <mobile> entries of the
 * parameter file it is given for the asked model, queryBtParam the conn type stored for the MAC, queryBtAddress
 * the btdevice.xml document it is given; the upload endpoints keep what they receive for the test to read back.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceConfigsServer {

	private static final Pattern MOBILE = Pattern.compile("<mobile\\s[^>]*model=\"([^\"]*)\"[^>]*>.*?</mobile>", Pattern.DOTALL);

	private final HttpServer server;
	private final String mobileParams;
	private final String btAddressXml;
	private final Map<String, String> btParams = new ConcurrentHashMap<String, String>();
	private final Map<String, List<Map<String, String>>> uploads = new ConcurrentHashMap<String, List<Map<String, String>>>();

	/** mobileParams: an XML text holding <mobile model="…"> entries; btAddressXml: a btdevice.xml document. */
	public DeviceConfigsServer(String mobileParams, String btAddressXml) throws IOException {
		this.mobileParams = mobileParams;
		this.btAddressXml = btAddressXml;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/DeviceConfigsServer/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void putBtParam(String mac, String hexConnType) {
		btParams.put(mac, hexConnType);
	}

	/** What the upload endpoint (e.g. "uploadUnsupportPhone") received, one query map per call. */
	public List<Map<String, String>> uploads(String endpoint) {
		List<Map<String, String>> list = uploads.get(endpoint);
		return list == null ? new ArrayList<Map<String, String>>() : list;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		String body = null;
		if ("queryParam".equals(endpoint)) {
			StringBuilder sb = new StringBuilder();
			Matcher m = MOBILE.matcher(mobileParams == null ? "" : mobileParams);
			while (m.find()) {
				if (m.group(1).equals(query.get("model"))) {
					sb.append(m.group());
				}
			}
			body = sb.toString();
		} else if ("queryBtParam".equals(endpoint)) {
			body = btParams.get(query.get("mac"));
		} else if ("queryBtAddress".equals(endpoint)) {
			body = btAddressXml;
		} else if (endpoint.startsWith("upload")) {
			if (!uploads.containsKey(endpoint)) {
				uploads.put(endpoint, new CopyOnWriteArrayList<Map<String, String>>());
			}
			uploads.get(endpoint).add(query);
			body = "ok";
		}
		byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(body == null ? 404 : 200, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "utf-8"));
			}
		}
		return map;
	}
}
