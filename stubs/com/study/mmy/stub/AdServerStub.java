package com.study.mmy.stub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/**
 * A plain stand-in for the ad server (the real one is not rebuilt), for the tests and the start.
 * On 127.0.0.1 it answers GET /score with score.txt and GET /tasks?type=N with tasksN.json from its
 * data folder, read at each request; anything else gets 404.
 */
public class AdServerStub {
	private HttpServer server = null;

	public AdServerStub(int port, File dataDir) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			File file = new File(dataDir, "/score".equals(path) ? "score.txt"
					: "/tasks".equals(path) && query != null && query.matches("type=\\d+") ? "tasks" + query.substring(5) + ".json" : "-");
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
