/*
 * Runs a bus POS terminal's link to its report server: it validates scanned QR codes into stored
 * trade records, sends them over one TCP socket, and applies the server's trade, heartbeat,
 * public-key and configuration replies. Five worker threads split the work: health check, socket
 * reader, response handler, sender and online-trade handler, plus a request thread for heartbeats,
 * retransmission and key fetches. They coordinate through Handler queues and shared fields such as
 * lastReceiveTime, isConnectCheckok and lastRecordID. startPos must run first, because
 * sendPosMessage and the reply paths do nothing or drop work while their handlers are still null.
 */
package com.syvador.buscard.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.syvador.buscard.IPosDevice;
import com.syvador.buscard.IPosManage;
import com.syvador.buscard.persistence.PosLocation;
import com.syvador.buscard.persistence.PosRecord;
import com.syvador.buscard.persistence.PosRecordManager;
import com.syvador.buscard.persistence.PosResult;
import com.syvador.buscard.report.util.FileUtil;
import com.syvador.buscard.report.util.BEByteUtil;
import com.syvador.buscard.report.util.PosConfigRequestMsg;
import com.syvador.buscard.report.util.PosConfigResponseMsg;
import com.syvador.buscard.report.util.PosHeartBeatRequestMsg;
import com.syvador.buscard.report.util.PosHeartBeatResponseMsg;
import com.syvador.buscard.report.util.PosMsg;
import com.syvador.buscard.report.util.PosPublicKeyRequestMsg;
import com.syvador.buscard.report.util.PosPublicKeyResponseMsg;
import com.syvador.buscard.report.util.PosRequestMsg;
import com.syvador.buscard.report.util.PosTradeRequestMsg;
import com.syvador.buscard.report.util.PosTradeResponseMsg;
import com.syvador.buscard.scan.SyvadorPosManage;
import com.syvador.buscard.scan.PosScanManager;
import com.syvador.buscard.scan.algorithm.Base64;
import com.syvador.buscard.scan.algorithm.OTP;
import com.syvador.buscard.scan.algorithm.RSABigIntegerCoder;
import com.syvador.buscard.scan.model.QRBusCard;
import com.syvador.buscard.scan.model.QRBusSetting;
import com.syvador.buscard.scan.model.QRCode;
import com.syvador.buscard.scan.model.QRDriverSignon;
import com.syvador.buscard.scan.model.QRDriverSignout;
import com.syvador.buscard.scan.model.QRGlobalSetting;
import com.syvador.buscard.scan.model.QRMonthTicket;
import com.syvador.buscard.scan.model.QRPosSetting;
import com.syvador.buscard.scan.model.QRSign;
import com.syvador.buscard.scan.model.QRSingleTicket;
import com.syvador.buscard.scan.model.QRUseSet;
import com.syvador.buscard.scan.util.FinderUtil;
import com.syvador.buscard.scan.util.GetterUtil;
import com.syvador.buscard.scan.util.HexStrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PosReportManager {

	private static final String TAG_CONNECT = "PosConnect";
	private static final String TAG_HEARTBEAT = "PosHeartBeat";
	private static final String TAG_TRADE = "PosTrade";
	private static final String TAG_PUBLICKEY = "PosPublicKey";
	private static final String TAG_BLACKLIST = "PosBlacklist";
	private static final String TAG_CONFIG = "PosConfig";

	public static final int TRADE_TYPE_BUS_CARD = 16;
	public static final int TRADE_TYPE_BUS_TICKET = 17;
	public static final int TRADE_TYPE_DZBUS_MONTH_TICKET = 80;
	public static final int TRADE_TYPE_DZBUS_DAY_TICKET = 81;
	public static final char TRADE_TYPE_SIGNON = '\u00a0';
	public static final char TRADE_TYPE_SIGNOUT = '\u00a0';
	public static final char TRADE_TYPE_SET_BUS = '\u00a2';
	public static final char TRADE_TYPE_SET_POS = '\u00a3';
	public static final char TRADE_TYPE_PASSTHROUGH = '\u00ff';

	private static PosReportManager instance = null;

	private final Activity activity;

	/**
	 * Set true by any recognised server reply and reset to false on reconnect; record
	 * retransmission and public-key requests run only while it is true.
	 */
	private boolean isConnectCheckok = false;
	/**
	 * True while public keys are being fetched one at a time, so that each key reply queues the
	 * next MSG_TYPE_PUBLICKEY step.
	 */
	private boolean isUpdatingPublicKey = false;
	/**
	 * Highest public-key serial reported by the last heartbeat reply; it is compared with the
	 * locally stored maximum to decide whether keys must be fetched.
	 */
	private long mServerMaxPkSn = 0;
	/**
	 * True while sendPosRecord last found an overdue record, so each trade reply schedules the
	 * next retransmission and the backlog drains one record per reply.
	 */
	private boolean isSynchronizeRecord = false;

	private boolean isStarted = false;

	/**
	 * Id of the newest scanned record, or -1 while a scan is being built; timeout and response
	 * callbacks reply to the device only for this record.
	 */
	private long lastRecordID = 0;
	private boolean posConfigNotSync = true; // 直到收到服务器端有POS配置返回的时候才能开始同步.

	public IPosManage getSyvadorPosManage() {
		return SyvadorPosManage.getPosManager();
	}

	public IPosDevice getSyvadorPosDevice() {
		return SyvadorPosManage.getPosDevice();
	}

	public void savePosRecord(PosRecord item) {
		PosRecordManager.getInstance(activity).addPosRecordItem(item);
	}

	/**
	 * enRetrade is passed straight to the record store, which decides whether an order number
	 * already seen may be traded again.
	 */
	private boolean isExistBarcode(String ordernumber, boolean enRetrade) {
		return PosRecordManager.getInstance(activity).isPosRecordExistOrderNumber(ordernumber, enRetrade);
	}
 
	/**
	 * Asks the store whether the reuse order number was already used within reuseInterval;
	 * onPosScan skips this call when the interval is 0.
	 */
	private boolean isExistReuseOrder(String ordernumer, int reuseInterval) {
		return PosRecordManager.getInstance(activity).isPosRecordExistReuseOrderNumber(ordernumer,
				reuseInterval);
	}

	private PosReportManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Lazily creates the single instance; the Activity from the first call is kept and later
	 * arguments are ignored.
	 */
	public static synchronized PosReportManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new PosReportManager(activity);
		}

		return instance;
	}

	/**
	 * POS交易请求线程。
	 */
	private HandlerThread mRequestThread;
	/**
	 * Runs on mRequestThread; heartbeats are always sent, record and key requests only after a
	 * server reply has confirmed the link.
	 */
	private Handler mRequestHandler;
	/**
	 * what codes for mRequestHandler, posted by the health check, by initSocket and by the reply
	 * handlers.
	 */
	private static final int MSG_TYPE_HEARTBEAT = 1;
	private static final int MSG_TYPE_POSRECORD = 2;
	private static final int MSG_TYPE_PUBLICKEY = 3;

	/**
	 * 主动发送线程。
	 */
	private HandlerThread mSendThread;
	/**
	 * Serialises all socket writes on one thread so that whole messages from different callers
	 * never interleave on the stream.
	 */
	private Handler mSendHandler;
	private static final int MSG_SEND_MSG = 0;

	/**
	 * 在线交易返回线程。
	 */
	private HandlerThread mOnlineTradeThread;
	/**
	 * Handles both timeouts and server answers for online-authorised trades on one thread, so the
	 * two cannot run at the same time for a record.
	 */
	private Handler mOnlineTradeHandler;
	private static final int MSG_ONLINE_TRADE_AUTH_TIMEOUT = 0;
	private static final int MSG_ONLINE_TRADE_AUTH_RESPONSE = 1;

	/**
	 * 读异步线程。
	 */
	private HandlerThread mResponseThread;
	private ReadThread mReadThread;
	/**
	 * Receives complete framed messages from ReadThread and decodes them in arrival order via
	 * onPosResponse.
	 */
	private Handler mResponseHandler;
	protected static final int STATE_FROM_SERVER_OK = 0;

	/**
	 * 健康检查线程。
	 */
	private HealthCheckThread mHealthCheckThread;
	/**
	 * Wall-clock millis of the last recognised reply; the health check measures silence against it
	 * to choose heartbeat or reconnect.
	 */
	private long lastReceiveTime = 0;
	/**
	 * Millis of the last sendPosRecord call, throttling retransmission to the RTRI interval.
	 */
	private long lastRetransRecordCheckTime = 0;

	private WeakReference<Socket> mSocket;

	/**
	 * Runs once per process; later calls are ignored because isStarted stays true. The health
	 * thread starts before the handlers exist, but lastReceiveTime was just reset, so its first
	 * pass posts nothing. The socket opens last, so the reader and the initial heartbeat find
	 * every handler ready.
	 */
	public void startPos() {

		if (!isStarted) {

			// 每次启动时，超出上限的部分进行裁剪
			PosRecordManager.getInstance(activity).trimPosRecord(getSyvadorPosManage().getPosRecordKeepNums());
			
			isStarted = true;
			// 这里初始化加载服务器公钥。
			RSABigIntegerCoder.loadAllPublicKeyFromString(getSyvadorPosManage().getSharedSecret());

			// 再解析保存的黑名单到内存，待连接后自动更新
			List<Long> blacklist = loadBlacklist(SyvadorPosManage.getPosManager().getUsrBlackListSn());
			// A null result (no file or bad length) leaves the existing in-memory blacklist
			// untouched.
			if (blacklist != null) {
				QRCode.usrBlackList = blacklist;
			}

			// 初始化健康检查线程。
			lastReceiveTime = System.currentTimeMillis();
			mHealthCheckThread = new HealthCheckThread();
			mHealthCheckThread.start();

			// 初始化读服务器返回数据线程。
			mResponseThread = new HandlerThread("ResponseWork"
					+ System.currentTimeMillis());
			mResponseThread.start();
			// ReadThread posts one complete framed message per STATE_FROM_SERVER_OK; other what
			// codes are ignored.
			mResponseHandler = new Handler(mResponseThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case STATE_FROM_SERVER_OK:
						byte[] buffer = (byte[]) msg.obj;
						onPosResponse(buffer);
						break;

					default:
						break;
					}
				}
			};

			// 初始化主动发送数据线程。
			mSendThread = new HandlerThread("SendPosMsg"
					+ System.currentTimeMillis());
			mSendThread.start();
			// Every PosMsg from sendPosMessage lands here and is written to the socket by
			// doSendPosMessage.
			mSendHandler = new Handler(mSendThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					PosMsg posmsg = (PosMsg) msg.obj;
					doSendPosMessage(posmsg);
				}
			};

			// 初始化在线交易返回超时线程。
			mOnlineTradeThread = new HandlerThread("OnlineTrade"
					+ System.currentTimeMillis());
			mOnlineTradeThread.start();
			// A response message carries {record, result}; arrays of any other length are dropped.
			mOnlineTradeHandler = new Handler(mOnlineTradeThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == MSG_ONLINE_TRADE_AUTH_TIMEOUT) {
						PosRecord record = (PosRecord) msg.obj;
						dowithOnlineTradeTimeout(record);
					} else if (msg.what == MSG_ONLINE_TRADE_AUTH_RESPONSE) {
						Object[] objs = (Object[]) msg.obj;
						if (objs.length == 2) {
							PosRecord record = (PosRecord) objs[0];
							byte result = (Byte) objs[1];
							dowithOnlineTradeResponse(record, result);
						}
					}
				}
			};

			// 初始化pos请求数据线程。
			mRequestThread = new HandlerThread("Request"
					+ System.currentTimeMillis());
			mRequestThread.start();
			// The key step compares against the stored maximum again, because a key reply may
			// already have brought it up to date.
			mRequestHandler = new Handler(mRequestThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == MSG_TYPE_HEARTBEAT) {
						sendHeartBeat();
					} else if (isConnectCheckok) {
						if (msg.what == MSG_TYPE_POSRECORD) {
							sendPosRecord();
						} else if (msg.what == MSG_TYPE_PUBLICKEY) {
							// 服务器端公钥版本号与本地不一致时，从服务器更新本地公钥
							long posMaxPkSn = SyvadorPosManage.getPosManager().getMaxPublicKeySn();
							// Still behind: fetch the next missing key. When equal, the flag is
							// cleared so key replies stop queueing further steps.
							if (mServerMaxPkSn != posMaxPkSn) {
								isUpdatingPublicKey = true;
								updatePublicKeyFromServer(mServerMaxPkSn, posMaxPkSn);
							} else {
								isUpdatingPublicKey = false;
							}
						}
					}
				}
			};

			// 线程中初始化连接。
			new InitSocketThread().start();

			// The config JSON includes the device key, so it is masked before logging.
			Log.i(TAG_CONNECT,
					"Syvador is ready!Current config=" + hideDeviceKey(getConfigAsJSON()));
		}
	}

	/**
	 * Loops until isStopped, sleeping HCI ms each pass. Each pass either reconnects after long
	 * silence or asks mRequestHandler for a retransmission or heartbeat. Every exception is
	 * swallowed so the loop keeps running.
	 */
	class HealthCheckThread extends Thread {

		private boolean isStopped = false;

		public HealthCheckThread() {
			setName("HealthCheckThread" + System.currentTimeMillis());
		}

		@Override
		public void run() {
			super.run();
			// isStopped is never set in the code shown, so the loop runs for the life of the
			// process.
			while (!isStopped) {
				try {
					// 如果socket出问题，进行重连
					if (System.currentTimeMillis() - lastReceiveTime >= getSyvadorPosManage()
							.getHeartbeatIntervalMs()
							* getSyvadorPosManage().getHeartbeatNoresponseout()) {
						Log.i(TAG_HEARTBEAT, "\u5df2\u7ecf\u5f88\u4e45\u6ca1\u6709\u6536\u5230POS\u670d\u52a1\u5668\u6d88\u606f\u4e86,\u81ea\u52a8\u91cd\u8fde...");

						 // Reset first so the next reconnect attempt is spaced a full timeout
						 // later even when this connect fails; InitSocketThread itself never
						 // retries.
						 lastReceiveTime = System.currentTimeMillis();
						 isConnectCheckok = false;

						try {
							// 清空各线程的待处理消息
							if (mRequestThread != null) {
								mRequestHandler.removeMessages(MSG_TYPE_HEARTBEAT);
								mRequestHandler.removeMessages(MSG_TYPE_POSRECORD);
								mRequestHandler.removeMessages(MSG_TYPE_PUBLICKEY);
							}

							if (mResponseThread != null) {
								mResponseHandler
										.removeMessages(STATE_FROM_SERVER_OK);
							}
							if (mSendThread != null) {
								mSendHandler.removeMessages(MSG_SEND_MSG);
							}

							// release stops the reader loop and closes its socket, which makes a
							// blocking read in it fail and end the thread.
							if (mReadThread != null) {
								mReadThread.release();
							}

							releaseLastSocket(mSocket);
						} catch (Exception e) {
						}

						// 重新连接
						new InitSocketThread().start();
					} else {
						// 交给mRequestHandler重传记录或发送心跳
						int msgWhat = -1;
						// Retransmission wins over a heartbeat when both are due. When neither
						// timer has elapsed, nothing is posted this pass.
						if (isConnectCheckok
								&& System.currentTimeMillis()
										- lastRetransRecordCheckTime >= getSyvadorPosManage()
										.getRetransRecordIntervalMs()) {
							msgWhat = MSG_TYPE_POSRECORD;
						} else if (System.currentTimeMillis() - lastReceiveTime >= getSyvadorPosManage()
								.getHeartbeatIntervalMs()) {
							msgWhat = MSG_TYPE_HEARTBEAT;
						}

						if (msgWhat != -1) {
							mRequestHandler.sendEmptyMessage(msgWhat);
						}
					}

					Thread.sleep(getSyvadorPosManage().getHealthCheckIntervalMs());
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Closes input, output and then the socket; if a half-close throws, it still tries a plain
	 * close. A null reference or an already closed socket does nothing.
	 */
	private void releaseLastSocket(WeakReference<Socket> mSocket2) {

		if (mSocket2 != null) {

			Socket lastSocket = mSocket2.get();
			try {
				if (lastSocket != null && !lastSocket.isClosed()) {
					lastSocket.shutdownInput();
					lastSocket.shutdownOutput();

					InputStream is = lastSocket.getInputStream();
					OutputStream os = lastSocket.getOutputStream();
					is.close();
					os.close();

					lastSocket.close();
				}

			} catch (IOException e) {
				// 半关闭失败时仍要关闭socket
				try {
					lastSocket.close();
				} catch (IOException e1) {
				}
			}
			lastSocket = null;
			mSocket2 = null;
		}
	}

	/**
	 * Connects off the calling thread, because the Socket constructor blocks. A failure is only
	 * logged, and the next health-check timeout starts another attempt.
	 */
	class InitSocketThread extends Thread {
		public InitSocketThread() {
			setName("InitSocketThread" + System.currentTimeMillis());
		}

		@Override
		public void run() {
			super.run();
			try {
				initSocket(); // 执行连接服务器操作。
			} catch (Exception e) {
				Log.i(TAG_CONNECT, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25!+cause:" + e.getMessage());
			}
		}
	}

	/**
	 * Sends at most one overdue record per call, chosen by the store using the TTO timeout. The
	 * return value only says whether the message was queued to the send thread.
	 */
	private boolean sendPosRecord() {
		boolean sendOk = false;
		// Stamped before the query so an empty result still resets the retransmission timer.
		lastRetransRecordCheckTime = System.currentTimeMillis();
		PosRecord record = PosRecordManager.getInstance(activity)
				.querySendOvertimePosRecordItem(getSyvadorPosManage()
						.getTransactionTimeout());

		if (record != null) {
			isSynchronizeRecord = true;
			PosTradeRequestMsg tradeRM = PosTradeRequestMsg
					.fromPosRecord(record);
			tradeRM.setPosVer(QRCode.SDK_VERSION);
			tradeRM.setPosStatus(SyvadorPosManage.getPosDeviceStatus());
			// Signing stamps the current time, so a retransmitted record carries a fresh posTime
			// and signature rather than those from its first send.
			setPosRequestSign(tradeRM);

			sendOk = sendPosMessage(tradeRM);
		} else {
			isSynchronizeRecord = false;
		}

		return sendOk;
	}

	/**
	 * Builds a heartbeat with SDK version, device status, position and POS id, signed like every
	 * other request; the reply drives key, blacklist and config sync.
	 */
	private boolean sendHeartBeat() {
		PosHeartBeatRequestMsg heartBR = new PosHeartBeatRequestMsg();
		PosLocation loc = getSyvadorPosDevice().getPosLocation();
		heartBR.setPosVer(QRCode.SDK_VERSION);
		heartBR.setPosStatus(SyvadorPosManage.getPosDeviceStatus());
		heartBR.setPosLng(loc.getLongitude());
		heartBR.setPosLat(loc.getPosLatitude());
		heartBR.setPosid(getSyvadorPosManage().getPosID());

		setPosRequestSign(heartBR);

		return sendPosMessage(heartBR);
	}

	/**
	 * Throws when the host cannot be reached; the caller only logs. Nagle is disabled so small
	 * framed messages leave at once.
	 */
	private void initSocket() throws UnknownHostException, IOException {
		String host = getSyvadorPosDevice().getHost();
		int port = getSyvadorPosDevice().getPort();
		Log.i(TAG_CONNECT, "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668,host=[" + host + "]" + "port=[" + port + "]");

		// 这里如果服务器未启动应该会抛异常
		Socket socket = new Socket(host, port);
		socket.setTcpNoDelay(true); // 使tcp客户端不延时发送数据。(关闭Nagle算法)
		// mSocket is what doSendPosMessage writes to; the reader thread keeps its own reference to
		// the same socket.
		mSocket = new WeakReference<Socket>(socket);

		// 启动读取服务器端返回数据线程
		mReadThread = new ReadThread(socket);
		mReadThread.start();

		// 先发送一次心跳同步信息。
		mRequestHandler.sendEmptyMessage(MSG_TYPE_HEARTBEAT);
	}

	/*
	 * 这里当循环读的时候，一有数据来了就push messaget to ResponseHandler，
	 * 然后用线消息队列来保序.
	 */
	public class ReadThread extends Thread {

		private WeakReference<Socket> mWeakSocket;
		private boolean isStart = true;

		public ReadThread(Socket socket) {
			mWeakSocket = new WeakReference<Socket>(socket);
			setName("ReadPosMsg" + System.currentTimeMillis());
		}

		/**
		 * Called from the health thread; clearing isStart ends the read loop after the current
		 * read returns or fails.
		 */
		public void release() {
			isStart = false;
			releaseLastSocket(mWeakSocket);
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			super.run();
			Socket socket = mWeakSocket.get();

			if (null != socket) {
				InputStream is;
				try {
					is = socket.getInputStream();
					// Bytes from successive reads collect in pending, because a TCP read can end
					// in the middle of a message or hold several.
					byte[] buffer = new byte[4096];
					byte[] pending = new byte[0];
					int len;

					while (!socket.isClosed() && !socket.isInputShutdown()
							&& isStart
							&& ((len = is.read(buffer)) != -1)) {

						if (len > 0 && mResponseHandler != null) {
							// 按消息头中的长度切出完整的消息逐条处理，不完整的留到下次读取
							pending = Arrays.copyOf(pending, pending.length + len);
							System.arraycopy(buffer, 0, pending, pending.length - len, len);
							int msgLen;
							// A frame is a fixed header plus the data length stored in it. With
							// header size H and declared length 4, a pending buffer of H+10 bytes
							// yields one message of H+4 bytes and keeps 6 bytes for the next read.
							while (pending.length >= PosMsg.MAX_MSG_BYTES_WITHOUT_DATA
									&& pending.length >= (msgLen = PosMsg.MAX_MSG_BYTES_WITHOUT_DATA + new PosMsg(pending).getLen())) {
								Message msg = Message.obtain();
								// Each posted frame is its own copy, because pending is replaced
								// as frames are cut off.
								msg.obj = Arrays.copyOf(pending, msgLen);
								msg.what = STATE_FROM_SERVER_OK;
								mResponseHandler.sendMessage(msg);
								pending = Arrays.copyOfRange(pending, msgLen, pending.length);
							}
						}
					}
				} catch (Exception e) {
					// Ends the reader; reconnecting is left to the health check after the silence
					// timeout.
					Log.i(TAG_CONNECT, "\u54cd\u5e94\u670d\u52a1\u5668\u6d88\u606f\u5904\u7406\u5f02\u5e38!cause=" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Validates a scanned code in order: device ready, 5-second repeat, duplicate order, reuse
	 * window. It then stores a record with status 1, applies setting codes, queues the trade
	 * message, and for online-auth codes arms a timeout of OAT seconds. Every rejection returns
	 * early with its error code set in the result.
	 */
	public PosResult onPosScan(String barcode) {
		PosResult result = new PosResult();
		QRCode qrcode = PosScanManager.getInstance().posScan(result, barcode);

		if (qrcode != null) {
			String deviceID = getSyvadorPosDevice().getDeviceID();
			byte qrtype = qrcode.getType();
			// 没有初始化的设备只能扫POS设置二维码
			if (QRCode.TRADE_TYPE_SET_POS != qrtype && QRCode.DEFAULT_DEVICEID.equals(deviceID)) {
				result.setResult(PosResult.QRERR_DEVICENOTREADY);
				Log.i(TAG_TRADE, "\u8bbe\u5907\u5c1a\u672a\u521d\u59cb\u5316,\u4e0d\u80fd\u63a5\u6536\u975ePOS\u8bbe\u7f6e\u4e8c\u7ef4\u7801!.barcode:" + barcode + "cause="
						+ result.getResult());
				return result;
			}

			// 防止绿色码连刷
			long curTime = System.currentTimeMillis() / 1000;
			// Only auto-refreshed codes from the same user UUID are rejected, and only when within
			// 5 seconds of the previous accepted scan; for example, scans at seconds 100 and 105
			// match, 100 and 106 do not.
			if (curTime - lastScanTime <= 5 && qrcode.isAutoRefreshCreate()) {
				byte[] curTradeUUID = qrcode.getUserUUIDBytes();
				if (Arrays.equals(lastQRTradeUserUuid, curTradeUUID)) {
					result.setResult(PosResult.QRERR_DUPLICATE);
					Log.i(TAG_TRADE, "5\u79d2\u5185\u91cd\u590d\u5237\u7801.barcode:" + barcode + "cause="
							+ result.getResult());
					return result;
				}
			}

			String orderNo = qrcode.getTradeOrderNumber();
			// 重复条码检查
			if (isExistBarcode(orderNo,
					QRCode.TRADE_TYPE_BUS_TICKET == qrtype
							&& qrcode.isOnlineAuthOfflineCreate())) {
				result.setResult(PosResult.QRERR_DUPLICATE);
				Log.i(TAG_TRADE, "\u91cd\u590d\u6761\u7801\u5df2\u5931\u6548.barcode:" + barcode + "cause="
						+ result.getResult());
				return result;
			}

			// 重用防重检查
			String reuseOrder = qrcode.getReuseOrderNumber();
			int reuseInterval = qrcode.getReuseInterval();
			if (reuseInterval != 0 && isExistReuseOrder(reuseOrder, reuseInterval)) {
				result.setResult(PosResult.QRERR_DUPLICATE);
				Log.i(TAG_TRADE, reuseInterval
						+ "\u5206\u949f\u5185\u4e0d\u5141\u8bb8\u91cd\u590d\u5237\u7801.barcode:" + barcode + "cause="
						+ result.getResult());
				return result;
			}

			// Ids are seconds since the epoch and double as the record timestamp.
			long recordId = curTime;
			// While the record is built, no pending timeout or reply can match lastRecordID, so
			// none of them answers the device for an older record.
			lastRecordID = -1;

			PosRecord record = new PosRecord();
			record.id = recordId;
			record.areaCode = getSyvadorPosManage().getAreaCode();
			record.busCompany = getSyvadorPosManage().getBusCompany();
			record.subCompany = getSyvadorPosDevice().getSubCompany();
			record.busRoadTeam = getSyvadorPosDevice().getBusRoadTeam();
			record.deviceID = getSyvadorPosDevice().getDeviceID();
			record.lineNo = getSyvadorPosDevice().getLineNo();
			record.busNo = getSyvadorPosDevice().getBusNo();
			record.dirverNo = getSyvadorPosDevice().getDriverNo();
			record.signTime = getSyvadorPosDevice().getSignTime();
			record.priceMode = getSyvadorPosDevice().getPriceMode();

			// Single tickets carry their own price; all other types use the device's configured
			// marked price.
			if (qrcode instanceof QRSingleTicket) {
				// 这里POS记录中的markedPrice用来记录动态的单次票的金额
				record.markedPrice = ((QRSingleTicket) qrcode).getTicketPrice();
			} else {
				record.markedPrice = getSyvadorPosDevice().getMarkedPrice();
			}

			PosLocation loc = getSyvadorPosDevice().getPosLocation();
			record.posLng = loc.getLongitude();
			record.posLat = loc.getPosLatitude();
			record.timestamp = recordId;
			record.tradeOrderNumber = orderNo;
			record.reuseOrderNumber = reuseOrder;
			record.flag = qrcode.getFlag();
			record.type = qrtype;
			record.trbody = qrcode.getTradeBody();
			record.signature = qrcode.getSignature();
			record.status = 1; // 假定状态都是待发送的

			if (qrcode instanceof QRBusCard) {
				QRBusCard busCard = (QRBusCard) qrcode;
				record.subType = busCard.getCardType();
				record.discount = busCard.getDiscount();
			} else if (qrcode instanceof QRMonthTicket) {
				QRMonthTicket monthTicket = (QRMonthTicket) qrcode;
				record.subType = monthTicket.getTicketType();
			}

			// Saved before sending, so a crash or lost send leaves a status-1 record for the
			// retransmission scan to pick up.
			savePosRecord(record);

			// 模拟加数据测试
			if (getSyvadorPosManage().getDebug()) {
				// 调试模式下额外写入1000条历史记录
				for (int i = 0; i < 1000; i++) {
					// Debug copies: for recordId 1700000000 and i=0 the id is 1700000000001 and
					// the timestamp 1699999000; status 0 marks them done, and the original id and
					// status are restored afterwards.
					record.id = recordId * 1000 + i + 1;
					record.status = 0;
					record.timestamp = recordId - 1000 + i;
					savePosRecord(record);
				}
				record.id = recordId;
				record.status = 1;
				Log.i(TAG_TRADE,
						"\u4ea4\u6613\u8bb0\u5f55\u603b\u6761\u6570:recordTotalNum="
								+ PosRecordManager.getInstance(activity)
										.getRecordTotalNum());
			}

			lastRecordID = recordId;

			result.setRecord(record);
			result.setResult(PosResult.SUCCESS);

			// 该类型需要申请二维码的在这里申请
			if (!record.isOnlineAuth() && QRCode.isNeedApplyPosQRCodeType(qrtype)) {
				applyPosQRCode(qrcode);
			}

			// 记录最后刷的场景
			lastScanTime = curTime;
			// Kept for the 5-second repeat check on the next scan.
			System.arraycopy(record.trbody, QRCode.QR_TRADE_USERUUID_POS,
					lastQRTradeUserUuid, 0, QRCode.QR_TRADE_USERUUID_LEN);

			PosTradeRequestMsg tradeRM = PosTradeRequestMsg
					.fromPosRecord(record);

			tradeRM.setPosVer(QRCode.SDK_VERSION);
			tradeRM.setPosStatus(SyvadorPosManage.getPosDeviceStatus());
			setPosRequestSign(tradeRM);

			sendPosMessage(tradeRM);

			if (record.isOnlineAuth()) {

				if (mOnlineTradeHandler != null) {
					Message msg = new Message();
					msg.what = MSG_ONLINE_TRADE_AUTH_TIMEOUT;
					msg.obj = record;

					// The delay is OAT seconds converted to ms; a matching trade reply removes
					// this message before it fires.
					mOnlineTradeHandler.sendMessageDelayed(msg,
							getSyvadorPosManage().getOnlineAuthTimeout() * 1000);
				} else {
					dowithOnlineTradeTimeout(record);
				}
			}

			return result;
		} else {
			// 二维码读取为空
			Log.i(TAG_TRADE, "qr genBusQrcode failure[\u4e8c\u7ef4\u7801\u7ed3\u6784\u4f53\u4e0d\u6b63\u786e], qrcode=" + barcode
					+ ",cause=" + result.getResult());
		}

		// 不正确的二维码
		return result;
	}

	/**
	 * Runs when no reply arrived within OAT seconds. For the newest record it either falls back to
	 * offline (saved again under id-1 with the offline flag and reported as success) or reports
	 * ACK_FAILURE. In every case the original id is set to status 2, so a late reply can see the
	 * timeout.
	 */
	private void dowithOnlineTradeTimeout(PosRecord record) {
		long onlineRecordId = record.id;
		if (record.id == lastRecordID) {
			if (record.isOnlineAuth2Offline()) {
				// 回调调度POS二维码服务
				record.id = record.id - 1;
				record.flag |= QRCode.QR_FLAG_OFFLINE_AUTH;
				record.status = 1;
				savePosRecord(record);

				getSyvadorPosDevice().dowithPosRecordReply(record, PosResult.SUCCESS);
			} else {
				// 回调调度POS二维码服务
				getSyvadorPosDevice().dowithPosRecordReply(record, PosResult.ACK_FAILURE);
			}
		}

		Log.i(TAG_TRADE, "online trade timeout rollbacking, record id="
				+ onlineRecordId);
		PosRecordManager.getInstance(activity).updatePosRecordItemStatusByID(
				onlineRecordId, 2);
	}

	/**
	 * record was reloaded from the store by id, so its status shows whether the timeout already
	 * fired (2) or not (1).
	 */
	private void dowithOnlineTradeResponse(PosRecord record, byte result) {
		if (record.status == 2) {
			PosRecordManager.getInstance(activity)
					.updatePosRecordItemStatusByID(record.id, -1);
			Log.i(TAG_TRADE, "online trade rollbacked, record id=" + record.id
					+ ",result=" + result);
		} else if (record.status == 1) {
			long curTime = System.currentTimeMillis();
			// Replies within OAT seconds for the newest record are reported normally. For example,
			// with OAT 10 a reply 4 s after the scan is reported; 15 s after is not.
			if (((curTime / 1000)) - record.timestamp < getSyvadorPosManage()
					.getOnlineAuthTimeout()
					&& record.id == lastRecordID) {
				// 在线纯粹交易一切照旧，先把结果给用户，后面再做处理
				getSyvadorPosDevice().dowithPosRecordReply(record, result);
				PosRecordManager.getInstance(activity)
						.updatePosRecordItemStatusByID(record.id, 0);
				byte qrType = BEByteUtil.int2OneByte(record.type);
				// 如果是成功刷码，则检查刷码二维码是否需要申请已扫码二维码
				if (result == 0) {
					if (QRCode.isNeedApplyPosQRCodeType(qrType)) {
						QRCode qrcode = QRCode.genQrcodeByType(qrType,
								record.trbody);
						// 该类型需要申请二维码的在这里申请
						applyPosQRCode(qrcode);
					}
					Log.i(TAG_TRADE,
							"online trade success, record id=" + record.id);
				} else {
					Log.i(TAG_TRADE, "online trade failure, record id="
							+ record.id + ",result=" + result);
				}

			} else {
				// 交易时间超出超时限制，给用户状态并且考虑把pos记录回滚
				if (((curTime / 1000)) - record.timestamp < 2 * getSyvadorPosManage()
						.getOnlineAuthTimeout()
						&& record.id == lastRecordID) {
					// 回调调度POS二维码服务
					getSyvadorPosDevice().dowithPosRecordReply(record, PosResult.ACK_FAILURE);
				}

				// 如果是成功，posrecord改成回滚
				if (result == 0) {
					Log.i(TAG_TRADE, "online trade rollbacking, record id="
							+ record.id + ",result=" + result);
					PosRecordManager.getInstance(activity)
							.updatePosRecordItemStatusByID(record.id, 2);
				} else {
					Log.i(TAG_TRADE, "online trade server failure, record id="
							+ record.id + ",result=" + result);
					PosRecordManager.getInstance(activity)
							.updatePosRecordItemStatusByID(record.id, -1);
				}
			}

		}
	}

	/**
	 * Seconds of the last accepted scan; together with lastQRTradeUserUuid it drives the 5-second
	 * repeat check in onPosScan.
	 */
	long lastScanTime = 0;
	private byte[] lastQRTradeUserUuid = new byte[QRCode.QR_TRADE_USERUUID_LEN];

	/**
	 * Matches a trade reply to its stored record by id. Online-auth records are handed to the
	 * online-trade thread; all other records are marked done with status 0. Each reply also trims
	 * records older than PRKD days.
	 */
	private void dowithPosRecordReply(PosTradeResponseMsg ptrmsg) {
		long recordId = ptrmsg.getRecordID();
		byte result = ptrmsg.getTradeResult();

		// 通过Id检索POS记录，并把这里的内容作为回复pos扫码二维码服务的介质.
		PosRecord record = PosRecordManager.getInstance(activity)
				.queryPosRecordItemByRecordID(recordId);
		if (record != null) {

			if (record.isOnlineAuth() && mOnlineTradeHandler != null) {
				// 如果是最新的记录，清消息队列的在线交易扣款超时
				if (record.id == lastRecordID) {
					mOnlineTradeHandler
							.removeMessages(MSG_ONLINE_TRADE_AUTH_TIMEOUT);
				}

				// 回调业务，同步在途交易处理状况
				Message msg = new Message();
				msg.what = MSG_ONLINE_TRADE_AUTH_RESPONSE;
				// Posted to the same thread as the timeout, so rollback and response handling
				// never overlap.
				msg.obj = new Object[] { record, result };
				mOnlineTradeHandler.sendMessage(msg);
			} else {
				// 完成扫码动作
				PosRecordManager.getInstance(activity)
						.updatePosRecordItemStatusByID(record.id, 0);
			}

			long oneDaySecs = 24 * 60 * 60;
			// For example, with PRKD 7 records before now minus 604800 s are trimmed.
			long startTimeT = System.currentTimeMillis() / 1000 - oneDaySecs
					* getSyvadorPosManage().getPosRecordKeepDays();
			PosRecordManager.getInstance(activity)
					.trimPosRecordByTimestamp(startTimeT);
			if (SyvadorPosManage.getPosManager().getDebug()) {
				Log.i(TAG_TRADE, "\u4ea4\u6613\u8bb0\u5f55\u603b\u6761\u6570:recordTotalNum="
						+ PosRecordManager.getInstance(activity)
								.getRecordTotalNum());
			}

		} else {
			Log.e(TAG_TRADE, "dowithPosRecordReply failure[\u4e8c\u7ef4\u7801\u627e\u4e0d\u5230], record id="
					+ recordId);
		}
	}

	/**
	 * Compares server versions with local ones and starts any needed sync. Key fetching runs on
	 * the request thread, the blacklist update inline, and the config request repeats on every
	 * heartbeat until a config reply is applied.
	 */
	private void dowithPosHeartBeatReply(PosHeartBeatResponseMsg hbrmsg) {
		// 服务器端公钥版本号与本地不一致时，请求更新本地公钥
		mServerMaxPkSn = hbrmsg.getPublicKeyOrder();

		long posMaxPkSn = SyvadorPosManage.getPosManager().getMaxPublicKeySn();

		if (mServerMaxPkSn != posMaxPkSn && mRequestHandler != null) {
			mRequestHandler.sendEmptyMessage(MSG_TYPE_PUBLICKEY);
		}

		// 黑名单更新维护
		if (!GetterUtil
				.isEmpty(SyvadorPosManage.getPosManager().getBlacklistUrl())) {
			long serverBlacklistVersion = hbrmsg.getBlacklistVersion();
			long posUsrBlackListSn = SyvadorPosManage.getPosManager()
					.getUsrBlackListSn();
			// Version 0 from the server means no blacklist is offered, so nothing is downloaded.
			if (serverBlacklistVersion != 0L
					&& serverBlacklistVersion != posUsrBlackListSn) {
				updateUsrBlackListFromServer(serverBlacklistVersion,
						posUsrBlackListSn);
			}
		}

		// 配置同步
		if (posConfigNotSync) {
			long posConfigVersion = SyvadorPosManage.getPosManager()
					.getPosConfigSn();
			updatePosConfigFromServer(posConfigVersion);
		}
	}

	/**
	 * Only queues the message for the send thread; true means it was queued, not written, and it
	 * is false before startPos has made the handler.
	 */
	public boolean sendPosMessage(PosMsg posmsg) {
		boolean sendOk = false;
		if (mSendHandler != null) {
			Message msg = new Message();
			msg.what = MSG_SEND_MSG;
			msg.obj = posmsg;
			sendOk = mSendHandler.sendMessage(msg);
		}
		return sendOk;
	}

	/**
	 * Runs on the send thread. It returns false without writing when there is no socket, it is
	 * closed or output is shut down, or the write throws. Failures are only logged; retransmission
	 * relies on the stored record status.
	 */
	public boolean doSendPosMessage(PosMsg posmsg) {
		boolean sendOk = false;
		Socket socket = null;
		if (mSocket != null && mSocket.get() != null) {
			socket = mSocket.get();
			try {
				if (socket.isClosed() || socket.isOutputShutdown()) {
					Log.i(TAG_CONNECT, "\u8fde\u63a5\u5173\u95ed,\u53d1\u9001\u6d88\u606f\u5931\u8d25\uff1a" + posmsg.toString()
							+ "\r\n\u6d88\u606f\u5185\u5bb9:\r\n"
							+ getRequestMsgContent(posmsg));
					return sendOk;
				}

				OutputStream os = socket.getOutputStream();
				os.write(posmsg.getBytes());
				os.flush();
			} catch (IOException e) {
				Log.i(TAG_CONNECT, "\u8fde\u63a5\u5173\u95ed,\u53d1\u9001\u6d88\u606f\u5931\u8d25\uff1a" + posmsg.toString()
						+ "\r\n\u6d88\u606f\u5185\u5bb9:\r\n" + getRequestMsgContent(posmsg));

				return sendOk;
			}

			// The log tag follows the message type so each flow can be filtered separately.
			String tag = null;
			if (posmsg instanceof PosTradeRequestMsg) {
				tag = TAG_TRADE;
			} else if (posmsg instanceof PosHeartBeatRequestMsg) {
				tag = TAG_HEARTBEAT;
			} else if (posmsg instanceof PosPublicKeyRequestMsg) {
				tag = TAG_PUBLICKEY;
			} else if (posmsg instanceof PosConfigRequestMsg) {
				tag = TAG_CONFIG;
			} else {
				tag = TAG_CONNECT;
			}

			Log.i(tag, "\u53d1\u9001\u6d88\u606f\u6210\u529f\uff1a" + posmsg.toString() + "\r\n\u6d88\u606f\u5185\u5bb9:\r\n"
					+ getRequestMsgContent(posmsg));

			sendOk = true;
		} else {
			Log.i(TAG_CONNECT, "\u8fde\u63a5\u5173\u95ed,\u53d1\u9001\u6d88\u606f\u5931\u8d25\uff1a" + posmsg.toString() + "\r\n\u6d88\u606f\u5185\u5bb9:\r\n"
					+ getRequestMsgContent(posmsg));
		}

		return sendOk;
	}

	/**
	 * Hex dump for logs. Config requests are cut at PCRM_CONFIG_POS so the config body, which
	 * holds the device key, is left out.
	 */
	private String getRequestMsgContent(PosMsg posmsg) {
		String result = "";
		byte[] obuffer = posmsg.getBytes();

		// 配置请求的内容带设备密钥，日志只记到内容之前
		result = HexStrUtil.bytesToHexPerfectString(obuffer, posmsg instanceof PosConfigRequestMsg
				? PosConfigRequestMsg.PCRM_CONFIG_POS : obuffer.length);

		return result;
	}
	
	/**
	 * Collects the current device and manager settings under the same keys that
	 * applyJOGlobalSetting reads. If a put throws, the keys added so far are still returned.
	 */
	private String getConfigAsJSON() {
		JSONObject jo = new JSONObject();

		try {
			
			jo.put("HOST", getSyvadorPosDevice().getHost());
			jo.put("PORT", getSyvadorPosDevice().getPort());
			jo.put("DID", getSyvadorPosDevice().getDeviceID());
			jo.put("DKEY", getSyvadorPosManage().getDeviceKey());
			jo.put("AREA", getSyvadorPosManage().getAreaCode());
			jo.put("COM", getSyvadorPosManage().getBusCompany());
			jo.put("SCOM", getSyvadorPosDevice().getSubCompany());
			jo.put("TEAM", getSyvadorPosDevice().getBusRoadTeam());
			jo.put("BUS", getSyvadorPosDevice().getBusNo());
			jo.put("DRIV", getSyvadorPosDevice().getDriverNo());
			jo.put("SIGN", getSyvadorPosDevice().getSignTime());
			jo.put("LINE", getSyvadorPosDevice().getLineNo());
			jo.put("PMOD", getSyvadorPosDevice().getPriceMode());
			jo.put("PRICE", getSyvadorPosDevice().getMarkedPrice());
			
			jo.put("HBI", getSyvadorPosManage().getHeartbeatInterval());
			jo.put("HCI", getSyvadorPosManage().getHealthCheckInterval());
			jo.put("RTRI", getSyvadorPosManage().getRetransRecordInterval());
			jo.put("HBNO", getSyvadorPosManage().getHeartbeatNoresponseout());
			jo.put("SDI", getSyvadorPosManage().getSynchronizeDataInterval());
			jo.put("OAT", getSyvadorPosManage().getOnlineAuthTimeout());
			jo.put("RCI", getSyvadorPosManage().getReconnectInterval());
			jo.put("TTO", getSyvadorPosManage().getTransactionTimeout());
			jo.put("PRKD", getSyvadorPosManage().getPosRecordKeepDays());
			jo.put("PRKN", getSyvadorPosManage().getPosRecordKeepNums());
			jo.put("BLUR", getSyvadorPosManage().getBlacklistUrl());
			jo.put("QRT", GetterUtil.bytes2Str(getSyvadorPosManage().getAcceptQRTypes()));
			jo.put("BLE", getSyvadorPosManage().getBLEConfig());
			jo.put("DEBUG", getSyvadorPosManage().getDebug());

		} catch (Exception e) {
		}

		return jo.toString();
	}

	/**
	 * 日志中不写出设备密钥
	 */
	private static String hideDeviceKey(String configJson) {
		// The regex keeps the key and opening quote and replaces the value, so {"DKEY":"abc"}
		// becomes {"DKEY":"********"}.
		return configJson.replaceAll("(\"DKEY\"\\s*:\\s*\")[^\"]*", "$1********");
	}
	
	/**
	 * Each blacklist version has its own file, e.g. version 12 gives blacklist12.bin, so an older
	 * version's file can be deleted on its own.
	 */
	private String getBlacklistFileName(long blackListSn) {
		
		return "blacklist" + String.valueOf(blackListSn) + ".bin";
	}

	/**
	 * Downloads the new version's file when it is missing. The version number is advanced only by
	 * a load, so a later heartbeat reporting the same version loads the file once it exists in the
	 * files directory.
	 */
	private void updateUsrBlackListFromServer(long serverBlacklistVersion,
			long posUsrBlackListSn) {

		String path = activity.getFilesDir().getPath();
		String popName = getBlacklistFileName(serverBlacklistVersion);
		String downloadUrl = SyvadorPosManage.getPosManager().getBlacklistUrl()
				+ getBlacklistFileName(serverBlacklistVersion) + "&citycode="
				+ SyvadorPosManage.getPosManager().getAreaCode() + "&companycode="
				+ SyvadorPosManage.getPosManager().getBusCompany() + "&posid="
				+ SyvadorPosManage.getPosDevice().getDeviceID();

		// 如果没有文件就下载，如果有文件就本地加载
		if (!FileUtil.isExist(path, popName)) {
			FileUtil.downLoad(activity, downloadUrl, popName);
		} else {
			loadBlackListFromFile(serverBlacklistVersion, posUsrBlackListSn);
		}
	}

	/**
	 * Applies only when the file parses: the list is sorted for binary search, published, the
	 * previous version's file is deleted and the new version stored. A bad file leaves everything
	 * as it was.
	 */
	private void loadBlackListFromFile(long serverBlacklistVersion,
			long posUsrBlackListSn) {
		List<Long> lst = loadBlacklist(serverBlacklistVersion);
		if (lst != null) {

			lst = FinderUtil.sortList(lst);

			QRCode.usrBlackList = lst;

			String file = getBlacklistFileName(posUsrBlackListSn);
			FileUtil.delete(activity, file);

			SyvadorPosManage.getPosManager().setUsrBlackListSn(
					serverBlacklistVersion);
		}
	}

	/**
	 * 加载文件数据 数据格式: {@code{userid1}{userid2}{userid3}...}
	 */
	public List<Long> loadBlacklist(long blackListSn) {

		// Each user id takes 8 bytes read with BEByteUtil.bytes2Long. For example, 24 bytes give 3
		// ids; 20 bytes are rejected with null; an empty file gives an empty list.
		String fileName = getBlacklistFileName(blackListSn);
		byte[] bytes = FileUtil.readFile(activity, fileName);

		if (bytes != null && bytes.length % 8 == 0) {
			long curUid = 0;
			List<Long> result = new ArrayList<Long>();

			for (int i = 0; i < bytes.length / 8; i++) {
				curUid = BEByteUtil.bytes2Long(bytes, i * 8, 8);
				result.add(curUid);
			}

			Log.i(TAG_BLACKLIST, "loadBlackListFromFile \u5b8c\u6210\u9ed1\u540d\u5355\u6587\u4ef6\u5185\u5bb9\u52a0\u8f7d, total users ="
					+ (bytes.length / 8));

			return result;
		} else if (bytes != null) {
			Log.e(TAG_BLACKLIST, "loadBlackListFromFile failure[\u9ed1\u540d\u5355\u6587\u4ef6\u5185\u5bb9\u4e0d\u6b63\u786e], bytes.length="
					+ bytes.length);
		} else {
			Log.i(TAG_BLACKLIST, "loadBlackListFromFile \u5b8c\u6210[\u9ed1\u540d\u5355\u6587\u4ef6\u5185\u5bb9\u4e3a\u7a7a]");
		}

		return null;
	}

	/**
	 * 更新到文件
	 * 
	 * 黑名单为空就删除文件
	 * 
	 */
	public void saveToBlackListFile() {

		// Writes to the file of the currently stored version, the same file loadBlacklist reads at
		// startup.
		String fileName = getBlacklistFileName(SyvadorPosManage
				.getPosManager().getUsrBlackListSn());
		if (QRCode.usrBlackList == null || QRCode.usrBlackList.size() == 0) {
			FileUtil.delete(activity, fileName);
			return;
		}

		// 8 bytes per id, the same layout loadBlacklist reads.
		byte[] bytes = new byte[QRCode.usrBlackList.size() * 8];

		long uuid = 0;
		for (int i = 0; i < QRCode.usrBlackList.size(); i++) {
			uuid = QRCode.usrBlackList.get(i);

			BEByteUtil.long2Bytes(uuid, bytes, i * 8);
		}

		FileUtil.writeBytesToFile(activity, bytes, fileName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Sends the full local config JSON, device key included, with the stored config version; the
	 * server answers with a PosConfigResponseMsg.
	 */
	private void updatePosConfigFromServer(long posConfigVersion) {

		String allConfigStr = getConfigAsJSON();
		byte[] configContent = allConfigStr.getBytes();
		PosConfigRequestMsg configMsg = new PosConfigRequestMsg(configContent);
		configMsg.setPosConfig(configContent);
		configMsg.setPosConfigLen(configContent.length);

		configMsg.setPosVer(QRCode.SDK_VERSION);
		configMsg.setPosStatus(SyvadorPosManage.getPosDeviceStatus());
		configMsg.setPosid(getSyvadorPosManage().getPosID());
		configMsg.setPosConfigVersion(posConfigVersion);
		setPosRequestSign(configMsg);
		sendPosMessage(configMsg);
	}
	
	/**
	 * Applies the server config; only a fully successful apply clears posConfigNotSync and stores
	 * the new version. Any parse or apply error leaves the flag set, so the next heartbeat sends
	 * the config request again.
	 */
	private void dowithPosConfigReply(PosConfigResponseMsg configReply) {
	
		String allConfigStr = configReply.getPosConfig();
	
		if (allConfigStr != null && allConfigStr.length() != 0) {
	
			boolean isErrorOccur = false;
	
			try {
				JSONObject allConfigJO = new JSONObject(allConfigStr);
	
				// applyJOGlobalSetting returns true on error, so true here means failure.
				if (applyJOGlobalSetting(allConfigJO)) {
					isErrorOccur = true;
				}
	
			} catch (Exception e) {
				isErrorOccur = true;
			}
	
			if (!isErrorOccur) {
				posConfigNotSync = false;
				long posConfigVersion = configReply.getPosConfigVersion();
				SyvadorPosManage.getPosManager().setPosConfigSn(posConfigVersion);
				Log.i(TAG_CONFIG,
						"dowithPosConfigReply success[POS\u914d\u7f6e\u66f4\u65b0\u5b8c\u6210], cfgSn="
								+ posConfigVersion + ",allConfigStr="
								+ hideDeviceKey(allConfigStr));
			}
		} else {
			Log.e(TAG_CONFIG,
					"dowithPosConfigReply failure[\u914d\u7f6e\u5185\u5bb9\u957f\u5ea6\u9519\u8bef], configJsonStr.length=0");
		}
	}
	
	/**
	 * Applies each known key in the map's order and returns true on error; unknown keys are
	 * ignored. Only a bad QRT value counts as an error, and it stops the loop, so entries after it
	 * are not applied. Integer settings pass the current value as the fallback to GetterUtil.
	 */
	public boolean applyJOGlobalSetting(JSONObject configJSONObject) {
	
		boolean isErrorOccur = false;
		Map<?, ?> configMap = QRGlobalSetting
				.genConfigFromJSONObject(configJSONObject);
	
		for (Map.Entry<?, ?> entry : configMap.entrySet()) {
	
			String key = (String) entry.getKey();
			String strValue;
			int intValue;
			
			if (key.equals("HOST")) {
				
				strValue = GetterUtil.getString(entry.getValue());
				// Text settings are skipped when null or made only of '-', e.g. "---" keeps the
				// current host.
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					getSyvadorPosDevice().setHost(strValue);
				}
			} else if (key.equals("PORT")) {

				intValue = GetterUtil.getInteger(entry.getValue());
				getSyvadorPosDevice().setPort(intValue);

			} else if (key.equals("AREA")) {

				strValue = GetterUtil.getString(entry.getValue());
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					getSyvadorPosManage().setAreaCode(strValue);
				}
			} else if (key.equals("COM")) {

				strValue = GetterUtil.getString(entry.getValue());
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					getSyvadorPosManage().setBusCompany(strValue);
				}
			} else if (key.equals("DID")) {

				strValue = GetterUtil.getString(entry.getValue());
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					getSyvadorPosDevice().setDeviceID(strValue);
				}
			} else if (key.equals("DKEY")) {

				strValue = GetterUtil.getString(entry.getValue());
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					getSyvadorPosManage().setDeviceKey(strValue);
				}
			} else if (key.equals("PMOD")) {

				intValue = GetterUtil.getInteger(entry.getValue());
				getSyvadorPosDevice().setPriceMode(intValue);
			} else if (key.equals("PRICE")) {

				intValue = GetterUtil.getInteger(entry.getValue());
				getSyvadorPosDevice().setMarkedPrice(intValue);
			} else if (key.equals("LINE")) {

				strValue = GetterUtil.getString(entry.getValue());
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					getSyvadorPosDevice().setLineNo(strValue);
				}
			} else if (key.equals("BUS")) {

				strValue = GetterUtil.getString(entry.getValue());
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					getSyvadorPosDevice().setBusNo(strValue);
				}
			} else if (key.equals("DRIV")) {

				strValue = GetterUtil.getString(entry.getValue());
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					// A new driver number is stored with the current time in seconds.
					getSyvadorPosDevice().setDriverNo(strValue,
							System.currentTimeMillis() / 1000);
				}
			} else if (key.equals("SCOM")) {

				strValue = GetterUtil.getString(entry.getValue());
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					getSyvadorPosDevice().setSubCompany(strValue);
				}
			} else if (key.equals("TEAM")) {

				strValue = GetterUtil.getString(entry.getValue());
				if (strValue != null
						&& !HexStrUtil.isStringSameChar(strValue, '-')) {
					getSyvadorPosDevice().setBusRoadTeam(strValue);
				}
			} else if ("HBI".equals(key)) {

				int heartbeatInterval = GetterUtil.getInteger(
						entry.getValue(), getSyvadorPosManage()
								.getHeartbeatInterval());
				getSyvadorPosManage().setHeartbeatInterval(heartbeatInterval);
			} else if ("HCI".equals(key)) {

				int healthCheckInterval = GetterUtil.getInteger(
						entry.getValue(), getSyvadorPosManage()
								.getHealthCheckInterval());
				getSyvadorPosManage().setHealthCheckInterval(healthCheckInterval);
			} else if ("RTRI".equals(key)) {

				int retransRecordInterval = GetterUtil.getInteger(
						entry.getValue(), getSyvadorPosManage()
								.getRetransRecordInterval());
				getSyvadorPosManage().setRetransRecordInterval(
						retransRecordInterval);
			} else if ("HBNO".equals(key)) {

				int heartbeatNoresponseout = GetterUtil.getInteger(entry
						.getValue(), getSyvadorPosManage()
						.getHeartbeatNoresponseout());
				getSyvadorPosManage().setHeartbeatNoresponseout(
						heartbeatNoresponseout);
			} else if ("SDI".equals(key)) {

				int synchronizeDataInterval = GetterUtil.getInteger(
						entry.getValue(), getSyvadorPosManage()
								.getSynchronizeDataInterval());
				getSyvadorPosManage().setSynchronizeDataInterval(
						synchronizeDataInterval);
			} else if ("OAT".equals(key)) {

				int onlineAuthTimeout = GetterUtil.getInteger(entry.getValue(),
						getSyvadorPosManage().getOnlineAuthTimeout());
				getSyvadorPosManage().setOnlineAuthTimeout(onlineAuthTimeout);
			} else if ("RCI".equals(key)) {

				int reconnectInterval = GetterUtil.getInteger(entry.getValue(),
						getSyvadorPosManage().getReconnectInterval());
				getSyvadorPosManage().setReconnectInterval(reconnectInterval);
			} else if ("TTO".equals(key)) {

				int transactionTimeout = GetterUtil
						.getInteger(entry.getValue(), getSyvadorPosManage()
								.getTransactionTimeout());
				getSyvadorPosManage().setTransactionTimeout(transactionTimeout);
			} else if ("PRKD".equals(key)) {

				int posRecordKeepDays = GetterUtil.getInteger(entry.getValue(),
						getSyvadorPosManage().getPosRecordKeepDays());
				getSyvadorPosManage().setPosRecordKeepDays(posRecordKeepDays);
			} else if ("PRKN".equals(key)) {

				int posRecordKeepNums = GetterUtil.getInteger(
						entry.getValue(), getSyvadorPosManage()
								.getPosRecordKeepNums());
				getSyvadorPosManage().setPosRecordKeepNums(posRecordKeepNums);
			} else if ("BLUR".equals(key)) {

				// BLUR arrives base64-encoded and is stored only when it decodes to a non-empty
				// string.
				strValue = GetterUtil.getStringInBase64Str(GetterUtil
						.getString(entry.getValue()));

				if (!GetterUtil.isEmpty(strValue)) {
					getSyvadorPosManage().setBlacklistUrl(strValue);
				}
			} else if ("CLRT".equals(key)) {
				// CLRT is a cutoff in epoch seconds for trimming; an unreadable value falls back
				// to now.
				long startTimeT = GetterUtil.getLong(entry.getValue(),
						System.currentTimeMillis() / 1000);

				PosRecordManager.getInstance(activity)
						.trimPosRecordByTimestamp(startTimeT);
				Log.i(TAG_TRADE, "\u8d85\u65f6\u88c1\u526a\u5b8c\u6210,\u4ea4\u6613\u8bb0\u5f55\u603b\u6761\u6570:recordTotalNum="
						+ PosRecordManager.getInstance(activity)
								.getRecordTotalNum());
			} else if ("CLRN".equals(key)) {

				// CLRN keeps the newest topN records, falling back to the PRKN setting.
				int topN = GetterUtil.getInteger(entry.getValue(),
						getSyvadorPosManage().getPosRecordKeepNums());

				PosRecordManager.getInstance(activity).trimPosRecord(topN);
				Log.i(TAG_TRADE, "\u8d85\u6570\u88c1\u526a\u5b8c\u6210,\u4ea4\u6613\u8bb0\u5f55\u603b\u6761\u6570:recordTotalNum="
						+ PosRecordManager.getInstance(activity)
								.getRecordTotalNum());
			} else if ("ABLU".equals(key)) {

				// base64Str to byte[]
				byte[] buffer = Base64.decode(GetterUtil
						.getString(entry.getValue()));

				// ABLU holds 8-byte ids in base64; after appending, the list is sorted again so
				// DBLU's binary search keeps working.
				if (buffer != null && buffer.length != 0
						&& buffer.length % 8 == 0) {
					long curUid = 0;
					// 追加到黑名单
					for (int i = 0; i < buffer.length / 8; i++) {
						curUid = BEByteUtil.bytes2Long(buffer, i * 8, 8);
						QRCode.usrBlackList.add(curUid);
					}

					QRCode.usrBlackList = FinderUtil
							.sortList(QRCode.usrBlackList);

					// 更新到文件
					saveToBlackListFile();
				}
			} else if ("DBLU".equals(key)) {

				// base64Str to byte[]
				byte[] buffer = Base64.decode(GetterUtil
						.getString(entry.getValue()));

				// DBLU removes each id found by binary search in the sorted list; ids not present
				// are skipped.
				if (buffer != null && buffer.length != 0
						&& buffer.length % 8 == 0) {
					long curUid = 0;

					// 从黑名单中移除
					for (int i = 0; i < buffer.length / 8; i++) {
						curUid = BEByteUtil.bytes2Long(buffer, i * 8, 8);
						int index = FinderUtil.binarySearch(
								QRCode.usrBlackList, curUid);
						if (index >= 0) {
							QRCode.usrBlackList.remove(index);
						}
					}

					// 更新到文件
					saveToBlackListFile();
				}
			} else if ("QRT".equals(key)) {

				byte[] types = GetterUtil.trans2AcceptQRTypes(GetterUtil
						.getString(entry.getValue()));

				if (types == null) {
					Log.e(TAG_CONFIG,
							"dowithPosConfigReply failure[\u914d\u7f6e\u63a5\u6536QR\u7c7b\u578b\u9519\u8bef], types="
									+ types);
					isErrorOccur = true;
					break;
				}

				SyvadorPosManage.getPosManager().setAcceptQRTypes(types);
			} else if ("BLE".equals(key)) {

				String bleConfig = GetterUtil.getString(entry.getValue(),
						SyvadorPosManage.getPosManager().getBLEConfig());

				// The BLE config is stored only when the beacon accepts it; otherwise the beacon
				// is closed and the config cleared.
				if (SyvadorPosManage.setIBeacon(bleConfig)) {
					SyvadorPosManage.getPosManager().setBLEConfig(bleConfig);
				} else {
					SyvadorPosManage.closeIBeacon();
					SyvadorPosManage.getPosManager().setBLEConfig("");
				}
				
			} else if ("DEBUG".equals(key)) {

				boolean debug = GetterUtil.getBoolean(entry.getValue(),
						SyvadorPosManage.getPosManager().getDebug());

				SyvadorPosManage.getPosManager().setDebug(debug);
			}
		}
	
		return isErrorOccur;
	}

	/**
	 * Stores one key received for its serial; persisting the set is left to
	 * updatePublicKeyFromServer once nothing is missing.
	 */
	private void dowithPosPublicKeyReply(PosPublicKeyResponseMsg pkrm) {
		RSABigIntegerCoder.updatePublicKey(pkrm.getPublicKeyOrder(), pkrm.getPublicKey());
	}

	/**
	 * 以serverMaxPkSn为基准往前30个序号，缺少哪个就向服务器请求哪个；
	 * 都已存在时删除不再维持的公钥并保存。
	 */
	private void updatePublicKeyFromServer(long serverMaxPkSn, long posMaxPkSn) {

		// Requests at most one key per call. The key reply queues the next step, so the keys
		// arrive one after another. For example, with server max 100 and key 97 missing, 97 is
		// requested and the next step checks again.
		boolean isFoundPk = false;

		for (int i = 0; i < QRCode.PUBLIC_KEY_NUM; i++) {
			long sn = serverMaxPkSn - i;

			if (!RSABigIntegerCoder.getPkMaps().containsKey(sn)) {
				PosPublicKeyRequestMsg pkmsg = new PosPublicKeyRequestMsg();
				pkmsg.setPosVer(QRCode.SDK_VERSION);
				pkmsg.setPosStatus(SyvadorPosManage.getPosDeviceStatus());
				pkmsg.setPosid(getSyvadorPosManage().getPosID());
				pkmsg.setPublicKeyOrder(sn);
				setPosRequestSign(pkmsg);
				sendPosMessage(pkmsg);

				isFoundPk = true;
				break;
			}
		}

		if (!isFoundPk) {
			// 删除不再维持的公钥.
			for (int i = 0; i < QRCode.PUBLIC_KEY_NUM; i++) {
				long sn = posMaxPkSn - i;
				// Keys in the local window that fall outside the range around the server maximum
				// are dropped, so the saved set follows the server's window.
				if ((sn < serverMaxPkSn - QRCode.PUBLIC_KEY_NUM - 1 || sn > serverMaxPkSn) && RSABigIntegerCoder.getPkMaps().containsKey(sn)) {
					RSABigIntegerCoder.getPkMaps().remove(sn);
				}
			}

			// Only after all keys are present are the new maximum and the serialised key set
			// stored, which ends the mismatch that keeps the fetching going.
			SyvadorPosManage.getPosManager().setMaxPublicKeySn(serverMaxPkSn);

			String content = RSABigIntegerCoder.saveAllPublicKeyToString();

			SyvadorPosManage.getPosManager().setSharedSecret(content);
		}
	}

	/**
	 * Decodes one framed message and dispatches on its type. Every recognised reply marks the link
	 * healthy and refreshes lastReceiveTime. Unrecognised or unhandled messages are only logged,
	 * with their first 70 bytes in hex.
	 */
	private void onPosResponse(byte[] buffer) {

		PosMsg posMsg = PosMsg.genMessage(buffer);
		if (posMsg == null) {
			String content = HexStrUtil.bytesToHexPerfectString(buffer,
					70);
			Log.i(TAG_CONNECT, "\u6536\u5230\u670d\u52a1\u5668\u4e0d\u80fd\u8bc6\u522b\u7684\u6d88\u606f:\r\n" + content);

		} else if (posMsg instanceof PosHeartBeatResponseMsg) {
			PosHeartBeatResponseMsg hbrmsg = (PosHeartBeatResponseMsg) posMsg;
			String content = HexStrUtil.bytesToHexPerfectString(buffer,
					hbrmsg.getMsgLength());
			Log.i(TAG_HEARTBEAT, "\u6536\u5230\u670d\u52a1\u5668\u5fc3\u8df3\u54cd\u5e94:\r\n" + content);

			isConnectCheckok = true;
			lastReceiveTime = System.currentTimeMillis();
			dowithPosHeartBeatReply(hbrmsg);

		} else if (posMsg instanceof PosTradeResponseMsg) {

			PosTradeResponseMsg ptrmsg = (PosTradeResponseMsg) posMsg;
			String content = HexStrUtil.bytesToHexPerfectString(buffer,
					ptrmsg.getMsgLength());
			Log.i(TAG_TRADE, "\u6536\u5230\u670d\u52a1\u5668\u4ea4\u6613\u54cd\u5e94:\r\n" + content);

			isConnectCheckok = true;
			lastReceiveTime = System.currentTimeMillis();
			dowithPosRecordReply(ptrmsg);

			// Continues draining the retransmission backlog, spaced by SDI seconds.
			if (isSynchronizeRecord && mRequestHandler != null) {
				mRequestHandler.sendEmptyMessageDelayed(MSG_TYPE_POSRECORD,
						SyvadorPosManage.getPosManager().getSynchronizeDataInterval() * 1000);
			}
		} else if (posMsg instanceof PosPublicKeyResponseMsg) {

			PosPublicKeyResponseMsg pkrm = (PosPublicKeyResponseMsg) posMsg;
			String content = HexStrUtil.bytesToHexPerfectString(buffer,
					pkrm.getMsgLength());
			Log.i(TAG_PUBLICKEY, "\u6536\u5230\u670d\u52a1\u5668\u516c\u94a5\u54cd\u5e94:\r\n" + content);

			isConnectCheckok = true;
			lastReceiveTime = System.currentTimeMillis();
			dowithPosPublicKeyReply(pkrm);

			// 仍在更新公钥时继续请求下一个
			if (isUpdatingPublicKey && mRequestHandler != null) {
				mRequestHandler.sendEmptyMessageDelayed(MSG_TYPE_PUBLICKEY,
						SyvadorPosManage.getPosManager().getSynchronizeDataInterval() * 1000);
			}

		} else if (posMsg instanceof PosConfigResponseMsg) {
			PosConfigResponseMsg cfgRps = (PosConfigResponseMsg) posMsg;
			// 配置内容带设备密钥，日志只记到内容之前
			String content = HexStrUtil.bytesToHexPerfectString(buffer,
					PosConfigResponseMsg.PCRM_CONFIG_POS);
			Log.i(TAG_CONFIG, "\u6536\u5230\u670d\u52a1\u5668\u914d\u7f6e\u54cd\u5e94:\r\n" + content);

			isConnectCheckok = true;
			lastReceiveTime = System.currentTimeMillis();
			dowithPosConfigReply(cfgRps);
			
		} else {

			String content = HexStrUtil.bytesToHexPerfectString(buffer,
					70);
			Log.i(TAG_CONNECT, "\u6536\u5230\u670d\u52a1\u5668\u6d88\u606f,\u4f46\u662fPOS\u673a\u4e0d\u77e5\u5982\u4f55\u5904\u7406:\r\n" + content);
		}
	}

	/**
	 * Every request carries the current epoch seconds and a TOTP derived from the device key bytes
	 * and that same time, so it must run after any earlier send of the same message is done.
	 */
	private void setPosRequestSign(PosRequestMsg requestMsg) {
		long curTimestamp = System.currentTimeMillis() / 1000;
		requestMsg.setPosTime(curTimestamp);
		requestMsg.setPosSign(OTP.generateTOTP(getSyvadorPosManage()
				.getDeviceKey().getBytes(), curTimestamp));
	}

	/**
	 * Applies setting, sign-on, sign-off, sign and use-set codes through PosScanManager; global
	 * settings go through applyJOGlobalSetting, with errors ignored. Other code types are left
	 * unchanged.
	 */
	private void applyPosQRCode(QRCode qrcode) {

		if (qrcode instanceof QRBusSetting) {

			PosScanManager.getInstance().applyBusSetting((QRBusSetting) qrcode);

		} else if (qrcode instanceof QRGlobalSetting) {

			try {
				applyJOGlobalSetting(((QRGlobalSetting) qrcode).getJSON());

			} catch (Exception e) {
			}

		} else if (qrcode instanceof QRPosSetting) {

			PosScanManager.getInstance().applyQRPosSetting((QRPosSetting) qrcode);

		} else if (qrcode instanceof QRDriverSignon) {

			PosScanManager.getInstance().applyDriverSignon(qrcode);

		} else if (qrcode instanceof QRDriverSignout) {

			PosScanManager.getInstance().applyDriverSignoff(qrcode);
		} else if (qrcode instanceof QRSign) {

			PosScanManager.getInstance().applyDriverSign((QRSign) qrcode);
		} else if (qrcode instanceof QRUseSet) {

			PosScanManager.getInstance().applyUseSetting(qrcode);
		}
	}
}
