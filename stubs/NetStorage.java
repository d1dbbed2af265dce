/*
 * Stand-in for the NetStorage server that DNDUpload uploads to (not the real
 * product): a small HTTP server on localhost that keeps the files under FOLDER.
 *   POST /path/            stores each multipart part, as UploadFiles writes it,
 *                          as FOLDER/path/NAME (404 when FOLDER/path is no folder,
 *                          400 when the body doesn't end with its closing boundary)
 *   GET /NetStorage/servlet/FileServlet?method=mkdir&filename=PATH
 *                          creates the folder FOLDER/PATH (404 when it can't)
 *   GET /path              answers the file FOLDER/path (404 when there is none)
 * Start: java stubs/NetStorage.java FOLDER [PORT]   (PORT 8080 when not given)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetStorage {
    static final Pattern PART = Pattern.compile(
	"filename=\"(.*)\"\r\nContent-Length: (\\d+)\r\n\r\n");
    static final String MKDIR = "method=mkdir&filename=";
    static File root;

    public static void main(String [] args) throws IOException {
	int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
	root = new File(args[0]);
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
	server.createContext("/", NetStorage::answer);
	server.start();
	System.out.println("NetStorage stand-in serving " + root + " on http://localhost:" + port + "/");
    }

    static void answer(HttpExchange exchange) throws IOException {
	URI uri = exchange.getRequestURI();
	File file = new File(root, uri.getPath());
	byte [] body = new byte[0];
	int code = 404;
	if (exchange.getRequestMethod().equals("POST")) {
	    code = store(file, exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders()
			 .getFirst("Content-Type").split("boundary=")[1]);
	} else if (uri.getPath().equals("/NetStorage/servlet/FileServlet")
		   && uri.getQuery().startsWith(MKDIR)) {
	    File folder = new File(root, URLDecoder.decode(uri.getRawQuery().substring(MKDIR.length()),
							    StandardCharsets.UTF_8));
	    code = (folder.mkdir() || folder.isDirectory()) ? 201 : 404;
	} else if (file.isFile()) {
	    body = Files.readAllBytes(file.toPath());
	    code = 200;
	}
	exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
	exchange.getResponseBody().write(body);
	exchange.close();
    }

    /** Stores each part of an upload's body in folder; 400 when the body has no closing boundary. */
    static int store(File folder, byte [] body, String boundary) throws IOException {
	if (!folder.isDirectory()) {
	    return 404;
	}
	String text = new String(body, StandardCharsets.ISO_8859_1);
	if (!text.endsWith("--" + boundary + "--\r\n")) {
	    return 400;
	}
	Matcher part = PART.matcher(text);
	int at = 0;
	while (part.find(at)) {
	    String name = new String(part.group(1).getBytes(StandardCharsets.ISO_8859_1));
	    at = part.end() + Integer.parseInt(part.group(2));
	    Files.write(new File(folder, name).toPath(),
			Arrays.copyOfRange(body, part.end(), at));
	}
	return 200;
    }
}
