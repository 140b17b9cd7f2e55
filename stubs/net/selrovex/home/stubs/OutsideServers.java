/*
 * Stand-in for the outside servers the launcher talks to (see README): one HTTP server on
 * 127.0.0.1:80 for the news feed, the forecast, the place lookup, the IP location and both firmware
 * hosts, and an SNTP server on UDP 127.0.0.1:123. stubs/hosts sends the code's host names here.
 * Answers are computed from the request and the stand-in's own data: the news items in a folder,
 * the places table stubs/places.tsv and the files in a firmware folder.
 */
package net.selrovex.home.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutsideServers {

	public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

	/** Folder of news items, one .properties file each (title, description, link, pubDate). */
	public volatile File newsDir = new File(STUBS, "news");
	/** Folder served under /Firmware/ by both firmware hosts. */
	public volatile File firmwareDir = new File("target/firmware");
	/** The WOEID of the places-table row this machine is placed at. */
	public volatile String hereWoeid = "2459115";
	/** How many SNTP requests were answered. */
	public volatile int sntpRequests;

	private static final String[] CONDITIONS = {"32:Sunny", "30:Partly Cloudy", "26:Cloudy", "11:Showers", "16:Snow"};

	private HttpServer http;
	private DatagramSocket ntp;

	public OutsideServers start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/news/world/rss.xml", ex -> reply(ex, news()));
		http.createContext("/forecastrss", ex -> reply(ex, forecast(query(ex))));
		http.createContext("/v1/public/yql", ex -> reply(ex, places(query(ex))));
		http.createContext("/v3/ip-city/", ex -> reply(ex, ipCity()));
		http.createContext("/Firmware/", ex -> reply(ex, firmware(ex.getRequestURI().getPath())));
		http.start();
		ntp = new DatagramSocket(123, loopback);
		Thread sntp = new Thread(this::serveSntp, "sntp-stand-in");
		sntp.setDaemon(true);
		sntp.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		ntp.close();
	}

	/** An answer: status, content type and body. */
	static class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Answer(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, Answer answer) throws IOException {
		ex.getResponseHeaders().set("Content-Type", answer.type);
		ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer.body);
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** RSS 2.0 of the items in the news folder, in file-name order; 503 when the folder is gone. */
	Answer news() throws IOException {
		File[] files = newsDir.listFiles((dir, name) -> name.endsWith(".properties"));
		if (files == null) {
			return new Answer(503, "text/plain", "news feed unavailable");
		}
		Arrays.sort(files);
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
				.append("<title>World news</title><description>News from around the world</description>");
		for (File file : files) {
			Properties item = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				item.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
			rss.append("<item><title>").append(xml(item.getProperty("title", ""))).append("</title>")
					.append("<description>").append(xml(item.getProperty("description", ""))).append("</description>")
					.append("<link>").append(xml(item.getProperty("link", ""))).append("</link>");
			if (item.getProperty("pubDate") != null) {
				rss.append("<pubDate>").append(item.getProperty("pubDate")).append("</pubDate>");
			}
			rss.append("</item>");
		}
		return new Answer(200, "application/rss+xml", rss.append("</channel></rss>").toString());
	}

	/**
	 * Rows of a table in stubs/, tab-separated, skipping comments and blank lines; places.tsv holds
	 * WOEID, city, region, Celsius low, Celsius high.
	 */
	public static List<String[]> rows(String table) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(STUBS, table).toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	static String[] place(String woeid) throws IOException {
		for (String[] row : rows("places.tsv")) {
			if (row[0].equals(woeid)) {
				return row;
			}
		}
		return null;
	}

	/** Three days from today for the WOEID, in the unit asked; 404 for a WOEID not in the table. */
	Answer forecast(Map<String, String> params) throws IOException {
		String[] row = place(params.get("w"));
		if (row == null) {
			return new Answer(404, "text/plain", "unknown woeid");
		}
		boolean fahrenheit = "f".equals(params.get("u"));
		int low = Integer.parseInt(row[3]);
		int high = Integer.parseInt(row[4]);
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat dayName = new SimpleDateFormat("EEE", Locale.US);
		SimpleDateFormat date = new SimpleDateFormat("d MMM yyyy", Locale.US);
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel>")
				.append("<title>Weather - ").append(xml(row[1])).append(", ").append(xml(row[2])).append("</title>")
				.append("<description>Weather for ").append(xml(row[1])).append(", ").append(xml(row[2])).append("</description>")
				.append("<yweather:location city=\"").append(xml(row[1])).append("\" region=\"").append(xml(row[2])).append("\"/>")
				.append("<item><title>Conditions for ").append(xml(row[1])).append("</title>");
		for (int i = 0; i < 3; i++) {
			String[] condition = CONDITIONS[(Math.abs(row[0].hashCode()) + i) % CONDITIONS.length].split(":");
			rss.append("<yweather:forecast day=\"").append(dayName.format(day.getTime()))
					.append("\" date=\"").append(date.format(day.getTime()))
					.append("\" low=\"").append(unit(low + i, fahrenheit))
					.append("\" high=\"").append(unit(high + i, fahrenheit))
					.append("\" text=\"").append(condition[1]).append("\" code=\"").append(condition[0]).append("\"/>");
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return new Answer(200, "application/rss+xml", rss.append("</item></channel></rss>").toString());
	}

	private static int unit(int celsius, boolean fahrenheit) {
		return fahrenheit ? Math.round(celsius * 9 / 5f + 32) : celsius;
	}

	/** YQL place lookup: rows whose city, or "city, region", is the text. */
	Answer places(Map<String, String> params) throws IOException {
		Matcher m = Pattern.compile("text=@(\\w+)").matcher(params.getOrDefault("q", ""));
		String text = m.find() ? params.getOrDefault(m.group(1), "").trim() : "";
		List<String> found = new ArrayList<>();
		for (String[] row : rows("places.tsv")) {
			if (text.equalsIgnoreCase(row[1]) || text.equalsIgnoreCase(row[1] + ", " + row[2])) {
				found.add("{\"woeid\":\"" + row[0] + "\"}");
			}
		}
		String results = found.isEmpty() ? "{}"
				: found.size() == 1 ? "{\"place\":" + found.get(0) + "}"
				: "{\"place\":[" + String.join(",", found) + "]}";
		return new Answer(200, "application/json", "{\"query\":{\"count\":" + found.size() + ",\"results\":" + results + "}}");
	}

	/** City and region of the row this machine is placed at. */
	Answer ipCity() throws IOException {
		String[] row = place(hereWoeid);
		if (row == null) {
			return new Answer(200, "application/json", "{\"statusCode\":\"ERROR\",\"cityName\":\"-\",\"regionName\":\"-\"}");
		}
		return new Answer(200, "application/json", "{\"statusCode\":\"OK\",\"ipAddress\":\"127.0.0.1\",\"cityName\":\""
				+ row[1] + "\",\"regionName\":\"" + row[2] + "\"}");
	}

	/** A file of the firmware folder, 404 when absent. */
	Answer firmware(String path) throws IOException {
		File base = firmwareDir.getCanonicalFile();
		File file = new File(base, path.substring("/Firmware/".length())).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath()) || !file.isFile()) {
			return new Answer(404, "text/plain", "not found");
		}
		return new Answer(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/** Answers each SNTP request with this machine's clock. */
	private void serveSntp() {
		byte[] buffer = new byte[48];
		while (!ntp.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				ntp.receive(request);
				long now = System.currentTimeMillis();
				byte[] answer = new byte[48];
				answer[0] = (byte) ((4 << 3) | 4); // version 4, mode 4 (server)
				// Root delay, dispersion, reference ID and reference timestamp stay zero here,
				// whereas a real stratum 1 server fills them in.
				answer[1] = 1; // stratum
				System.arraycopy(buffer, 40, answer, 24, 8); // originate = the client's transmit time
				writeTime(answer, 32, now);
				writeTime(answer, 40, now);
				ntp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
				sntpRequests++;
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static void writeTime(byte[] buffer, int offset, long millis) {
		long seconds = millis / 1000 + 2208988800L;
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
			buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}
}
