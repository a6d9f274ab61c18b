/*
 * Defines the packet frame shared by the terminal messages and parses incoming frames. A frame is
 * a 2-byte head 0x557A, a 1-byte command, a 2-byte data length, a 1-byte reserve, the data from
 * offset 6 and a 2-byte tail 0xAA85 right after the data, so it takes 8 bytes plus the data
 * length. The int constructor builds an empty outgoing frame that subclasses fill; the byte-array
 * constructor wraps received bytes, and genMessage checks them with genBaseMessage before choosing
 * a reply class by command.
 */
package com.syvador.buscard.report.util;

public class PosMsg {

	public static final int		MAX_MSG_BYTES = 256;
	
	public static final int		MSG_HEAD = 0x557A;
	public static final int		MSG_HEAD_POS = 0;
	public static final int		MSG_HEAD_LEN = 2;
	
	public static final int		MSG_TAIL = 0xAA85;
	public static final int		MSG_TAIL_LEN = 2;

	public static final int		MSG_CMD_POS = PosMsg.MSG_HEAD_LEN;
	public static final int		MSG_CMD_LEN = 1;

	public static final int		MSG_LEN_POS = PosMsg.MSG_HEAD_LEN + PosMsg.MSG_CMD_LEN;
	public static final int		MSG_LEN_LEN = 2;

	public static final int		MSG_REV_POS = PosMsg.MSG_HEAD_LEN + PosMsg.MSG_CMD_LEN + PosMsg.MSG_LEN_LEN;
	public static final int		MSG_REV_LEN = 1;

	public static final int		MSG_DATA_POS = PosMsg.MSG_HEAD_LEN + PosMsg.MSG_CMD_LEN + PosMsg.MSG_LEN_LEN + PosMsg.MSG_REV_LEN;
	
	public static final int		CMD_HEARTBEAT = 	0x01;
	public static final int		CMD_POSRECORD = 	0x02;
	public static final int		CMD_PUBLICKEY = 	0x31;
	public static final int		CMD_CONFIG = 		0x41;

	public static final byte	DEFAULT_REV = 0x01;
	
	/**
	 * Header size only, 6 bytes; the tail offset is this plus the data length.
	 */
	public static final int		MAX_MSG_BYTES_WITHOUT_DATATAIL = PosMsg.MSG_HEAD_LEN + PosMsg.MSG_CMD_LEN + PosMsg.MSG_LEN_LEN + PosMsg.MSG_REV_LEN;
	public static final int		MAX_MSG_BYTES_WITHOUT_DATA = PosMsg.MSG_HEAD_LEN + PosMsg.MSG_CMD_LEN + PosMsg.MSG_LEN_LEN + PosMsg.MSG_REV_LEN + PosMsg.MSG_TAIL_LEN;
	//	协议包
	protected byte[]	bytes = null;


	//	消息封装
	public PosMsg(int datalen) {
		//	不包含数据内容
		this.bytes = new byte[PosMsg.MAX_MSG_BYTES_WITHOUT_DATA + datalen];
		// Length, head, reserve and tail are written here, while the command byte stays 0 until a
		// subclass calls setCmd. For example, datalen 42 gives a 50-byte array with the tail at
		// bytes 48-49.
		setLen(datalen);
		setHead(MSG_HEAD);
		setRev(DEFAULT_REV);
		setTail(datalen, MSG_TAIL);
	}

	//	设置标记
	public void setHead(int head) {
		BEByteUtil.int2Bytes(head, this.bytes, MSG_HEAD_POS, MSG_HEAD_LEN);
	}

	//	设置标记
	public void setTail(int pos, int tail) {
		// pos is the data length, not an absolute offset: the tail goes at 6 + pos.
		BEByteUtil.int2Bytes(tail, this.bytes, PosMsg.MAX_MSG_BYTES_WITHOUT_DATATAIL + pos, MSG_TAIL_LEN);
	}
	
	//	设置指令
	public void setCmd(int cmd) {
		BEByteUtil.int2Bytes(cmd, this.bytes,  MSG_CMD_POS, MSG_CMD_LEN);
	}
	
	//	设置长度
	public void setLen(int len) {
		BEByteUtil.int2Bytes(len, this.bytes,  MSG_LEN_POS, MSG_LEN_LEN);
	}

	//	设置保留字
	public void setRev(int rev) {
		BEByteUtil.int2Bytes(rev, this.bytes,  MSG_REV_POS, MSG_REV_LEN);
	}
	
	//	设置数据
	public void setData(byte[] data) {
		// Copies all of data from offset 6 without touching the length field, so data must fit the
		// length the frame was built with or it overwrites the tail or runs past the array.
		System.arraycopy(data, 0, this.bytes,  MSG_DATA_POS, data.length);
	}
	
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	//	取得消息文字
	public String toString() {
		String message = "";
		int cmd = getCmd();
		switch(cmd) {
		case PosMsg.CMD_HEARTBEAT:
			message = "心跳消息";
			break;
		case PosMsg.CMD_PUBLICKEY:
			message = "公钥请求";
			break;
		case PosMsg.CMD_POSRECORD:
			message = "交易消息";
			break;
		case PosMsg.CMD_CONFIG:
			message = "配置请求";
			break;
		default:
			message = "未知消息";
			break;
		}
		
		return new StringBuilder().append("消息类型:").append(message).toString(); 
	}

	//	消息解析
	public PosMsg(byte[] bytes) {
		// Keeps the caller's array itself, so later setters write into it.
		this.bytes = bytes;
	}
	
	public static int getCmdFromBuffer(byte[] bytes) {
		return BEByteUtil.oneByte2Int(bytes, MSG_CMD_POS);
	}
	
	public static PosMsg genBaseMessage(byte[] bytes) {
		int pos;
		// Checks run in order: at least 8 bytes, the head value, a data length that leaves room
		// for header and tail, then the tail right after the data. For example, 24 bytes with
		// length 16 pass the bound (16 <= 24 - 8) and the tail is read at 22. Bytes after the tail
		// are allowed.
		if (bytes.length < PosMsg.MAX_MSG_BYTES_WITHOUT_DATA) {
			return null;
		}
		PosMsg obj = new PosMsg(bytes);
		if (obj.getHead() != MSG_HEAD) {
			return null;
		}

		int len = obj.getLen();
		if (len < 0 || len > bytes.length - PosMsg.MAX_MSG_BYTES_WITHOUT_DATA) {
			return null;
		}
		pos = len + PosMsg.MSG_DATA_POS;
		if(BEByteUtil.bytes2Int(bytes, pos, PosMsg.MSG_TAIL_LEN) == MSG_TAIL) {
			return obj;
		} else {
			return null;
		}
	}
	
	public static PosMsg genMessage(byte[] bytes) {
		PosMsg original = PosMsg.genBaseMessage(bytes);
		if(original == null) {
			return null;
		}
		
		int cmd = original.getCmd();
		int len = original.getLen();
		
		// Fixed-size replies must declare exactly their class's data length, while the config
		// reply needs more than 14 data bytes and a config length that fits between offset 20 and
		// the buffer end. Any other command yields null.
		if(cmd == PosMsg.CMD_HEARTBEAT) {
			if(len != PosHeartBeatResponseMsg.MAX_HBRM_BYTES) {
				return null;
			} else {
				return new PosHeartBeatResponseMsg(bytes);
			}
		} else if(cmd == PosMsg.CMD_POSRECORD) {
			if(len != PosTradeResponseMsg.MAX_PRM_BYTES) {
				return null;
			} else {
				return new PosTradeResponseMsg(bytes);
			}
		} else if(cmd == PosMsg.CMD_PUBLICKEY) {
			if(len != PosPublicKeyResponseMsg.MAX_PKRM_BYTES) {
				return null;
			} else {
				return new PosPublicKeyResponseMsg(bytes);
			}
		} else if(cmd == PosMsg.CMD_CONFIG) {
			if(len <= PosConfigResponseMsg.MAX_PCRM_BYTES_WITHOUT_CONTENT) {
				return null;
			} else {
				PosConfigResponseMsg config = new PosConfigResponseMsg(bytes);
				int configLen = config.getPosConfigLen();
				if(configLen < 0 || configLen > bytes.length - PosConfigResponseMsg.PCRM_CONFIG_POS) {
					return null;
				}
				return config;
			}
		} else {
			return null;
		}
	}

	//	获取标记
	public int getHead() {
		return BEByteUtil.bytes2Int(this.bytes, MSG_HEAD_POS, MSG_HEAD_LEN);
	}
	
	//	获取指令
	public int getCmd() {
		return BEByteUtil.oneByte2Int(this.bytes, MSG_CMD_POS);
	}
 
	//	获取长度
	public int getLen() {
		return BEByteUtil.bytes2Int(this.bytes, MSG_LEN_POS, MSG_LEN_LEN);
	}
	
	//	获取保留字
	public int getReserve() {
		return BEByteUtil.oneByte2Int(this.bytes, MSG_REV_POS);
	}
	
	//	获取数据
	public byte[] getData() {
		// The size comes from the frame's own length field, and the copy starts at offset 6.
		byte[] temp = new byte[getLen()];
		System.arraycopy(this.bytes, MSG_DATA_POS, temp, 0, temp.length);
		return temp;
	}

	//	获取原始二进制数据
	public byte[] getBytes() {
		return this.bytes;
	}
	
	//	获取消息长度
	public int getMsgLength() {
		// A base frame with no data is 8 bytes; subclasses add their data size.
		return PosMsg.MAX_MSG_BYTES_WITHOUT_DATA;
	}
}
