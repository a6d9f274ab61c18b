/*
 * Exercises the library end to end. The first test to run starts a PosServer on free ports with a
 * fixed config and blacklist, presets the terminal's preferences and builds ExampleTerminal; every
 * later test reuses both through terminal(). Scans go through scanResult, which waits for a fresh
 * wall-clock second. The checks read PosResult codes, the record store, the library's settings
 * through pm(), the terminal's fields and what the server recorded. The server, terminal, user
 * counter and last scan second are static and shared, so a test that changes accepted types or the
 * device ID puts them back.
 */
package com.syvador.buscard.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.syvador.buscard.IPosManage;
import com.syvador.buscard.persistence.PosRecord;
import com.syvador.buscard.persistence.PosRecordManager;
import com.syvador.buscard.persistence.PosResult;
import com.syvador.buscard.report.util.PosConfigRequestMsg;
import com.syvador.buscard.report.util.PosTradeRequestMsg;
import com.syvador.buscard.scan.PosManager;
import com.syvador.buscard.scan.SyvadorPosManage;
import com.syvador.buscard.scan.algorithm.Base64;
import com.syvador.buscard.scan.algorithm.BusCardException;
import com.syvador.buscard.scan.algorithm.RSABigIntegerCoder;
import com.syvador.buscard.scan.model.QRCode;
import com.syvador.buscard.scan.util.HexStrUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import posserver.PosServer;

/**
 * Each job of the library, through the example terminal started once against the POS server
 * stand-in (the library's singletons outlive a test, so every test brings the state it needs).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleTerminalTest {
	/**
	 * This user is on the server's blacklist from the start.
	 */
	private static final long LISTED_USER = 5000000000L;
	private static PosServer server;
	private static ExampleTerminal terminal;
	/**
	 * Counts up on every qr call, so by default no two codes share a user.
	 */
	private static long nextUser = 1000;
	/**
	 * The wall-clock second of the most recent scan, used to spread scans one per second.
	 */
	private static long lastScanSecond;

	private static ExampleTerminal terminal() throws Exception {
		if (server == null) {
			// Binding port 0 and closing the socket yields a free port number. The HTTP port has
			// to be known before start, because the blacklist URL placed in the config contains
			// it.
			int httpPort;
			try (ServerSocket s = new ServerSocket(0)) {
				httpPort = s.getLocalPort();
			}
			// BLUR carries the blacklist URL, Base64-encoded and ending in file=.
			String blur = Base64.encode(("http://127.0.0.1:" + httpPort + "/bl?file=").getBytes());
			// Config version 7 sets heartbeat interval 2, a new device key and the blacklist URL;
			// blacklist version 3 lists LISTED_USER and user 99.
			server = PosServer.start("--port", "0", "--http-port", String.valueOf(httpPort), "--config-version", "7",
					"--config", "{\"HBI\":2,\"HCI\":1,\"RTRI\":2,\"TTO\":1,\"DKEY\":\"K3Y00001\",\"BLUR\":\"" + blur + "\"}",
					"--blacklist-version", "3", "--blacklist", LISTED_USER + ",99", "--bad-configs", "1");
			// These preferences are written before the activity is built, so the terminal starts
			// with the loopback host, the server's port, the older device key and 1-second
			// intervals.
			Application app = RuntimeEnvironment.getApplication();
			// a terminal that kept an older key, with a heartbeat that soon asks again
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ExampleTerminal.KEY_HOST, "127.0.0.1")
					.putInt(ExampleTerminal.KEY_PORT, server.getPort()).putString(PosManager.KEY_POS_DEVICEKEY, "K3Y00000")
					.putString(PosManager.KEY_POS_HEARTBEATINTERVAL, "1").putString(PosManager.KEY_POS_HEALTHCHECKINTERVAL, "1")
					.commit();
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			terminal = Robolectric.buildActivity(ExampleTerminal.class).setup().get();
			// Startup is complete once config 7 is applied and public keys up to serial 30 are
			// stored.
			await("config and public keys", () -> pm().getPosConfigSn() == 7 && pm().getMaxPublicKeySn() == 30);
			// Neither the old device key nor the new one appears in any log message.
			assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("K3Y0000")));
		}
		// A terminal still on the default device ID (at first start, or after resetSDK) gets a
		// device-setting code that gives it device ID 00000001.
		if (QRCode.DEFAULT_DEVICEID.equals(terminal.getDeviceID())) {
			assertEquals(0, scan(posSetting(0x13, "127.0.0.1", server.getPort(), "------", "--", "00000001", 0, "--------")));
		}
		return terminal;
	}

	private static IPosManage pm() {
		return SyvadorPosManage.getPosManager();
	}

	private static PosRecordManager store() {
		return PosRecordManager.getInstance(terminal);
	}

	/**
	 * Polls up to 300 times with 100 ms idles between checks, then fails and names what was
	 * awaited.
	 */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 300) {
				fail("timed out waiting for " + what);
			}
			ExampleRun.idle(100);
		}
	}

	/** A QR code from the stand-in, for a user of its own unless one is given. */
	private static String qr(String... args) {
		// The caller's arguments follow the default user. For example, qr("--age", "3600") passes
		// ["--user", "1000", "--age", "3600"] when nextUser is 1000.
		String[] all = Arrays.copyOf(new String[] { "--user", String.valueOf(nextUser++) }, args.length + 2);
		System.arraycopy(args, 0, all, 2, args.length);
		return PosServer.qr(all);
	}

	/** Scans in a second of its own, since a record's id is the second of its scan. */
	private static PosResult scanResult(String code) throws InterruptedException {
		// addPosRecordItem replaces rows by id, so a second scan in the same second would
		// overwrite the first record.
		while (System.currentTimeMillis() / 1000 == lastScanSecond) {
			Thread.sleep(20);
		}
		lastScanSecond = System.currentTimeMillis() / 1000;
		return terminal.scan(code);
	}

	private static int scan(String code) throws InterruptedException {
		return scanResult(code).getResult();
	}

	private static String hex(ByteBuffer b) {
		// Hexes the whole capacity, including any bytes never written, which stay zero.
		return HexStrUtil.bytesToHexStr(b.array(), 0, b.capacity());
	}

	private static byte[] text(String s, int len) {
		// Pads with zero bytes or cuts to len; "Line1" at 8 becomes its 5 bytes followed by 3
		// zeros.
		return Arrays.copyOf(s.getBytes(), len);
	}

	private static String posSetting(int flag, String host, int port, String area, String company, String deviceID,
			int priceMode, String busNo) {
		// The fields add up to 53 bytes: flag 2, host 16, port 2, area 6, company 2, device ID 8,
		// eight zero bytes, price mode 1 and bus number 8.
		ByteBuffer b = ByteBuffer.allocate(53).putShort((short) flag).put(text(host, 16)).putShort((short) port)
				.put(text(area, 6)).put(text(company, 2)).put(text(deviceID, 8)).put(new byte[8])
				.put((byte) priceMode).put(text(busNo, 8));
		return qr("--type", "0xFD", "--body-hex", hex(b));
	}

	private static String global(String json) {
		// A type 0xFC code carries a JSON body of settings.
		return qr("--type", "0xFC", "--body-text", json);
	}

	private static String types(byte[] types) {
		// The body of a type 0xFE code is the raw list of accepted type bytes.
		return qr("--type", "0xFE", "--body-hex", hex(ByteBuffer.wrap(types)));
	}

	private static String today(String pattern) {
		// Fare bodies that carry a year, month or day are built in GMT+08:00. "%tY%<tm" gives six
		// digits: a four-digit year, then a two-digit month.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		return String.format(pattern, now);
	}

	@Test
	public void startConnectsAndHeartbeatIsAnswered() throws Exception {
		// An activity that isn't an IPosDevice gets result 1 from init.
		assertEquals(1, SyvadorPosManage.init(Robolectric.buildActivity(Activity.class).get()));
		terminal();
		assertTrue(server.heartbeats.get() > 0);
		// keys are asked for only once a heartbeat reply came back
		assertEquals(30, pm().getMaxPublicKeySn());
	}

	@Test
	public void deviceSettingCodesAreApplied() throws Exception {
		terminal();
		// Flag 0xDF applies more fields than 0x13: the device ID, port, price mode and bus number
		// change, and the area code becomes 120000.
		assertEquals(0, scan(posSetting(0xDF, "127.0.0.1", server.getPort(), "------", "00", "00000002", 1, "BUS00007")));
		assertEquals("00000002", terminal.getDeviceID());
		assertEquals(server.getPort(), terminal.getPort());
		assertEquals("120000", pm().getAreaCode());
		assertEquals(1, terminal.getPriceMode());
		assertEquals("BUS00007", terminal.getBusNo());
		// An 0x40 code with price mode 3 is refused with result 83.
		assertEquals(83, scan(posSetting(0x40, "", 0, "", "", "", 3, "")));

		byte[] name = "Line1".getBytes(), start = "North".getBytes(), end = "South".getBytes();
		// The 32 bytes are a 2-byte flag, a 4-byte price of 300, an 8-byte line number, three
		// length bytes of 5, and then the name, start and end text, 5 bytes each.
		ByteBuffer bus = ByteBuffer.allocate(32).putShort((short) 0x1F).putInt(300).put(text("L0000001", 8))
				.put((byte) 5).put((byte) 5).put((byte) 5).put(name).put(start).put(end);
		assertEquals(0, scan(qr("--type", "0xA2", "--body-hex", hex(bus))));
		assertEquals(300, terminal.getMarkedPrice());
		assertEquals("L0000001", terminal.getLineNo());
		assertEquals("Line1|North|South", pm().getLineName() + "|" + pm().getLineStart() + "|" + pm().getLineEnd());

		// 0xA0 signs the driver in and sets a sign time, 0xA1 signs the driver out back to the
		// default number, and 0xA3 signs in the driver named after its two leading bytes.
		assertEquals(0, scan(qr("--type", "0xA0", "--body-text", "D0001", "--body-len", "16")));
		assertEquals("D0001", terminal.getDriverNo());
		assertTrue(terminal.getSignTime() > 0);
		assertEquals(0, scan(qr("--type", "0xA1", "--body-text", "D0001", "--body-len", "16")));
		assertEquals(QRCode.DEFAULT_DRIVERNO, terminal.getDriverNo());
		ByteBuffer sign = ByteBuffer.allocate(18).put((byte) 1).put((byte) 0).put(text("S0042", 16));
		assertEquals(0, scan(qr("--type", "0xA3", "--body-hex", hex(sign))));
		assertEquals("S0042", terminal.getDriverNo());

		// The list is narrowed and checked, then set back to TRADE_TYPE_LIST so that other tests
		// accept every fare type.
		assertEquals(0, scan(types(new byte[] { 0x10, 0x11, (byte) 0xFD, (byte) 0xFE })));
		assertArrayEquals(new byte[] { 0x10, 0x11, (byte) 0xFD, (byte) 0xFE }, pm().getAcceptQRTypes());
		assertEquals(0, scan(types(QRCode.TRADE_TYPE_LIST)));

		assertEquals(0, scan(global("{\"PRICE\":250,\"TEAM\":\"T01\"}")));
		assertEquals(250, terminal.getMarkedPrice());
		assertEquals("T01", terminal.getBusRoadTeam());
		// an online-auth setting code is applied once the server accepts it
		assertEquals(0, scan(qr("--type", "0xFC", "--flag", "0", "--body-text", "{\"PRICE\":260}")));
		// With flag 0 the setting waits for the server's approval, so the new price shows up only
		// after a delay.
		await("online setting applied", () -> terminal.getMarkedPrice() == 260);
	}

	@Test
	public void fareCodesAreAcceptedStoredAndReported() throws Exception {
		terminal();
		// The terminal's line number as 8 bytes of hex, which the 0x50 and 0x51 bodies must carry.
		String line = hex(ByteBuffer.wrap(text(terminal.getLineNo(), 8)));
		// Each pair is a code type and its body in hex.
		String[][] fares = { { "0x10", "000000" }, { "0x11", "000003e8" }, { "0x12", "00" + today("%tY%<tm") },
				{ "0x13", "00" }, { "0x50", line + today("%tY%<tm") + "ffffffff" }, { "0x51", line + today("%tY%<tm%<td") },
				{ "0xFF", "00" } };
		for (String[] fare : fares) {
			PosResult result = scanResult(qr("--type", fare[0], "--body-hex", fare[1]));
			assertEquals(fare[0], 0, result.getResult());
			long id = result.getRecord().id;
			// The stored type is compared as a byte, so 0xFF (255 from decode) matches the stored
			// value whose low byte is 0xFF.
			assertEquals(Integer.decode(fare[0]).byteValue(), (byte) store().queryPosRecordItemByRecordID(id).type);
			PosTradeRequestMsg request = PosTradeRequestMsg.fromPosRecord(result.getRecord());
			// A request built from the record declares a length equal to its own bytes.
			assertEquals(request.getBytes().length, request.getMsgLength());
			// Each fare must reach the server and be accepted there with result 0.
			await("trade of " + fare[0], () -> server.trades.stream().anyMatch(t -> t.recordId == id && t.result == 0));
		}
	}

	@Test
	public void fareCodesAreRefusedByTheirRules() throws Exception {
		terminal();
		// Each refusal has its own code: too old 18, past deadline 16, altered 19, wrong area 13,
		// wrong company 14, already used 17.
		assertEquals(18, scan(qr("--age", "3600")));
		assertEquals(16, scan(qr("--deadline", "-1")));
		// substring(4) drops the four-character prefix. Flipping one bit at the extension-length
		// position and re-encoding makes the code fail with 19.
		byte[] tampered = Base64.decode(qr().substring(4));
		tampered[QRCode.QR_FLEXLEN_POS] ^= 1;
		assertEquals(19, scan("HZJX" + Base64.encode(tampered)));
		assertEquals(13, scan(qr("--area", "310000")));
		assertEquals(14, scan(qr("--company", "09")));
		String again = qr("--type", "0x11", "--body-hex", "000003e8");
		assertEquals(0, scan(again));
		assertEquals(17, scan(again));
		// A version A2 code with a 5-minute reuse interval is refused the second time for the same
		// user.
		String[] reused = { "--version", "A2", "--reuse-interval", "5", "--user", "777", "--type", "0x11", "--body-hex", "000003e8" };
		assertEquals(0, scan(qr(reused)));
		assertEquals(17, scan(qr(reused)));
		String[] refreshed = { "--flag", "5", "--user", "778", "--type", "0x11", "--body-hex", "000003e8" };
		assertEquals(0, scan(qr(refreshed)));
		assertEquals(17, scan(qr(refreshed)));
		// an extension field that ends before the reuse interval gives none
		String[] shortFlex = { "--version", "A2", "--flex-len", "16", "--user", "779", "--type", "0x11",
				"--body-hex", "010003e8", "--age", "0" };
		assertEquals(0, scan(qr(shortFlex)));
		// Index 11 is the --age value, so the same user's second code is 30 seconds old, and it
		// still passes.
		shortFlex[11] = "30";
		assertEquals(0, scan(qr(shortFlex)));
		// These fare bodies are refused by their own checks, with codes 40, 46 and 50.
		assertEquals(40, scan(qr("--type", "0x11", "--body-hex", "00000001")));
		assertEquals(46, scan(qr("--type", "0x12", "--body-hex", "00200001")));
		assertEquals(50, scan(qr("--type", "0x51", "--body-hex", "5a5a000000000000" + today("%tY%<tm%<td"))));
		// User 99 is on the server's blacklist.
		assertEquals(23, scan(qr("--user", "99")));
		// A code with the wrong prefix never reaches the library, so scan returns null.
		assertEquals(null, terminal.scan("HZX" + qr().substring(4)));
		// Ten zero bytes, and text that isn't Base64, are both refused with 12.
		assertEquals(12, scan("HZJX" + Base64.encode(new byte[10])));
		assertEquals(12, scan("HZJX!!"));

		// With 0x13 left out of the accepted list, a 0x13 fare gets 21; the full list is then
		// restored.
		assertEquals(0, scan(types(new byte[] { 0x10, (byte) 0xFD, (byte) 0xFE })));
		assertEquals(21, scan(qr("--type", "0x13", "--body-hex", "00")));
		assertEquals(0, scan(types(QRCode.TRADE_TYPE_LIST)));

		// The default device ID makes a fare fail with 24. The real ID is put back afterwards for
		// the later tests.
		String deviceID = terminal.getDeviceID();
		terminal.setDeviceID(QRCode.DEFAULT_DEVICEID);
		assertEquals(24, scan(qr()));
		terminal.setDeviceID(deviceID);
	}

	@Test
	public void serverRepliesSettleRecords() throws Exception {
		terminal();
		// a reply that comes in two reads is still one message
		server.setSplitReplies(true);
		// The try-finally turns split replies off again, even when the wait fails.
		try {
			long offline = scanResult(qr()).getRecord().id;
			await("offline trade done", () -> store().queryPosRecordItemByRecordID(offline).status == 0);
		} finally {
			server.setSplitReplies(false);
		}

		terminal.replies.clear();
		// Flag 0 makes an online trade, whose outcome arrives at dowithPosRecordReply as {id, 0}.
		long online = scanResult(qr("--flag", "0")).getRecord().id;
		long[] reply = terminal.replies.poll(30, TimeUnit.SECONDS);
		assertArrayEquals(new long[] { online, 0 }, reply);
		await("online trade done", () -> store().queryPosRecordItemByRecordID(online).status == 0);

		// Timeout 0 asks for any record still at status 1 or 2, so null means nothing is owed.
		await("nothing owed", () -> store().querySendOvertimePosRecordItem(0) == null);
		// With the server holding trades for 15 seconds, the owed trade is sent at least twice.
		server.setTradeDelay(15000);
		try {
			long owed = scanResult(qr()).getRecord().id;
			await("owed trade sent again", () -> server.trades.stream().filter(t -> t.recordId == owed).count() >= 2);

			terminal.replies.clear();
			long late = scanResult(qr("--flag", "0")).getRecord().id;
			await("late trade received", () -> server.trades.stream().anyMatch(t -> t.recordId == late));
			// Moving Android's clock past the online-auth timeout makes the library report result
			// 1 for the late trade and mark it for rollback (status 2).
			ShadowSystemClock.advanceBy(Duration.ofSeconds(pm().getOnlineAuthTimeout() + 1));
			assertArrayEquals(new long[] { late, 1 }, terminal.replies.poll(30, TimeUnit.SECONDS));
			await("rollback pending", () -> store().queryPosRecordItemByRecordID(late).status == 2);

			// a late trade that may go offline is kept as an offline record in the second before
			while (System.currentTimeMillis() / 1000 < lastScanSecond + 2) {
				Thread.sleep(20);
			}
			// The offline copy gets the id one below the online one, and the wait above keeps any
			// other record out of that second.
			long converted = scanResult(qr("--flag", "8")).getRecord().id;
			await("converted trade received", () -> server.trades.stream().anyMatch(t -> t.recordId == converted));
			ShadowSystemClock.advanceBy(Duration.ofSeconds(pm().getOnlineAuthTimeout() + 1));
			// The copy is reported as accepted; the online record waits for rollback while the
			// copy is still owed (status 1).
			assertArrayEquals(new long[] { converted - 1, 0 }, terminal.replies.poll(30, TimeUnit.SECONDS));
			await("online trade rollback pending", () -> store().queryPosRecordItemByRecordID(converted).status == 2);
			assertEquals(1, store().queryPosRecordItemByRecordID(converted - 1).status);

			// Once the delay is lifted, every pending record settles: the owed trade is done, the
			// rollbacks go out without a body and end at -1, and the offline copy is done.
			server.setTradeDelay(0);
			await("owed trade done", () -> store().queryPosRecordItemByRecordID(owed).status == 0);
			await("rollback sent without body",
					() -> server.trades.stream().anyMatch(t -> t.recordId == late && t.bodyLen == 0));
			await("rolled back", () -> store().queryPosRecordItemByRecordID(late).status == -1);
			await("online trade rolled back", () -> store().queryPosRecordItemByRecordID(converted).status == -1);
			await("offline record done", () -> store().queryPosRecordItemByRecordID(converted - 1).status == 0);
		} finally {
			server.setTradeDelay(0);
		}
	}

	@Test
	public void publicKeysAreFetchedAndSaved() throws Exception {
		terminal();
		// Every serial from 1 to 30 has a key.
		for (long sn = 1; sn <= 30; sn++) {
			assertTrue("key " + sn, RSABigIntegerCoder.getPkMaps().containsKey(sn));
		}
		assertEquals(30, pm().getMaxPublicKeySn());
		// The stored secret holds 30 ';'-separated entries once the keys are saved.
		await("keys saved", () -> pm().getSharedSecret().split(";").length == 30);
		assertEquals(0, scan(qr("--key-serial", "30")));
		assertEquals(0, scan(qr("--key-serial", "1")));
		try {
			// A key serial the terminal lacks throws BusCardException with the RSA error instead
			// of returning a result.
			scan(qr("--key-serial", "31"));
			fail("a code of a key the terminal lacks passed");
		} catch (BusCardException e) {
			assertEquals(BusCardException.ERROR_BARCODE_RSA, e.getErrorCode());
		}
	}

	@Test
	public void configFromServerIsApplied() throws Exception {
		terminal();
		assertEquals(7, pm().getPosConfigSn());
		assertEquals(2, pm().getHeartbeatInterval());
		assertEquals("K3Y00001", pm().getDeviceKey());
		// The config request the terminal sent includes a DID field and parses back with a
		// consistent length.
		assertTrue(server.lastPosConfig.contains("\"DID\""));
		PosConfigRequestMsg request = new PosConfigRequestMsg(server.lastPosConfig.getBytes());
		assertEquals(request.getBytes().length, request.getMsgLength());
		// the server takes trades signed with the key it handed out
		long id = scanResult(qr()).getRecord().id;
		// The trade is accepted only if it is signed with the device key from config 7.
		await("trade signed", () -> server.trades.stream().anyMatch(t -> t.recordId == id && t.result == 0));
	}

	@Test
	public void blacklistIsDownloadedAndKeptUpToDate() throws Exception {
		terminal();
		// The blacklist is applied once its version 3 is stored.
		await("blacklist loaded", () -> pm().getUsrBlackListSn() == 3);
		assertEquals(23, scan(qr("--user", String.valueOf(LISTED_USER))));
		String user = String.valueOf(nextUser++);
		// The user is sent as 8 big-endian bytes in Base64. ABLU adds those users to the blacklist
		// and DBLU removes them.
		String ids = Base64.encode(ByteBuffer.allocate(8).putLong(Long.parseLong(user)).array());
		assertEquals(0, scan(global("{\"ABLU\":\"" + ids + "\"}")));
		assertEquals(23, scan(qr("--user", user)));
		assertEquals(0, scan(global("{\"DBLU\":\"" + ids + "\"}")));
		assertEquals(0, scan(qr("--user", user)));
	}

	@Test
	public void iBeaconAdvertisesAndStops() throws Exception {
		terminal();
		// setIBeacon takes a '|'-separated config; a value it rejects leaves the stored config
		// unchanged.
		String config = "TJGJYT|FDA50693-A4E2-4FB1-AFCF-C6EB07647825|10|7";
		assertTrue(SyvadorPosManage.setIBeacon(config));
		await("advertising", () -> (SyvadorPosManage.getPosDeviceStatus() & SyvadorPosManage.POSSTATUS_BLE) != 0);
		assertEquals(config, pm().getBLEConfig());
		assertFalse(SyvadorPosManage.setIBeacon("TJGJYT|not-a-uuid|10|7"));
		assertEquals(config, pm().getBLEConfig());
		// closeIBeacon clears the BLE status bit at once, and so does onPause when advertising has
		// been restarted.
		SyvadorPosManage.closeIBeacon();
		assertEquals(0, SyvadorPosManage.getPosDeviceStatus() & SyvadorPosManage.POSSTATUS_BLE);

		assertTrue(SyvadorPosManage.setIBeacon(config));
		await("advertising", () -> (SyvadorPosManage.getPosDeviceStatus() & SyvadorPosManage.POSSTATUS_BLE) != 0);
		SyvadorPosManage.onPause();
		assertEquals(0, SyvadorPosManage.getPosDeviceStatus() & SyvadorPosManage.POSSTATUS_BLE);
	}

	@Test
	public void settingsSurviveResumeAndResetRestoresDefaults() throws Exception {
		terminal();
		// Settings changed through pm() must still hold after onResume.
		pm().setLineName("Depot");
		pm().setPosRecordKeepDays(30);
		SyvadorPosManage.onResume();
		assertEquals("Depot", pm().getLineName());
		assertEquals(30, pm().getPosRecordKeepDays());
		assertEquals("127.0.0.1", terminal.getHost());
		assertEquals(0, scan(qr()));

		int heartbeats = server.heartbeats.get();
		// resetSDK restores defaults and empties the record store. The host and port are set again
		// so that the terminal keeps talking to this test's server.
		SyvadorPosManage.resetSDK();
		// the link keeps to the stand-in: the code's default host is never dialled
		terminal.setHost("127.0.0.1");
		// The checks that follow show what resetSDK returned to defaults: area code, price, device
		// ID, accepted types, and an empty record store, which makes fares fail with 24.
		terminal.setPort(server.getPort());
		assertEquals(QRCode.DEFAULT_AREACODE, pm().getAreaCode());
		assertEquals(QRCode.DEFAULT_MARKEDPRICE, terminal.getMarkedPrice());
		assertEquals(QRCode.DEFAULT_DEVICEID, terminal.getDeviceID());
		assertArrayEquals(QRCode.TRADE_TYPE_LIST, pm().getAcceptQRTypes());
		assertEquals(0, store().getRecordTotalNum());
		assertEquals(24, scan(qr()));
		await("heartbeats go on", () -> server.heartbeats.get() > heartbeats);
		// Heartbeats carry on after the reset, and all 30 keys are fetched and saved again.
		await("keys saved again", () -> pm().getSharedSecret().split(";").length == 30);
	}
}
