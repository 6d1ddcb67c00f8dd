package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the remote support update server, which can't be had here. It answers the update
 * check that UpdateChecker POSTs (a deflated rcm_info XML) on port 11000 and serves package.zip,
 * which holds the placeholder APKs that the build makes (RDiagno.apk, rssrn.apk, rsinput.apk).
 * Their versionCodes come from the build (system properties rdiagno.version, rssrn.version,
 * rsinput.version), the same that aapt gave the APKs.
 */
public class UpdateServer {
	public static final int PORT = 11000;
	public static final String CHECK_PATH = "/rcm.svc/ext/linkdata.do";
	public static final String ZIP_PATH = "/rcm.svc/ext/package.zip";
	public static final String[] APKS = { "RDiagno.apk", "rssrn.apk", "rsinput.apk" };
	public static final File APK_DIR = new File(System.getProperty("stub.apks", "target/stub-apks"));

	private final HttpServer server;
	private final int[] served = { Integer.getInteger("rdiagno.version"), Integer.getInteger("rssrn.version"),
			Integer.getInteger("rsinput.version") };
	private final byte[] zip;
	/** The last update check as the app sent it: the inflated XML and its ID header. */
	public volatile String lastRequest, lastId;

	public UpdateServer() throws IOException {
		zip = packageZip(APK_DIR, "");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext(CHECK_PATH, this::check);
		server.createContext(ZIP_PATH, ex -> reply(ex, 200, zip));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The versions served, as the app reads them: "R.S.I". */
	public String servedVersion() {
		return served[0] + "." + served[1] + "." + served[2];
	}

	private void check(HttpExchange ex) throws IOException {
		lastId = ex.getRequestHeaders().getFirst("ID");
		lastRequest = new String(new InflaterInputStream(ex.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<client_version>(\\d+)\\.(\\d+)\\.(\\d+)</client_version>").matcher(lastRequest);
		int code = 9; // the installed versions can't be read: version check error
		if (m.find()) {
			code = 0;
			for (int i = 0; i < served.length; i++) {
				if (served[i] > Integer.parseInt(m.group(i + 1)))
					code = 1;
			}
		}
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ZIP_PATH;
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rcm_info><code>" + code + "</code><message>" + url
				+ "</message><client_version>" + servedVersion() + "</client_version></rcm_info>";
		reply(ex, 200, xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getRequestBody().readAllBytes();
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Stored entries, so that the local headers carry the sizes that ZipUtil sums; their names start with folder. */
	public static byte[] packageZip(File dir, String folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			for (String name : APKS) {
				byte[] data = Files.readAllBytes(new File(dir, name).toPath());
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry e = new ZipEntry(folder + name);
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCrc(crc.getValue());
				zos.putNextEntry(e);
				zos.write(data);
				zos.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
