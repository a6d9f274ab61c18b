/*
 * A stand-in for the POS server, for the library's tests and example; it is not the real server.
 * It answers the terminal's TCP messages (heartbeat, trade, public key, config) on 127.0.0.1,
 * serves the blacklist over HTTP on a second port, and its "qr" command issues QR codes to scan.
 * Every answer is computed from what it receives and from its own state.
 *
 *   java -cp target/classes:target/test-classes posserver.PosServer serve [--port 18811]
 *       [--http-port 18812] [--config JSON] [--config-version 1] [--blacklist-version 0]
 *       [--blacklist id,id,...] [--newest-key 30] [--trade-delay ms] [--bad-configs 0]
 *   java -cp target/classes:target/test-classes posserver.PosServer qr [--version A1|A2]
 *       [--flag 1] [--area 120000] [--company 00] [--user 1] [--timestamp steps | --age seconds]
 *       [--overtime 10] [--type 16] [--body-hex HEX | --body-text TEXT [--body-len N]] [--key-serial 30]
 *       [--deadline minutes] [--uuid UUID] [--lng X --lat Y --reuse-interval M --flex-len 18]
 */
package posserver;

import com.sun.net.httpserver.HttpServer;
import com.syvador.buscard.report.util.BEByteUtil;
import com.syvador.buscard.report.util.PosMsg;
import com.syvador.buscard.scan.algorithm.Base64;
import com.syvador.buscard.scan.algorithm.OTP;
import com.syvador.buscard.scan.algorithm.RSABigIntegerKey;
import com.syvador.buscard.scan.model.QRCode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosServer {
	/** Keys are made from this seed and their serial, so the server and the qr command agree. */
	private static final long KEY_SEED = 20261216L;
	private static final int KEY_BYTES = 48;
	private static final Map<Long, RSABigIntegerKey> keys = new HashMap<>();

	/** One trade request as received: the body is empty for a rollback. */
	public static class Trade {
		public final long recordId;
		public final int type;
		public final long userId;
		public final int bodyLen;
		public final int result;

		Trade(long recordId, int type, long userId, int bodyLen, int result) {
			this.recordId = recordId;
			this.type = type;
			this.userId = userId;
			this.bodyLen = bodyLen;
			this.result = result;
		}
	}

	private final ServerSocket server;
	private final HttpServer http;
	private final String config;
	/** The device key that the config hands out, which signs the trades. */
	private final String deviceKey;
	private final long configVersion;
	private final long blacklistVersion;
	private final List<Long> blacklist = new ArrayList<>();
	private final long newestKey;
	private volatile long tradeDelay;
	/** The first so many config replies carry text that isn't JSON. */
	private final AtomicInteger badConfigs = new AtomicInteger();
	/** Each reply in two writes, a moment apart. */
	private volatile boolean splitReplies;
	/** Safe to stream while trades come in. */
	public final List<Trade> trades = new CopyOnWriteArrayList<>();
	public final AtomicInteger heartbeats = new AtomicInteger();
	public volatile String lastPosConfig;

	private PosServer(Map<String, String> o) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		config = o.getOrDefault("config", "{}");
		Matcher key = Pattern.compile("\"DKEY\"\\s*:\\s*\"([^\"]*)\"").matcher(config);
		deviceKey = key.find() ? key.group(1) : QRCode.DEFAULT_DEVICEKEY;
		configVersion = num(o, "config-version", 1);
		blacklistVersion = num(o, "blacklist-version", 0);
		for (String id : o.getOrDefault("blacklist", "").split(",")) {
			if (!id.trim().isEmpty()) {
				blacklist.add(Long.parseLong(id.trim()));
			}
		}
		Collections.sort(blacklist);
		newestKey = num(o, "newest-key", 30);
		tradeDelay = num(o, "trade-delay", 0);
		badConfigs.set((int) num(o, "bad-configs", 0));
		server = new ServerSocket((int) num(o, "port", 18811), 10, local);
		http = HttpServer.create(new InetSocketAddress(local, (int) num(o, "http-port", 18812)), 0);
		http.createContext("/", exchange -> {
			Matcher m = Pattern.compile("blacklist(\\d+)\\.bin").matcher(exchange.getRequestURI().toString());
			byte[] file = null;
			if (m.find() && Long.parseLong(m.group(1)) == blacklistVersion) {
				file = new byte[blacklist.size() * 8];
				for (int i = 0; i < blacklist.size(); i++) {
					BEByteUtil.long2Bytes(blacklist.get(i), file, i * 8);
				}
			}
			System.out.println("blacklist GET " + exchange.getRequestURI() + " -> " + (file == null ? 404 : 200));
			exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
			if (file != null) {
				exchange.getResponseBody().write(file);
			}
			exchange.close();
		});
	}

	/** Starts the server with the options of the serve command; port 0 takes a free port. */
	public static PosServer start(String... args) throws IOException {
		final PosServer s = new PosServer(options(args));
		s.http.start();
		Thread acceptor = new Thread(() -> {
			while (!s.server.isClosed()) {
				try {
					final Socket socket = s.server.accept();
					new Thread(() -> s.serve(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return s;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public void setTradeDelay(long millis) {
		tradeDelay = millis;
	}

	public void setSplitReplies(boolean split) {
		splitReplies = split;
	}

	public void stop() throws IOException {
		server.close();
		http.stop(0);
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] head = new byte[6];
				in.readFully(head);
				int len = BEByteUtil.bytes2Int(head, 3, 2);
				byte[] frame = Arrays.copyOf(head, len + 8);
				in.readFully(frame, 6, len + 2);
				if (BEByteUtil.bytes2Int(head, 0, 2) != PosMsg.MSG_HEAD
						|| BEByteUtil.bytes2Int(frame, len + 6, 2) != PosMsg.MSG_TAIL) {
					System.out.println("bad frame, closing");
					break;
				}
				int cmd = head[2] & 0xff;
				byte[] reply = answer(cmd, frame);
				if (reply == null) {
					continue;
				}
				long delay = cmd == PosMsg.CMD_POSRECORD ? tradeDelay : 0;
				new Thread(() -> {
					try {
						Thread.sleep(delay);
						synchronized (out) {
							int first = splitReplies ? reply.length / 2 : reply.length;
							out.write(reply, 0, first);
							out.flush();
							if (first < reply.length) {
								Thread.sleep(100);
								out.write(reply, first, reply.length - first);
								out.flush();
							}
						}
					} catch (Exception e) {
						System.out.println("reply lost: " + e);
					}
				}).start();
			}
		} catch (IOException e) {
			System.out.println("terminal gone");
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	private byte[] answer(int cmd, byte[] f) {
		// the request's POS id is area, company and device id; the device id stands for it
		byte[] posId = Arrays.copyOfRange(f, 24, 32);
		if (cmd == PosMsg.CMD_HEARTBEAT) {
			heartbeats.incrementAndGet();
			byte[] data = new byte[16];
			System.arraycopy(posId, 0, data, 0, 8);
			BEByteUtil.long2Bytes(blacklistVersion, data, 8, 4);
			BEByteUtil.long2Bytes(newestKey, data, 12, 4);
			return frame(cmd, data);
		} else if (cmd == PosMsg.CMD_PUBLICKEY) {
			long serial = BEByteUtil.bytes2Long(f, 32, 4);
			if (serial > newestKey || serial <= newestKey - QRCode.PUBLIC_KEY_NUM) {
				System.out.println("no public key " + serial);
				return null;
			}
			RSABigIntegerKey k = key(serial);
			byte[] text = (k.getN() + "|" + k.getE()).getBytes(StandardCharsets.US_ASCII);
			byte[] data = new byte[140];
			System.arraycopy(posId, 0, data, 0, 8);
			BEByteUtil.long2Bytes(serial, data, 8, 4);
			System.arraycopy(text, 0, data, 12, text.length);
			return frame(cmd, data);
		} else if (cmd == PosMsg.CMD_CONFIG) {
			int len = BEByteUtil.bytes2Int(f, 36, 2);
			lastPosConfig = new String(f, 38, len, StandardCharsets.UTF_8);
			System.out.println("POS config (version " + BEByteUtil.bytes2Long(f, 32, 4) + "): " + lastPosConfig);
			byte[] json = (badConfigs.getAndDecrement() > 0 ? "{" : config).getBytes(StandardCharsets.UTF_8);
			byte[] data = new byte[14 + json.length];
			System.arraycopy(posId, 0, data, 0, 8);
			BEByteUtil.long2Bytes(configVersion, data, 8, 4);
			BEByteUtil.int2Bytes(json.length, data, 12, 2);
			System.arraycopy(json, 0, data, 14, json.length);
			return frame(cmd, data);
		} else if (cmd == PosMsg.CMD_POSRECORD) {
			long recordId = BEByteUtil.bytes2Long(f, 97, 8);
			byte[] body = Arrays.copyOfRange(f, 110, 110 + (f[109] & 0xff));
			long posTime = BEByteUtil.bytes2Long(f, 8, 4);
			boolean signOk = OTP.generateTOTP(deviceKey.getBytes(), posTime) == BEByteUtil.bytes2Int(f, 12, 4);
			Trade t = new Trade(recordId, body.length > 24 ? body[24] & 0xff : -1,
					body.length >= 18 ? BEByteUtil.bytes2Long(body, 10, 8) : 0, body.length, signOk ? 0 : 9);
			trades.add(t);
			System.out.println("trade record=" + t.recordId + " type=" + t.type + " user=" + t.userId
					+ " body=" + t.bodyLen + " result=" + t.result);
			byte[] data = new byte[9];
			BEByteUtil.long2Bytes(recordId, data, 0, 8);
			data[8] = (byte) t.result;
			return frame(cmd, data);
		}
		System.out.println("unknown command " + cmd);
		return null;
	}

	private static byte[] frame(int cmd, byte[] data) {
		PosMsg msg = new PosMsg(data.length);
		msg.setCmd(cmd);
		msg.setData(data);
		return msg.getBytes();
	}

	/** The RSA key of a serial: a 384-bit modulus with e = 65537, so "n|e" fits 128 bytes. */
	static synchronized RSABigIntegerKey key(long serial) {
		RSABigIntegerKey k = keys.get(serial);
		if (k == null) {
			Random rnd = new Random(KEY_SEED * 1000 + serial);
			BigInteger e = BigInteger.valueOf(65537);
			BigInteger n;
			BigInteger phi;
			do {
				BigInteger p = BigInteger.probablePrime(KEY_BYTES * 4, rnd);
				BigInteger q = BigInteger.probablePrime(KEY_BYTES * 4, rnd);
				n = p.multiply(q);
				phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			} while (n.bitLength() != KEY_BYTES * 8 || !phi.gcd(e).equals(BigInteger.ONE));
			k = new RSABigIntegerKey();
			k.setN(n);
			k.setE(e);
			k.setD(e.modInverse(phi));
			keys.put(serial, k);
		}
		return k;
	}

	/** A QR string to scan, made with the options of the qr command. */
	public static String qr(String... args) {
		Map<String, String> o = options(args);
		boolean flex = "A2".equalsIgnoreCase(o.get("version"));
		byte[] body;
		if (!o.containsKey("body-text")) {
			// a bus card's type and discount unless a body is given
			o.putIfAbsent("body-hex", "000000");
		}
		if (o.containsKey("body-hex")) {
			body = new BigInteger("01" + o.get("body-hex"), 16).toByteArray();
			body = Arrays.copyOfRange(body, 1, body.length);
		} else {
			byte[] text = o.getOrDefault("body-text", "").getBytes(StandardCharsets.UTF_8);
			body = Arrays.copyOf(text, (int) num(o, "body-len", text.length));
		}
		long serial = num(o, "key-serial", 30);
		String uuid = o.getOrDefault("uuid", UUID.randomUUID().toString());
		long deadline = System.currentTimeMillis() / 60000 + num(o, "deadline", 60);
		RSABigIntegerKey k = key(serial);
		byte[] rsa = new BigInteger(1, (uuid + "," + deadline).getBytes(StandardCharsets.UTF_8))
				.modPow(k.getD(), k.getN()).toByteArray();
		byte[] code = new byte[4 + KEY_BYTES];
		BEByteUtil.long2Bytes(serial, code, 0, 4);
		int rsaLen = Math.min(rsa.length, KEY_BYTES);
		System.arraycopy(rsa, rsa.length - rsaLen, code, code.length - rsaLen, rsaLen);

		byte version = flex ? QRCode.QR_VERSION_FLEX : QRCode.QR_VERSION_FIXED;
		int flexLen = flex ? (int) num(o, "flex-len", QRCode.QR_REUSEINTERVAL_POS + QRCode.QR_REUSEINTERVAL_LEN - QRCode.QR_FLEXBODY_POS) : 0;
		QRCode q = new QRCode(new byte[QRCode.getQRBufferSize(version, flexLen, body.length, code.length)]);
		q.setVersion(version);
		q.setFlag((byte) num(o, "flag", 1));
		q.setAreaCode(o.getOrDefault("area", QRCode.DEFAULT_AREACODE));
		q.setCompanyNo(o.getOrDefault("company", QRCode.DEFAULT_BUSCOMPANY));
		q.setUserID(num(o, "user", 1));
		q.setTimestamp(num(o, "timestamp", (System.currentTimeMillis() / 1000 - num(o, "age", 0)) / 30));
		q.setOvertime((int) num(o, "overtime", 10));
		q.setType((byte) num(o, "type", QRCode.TRADE_TYPE_BUS_CARD));
		q.setBodyLen(body.length);
		q.setCodeLen(code.length);
		if (flex) {
			q.setFlexLen(flexLen);
			q.setQRLng(Double.parseDouble(o.getOrDefault("lng", "0")));
			q.setQRLat(Double.parseDouble(o.getOrDefault("lat", "0")));
			q.setReuseInterval((int) num(o, "reuse-interval", 0));
		}
		q.setBody(body);
		q.setCode(flexLen, body.length, code);
		int sign = OTP.generateTOTP(q.getSignBody(uuid.getBytes()), q.getTimestamp());
		q.setSign(flexLen, body.length, code.length, sign);

		byte[] b = q.getBytes();
		for (int i = 0; i < b.length - QRCode.QR_SIGNATURE_LEN; i++) {
			b[i] ^= b[b.length - QRCode.QR_SIGNATURE_LEN + i % 4];
		}
		return "HZJX" + Base64.encode(b);
	}

	private static Map<String, String> options(String... args) {
		Map<String, String> o = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		return o;
	}

	private static long num(Map<String, String> o, String name, long def) {
		return o.containsKey(name) ? Long.decode(o.get(name)) : def;
	}

	public static void main(String[] args) throws Exception {
		String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
		if (args.length > 0 && args[0].equals("qr")) {
			System.out.println(qr(rest));
			return;
		}
		PosServer s = start(rest);
		System.out.println("POS server stand-in on 127.0.0.1:" + s.getPort() + ", blacklist over HTTP on 127.0.0.1:"
				+ s.getHttpPort() + " (blacklist version " + s.blacklistVersion + ", newest key " + s.newestKey + ")");
	}
}
