package com.lordalin.tute.server;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the game's web server (a PHP bridge to redis), on loopback: runs the q[]=command/arg/...
 * items that JedisService posts, in order, against redis-server through Jedis, and answers a JSON array
 * with one result per item (null for a missing value or a failed command); answers
 * /service/notification/index.php with stubs/server/notices.json (read from the working directory).
 */
public class GameServer {
	/** Commands whose last argument is a value that may hold slashes: the item is split into at most this many parts */
	private static final Map<String, Integer> ARITY = Map.of("rpush", 3, "set", 3, "setex", 4, "zadd", 4, "zincrby", 4, "hset", 4);

	private static HttpServer mServer;
	private static JedisPool mPool;

	/** Starts the server on pPort (0 = any free port) and answers the port it bound */
	public static int start(int pPort, String pRedisHost, int pRedisPort) throws IOException {
		mPool = new JedisPool(pRedisHost, pRedisPort);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		mServer.createContext("/", GameServer::runCommands);
		mServer.createContext("/service/notification/index.php", GameServer::sendNotices);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public static void stop() {
		mServer.stop(0);
		mPool.close();
	}

	private static void runCommands(HttpExchange pExchange) throws IOException {
		JsonValue results = new JsonValue(JsonValue.ValueType.array);
		try (Jedis jedis = mPool.getResource()) {
			for (String param : new String(pExchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				if (!param.startsWith("q[]=")) continue;
				String item = URLDecoder.decode(param.substring(4), UTF_8);
				String[] parts = item.split("/", ARITY.getOrDefault(item.split("/")[0], -1));
				results.addChild(toJson(run(jedis, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
			}
		}
		reply(pExchange, results.toJson(JsonWriter.OutputType.json).getBytes(UTF_8));
	}

	private static Object run(Jedis pJedis, String pName, String[] pArgs) {
		try {
			return pJedis.sendCommand(Protocol.Command.valueOf(pName.toUpperCase()), pArgs);
		} catch (Exception e) {
			System.err.println("GameServer: " + pName + " failed: " + e);
			return null;
		}
	}

	private static JsonValue toJson(Object pReply) {
		if (pReply instanceof byte[]) return new JsonValue(new String((byte[]) pReply, UTF_8));
		if (pReply instanceof Long) return new JsonValue((Long) pReply);
		JsonValue json = new JsonValue(pReply == null ? JsonValue.ValueType.nullValue : JsonValue.ValueType.array);
		if (pReply instanceof List) for (Object element : (List<?>) pReply) json.addChild(toJson(element));
		return json;
	}

	private static void sendNotices(HttpExchange pExchange) throws IOException {
		reply(pExchange, Files.readAllBytes(Paths.get("stubs/server/notices.json")));
	}

	private static void reply(HttpExchange pExchange, byte[] pBody) throws IOException {
		pExchange.getResponseHeaders().set("Content-Type", "application/json");
		pExchange.sendResponseHeaders(200, pBody.length);
		pExchange.getResponseBody().write(pBody);
		pExchange.close();
	}
}
