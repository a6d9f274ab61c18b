/*
 * Models a QR code whose body holds JSON text and turns that JSON into a validated settings map.
 * getJSON decodes the body bytes with the platform charset, trims them and parses the result,
 * returning null if anything fails. The static genConfigFromJSONObject walks every key of a parsed
 * object: known keys (HOST, PORT, AREA, COM, DID, PMOD, BUS, SCOM, TEAM) are kept only if their
 * value passes a format check, and any other key is copied through unchecked. getTradeOrderNumber
 * extends the parent's order number with a time-bucket suffix in the online-auth, offline-create
 * case.
 */
package com.syvador.buscard.scan.model;

import com.syvador.buscard.scan.util.GetterUtil;
import com.syvador.buscard.scan.util.HexStrUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/*
 * 全局设置信息二维码
 */
public class QRGlobalSetting extends QRCode {
	
	/**
	 * 全局设置信息二维码构造函数
	 * @param buf body字节流
	 */
	public QRGlobalSetting(final byte[] buf) {
		super(buf);
	}
	
	@Override
	public String getTradeOrderNumber() {
		String s = super.getTradeOrderNumber();
		
		//如果是离线创建在线认证，那么需要添加后缀
		if (isOnlineAuthOfflineCreate()) {
			// Integer division by 5000 makes a 5-second bucket, e.g. 1000012345 ms gives 200002,
			// so calls inside the same 5-second window produce the same suffix and later calls a
			// new one.
			s += "_" + Long.toString(new Date().getTime() / 5000);
		}
		
		return s;
	}
	
	/**
	 * 返回JSON对像
	 * @return
	 */
	public JSONObject getJSON() {
		JSONObject json = null;
		try {
			final byte[] buf = getBody();
			// trim strips leading and trailing characters up to the space character, so padding
			// spaces or NUL bytes after the JSON text do not break parsing.
			final String str = new String(buf).trim();
			json = new JSONObject(str);
		} catch (final Exception ex) {
			// Any failure, including a body that is not valid JSON, yields null rather than an
			// exception, so callers must check for null.
			json = null;
		}
		return json;
	}
	
	/**
	 * 根据JSONOBJ 生成配置项，生成后的配置项被封装在HashMap中返回
	 * @param jo
	 * @return
	 */
	public static Map<String,Object> genConfigFromJSONObject(final JSONObject jo) {
		// A null object gives null, not an empty map; an object whose keys are all rejected gives
		// an empty map.
		if (null == jo) {
			return null;
		}
		
		final Map<String,Object> config = new HashMap<String,Object>();
		// Each key is handled on its own and written under its own name, so the iteration order of
		// the keys does not change the result.
		final Iterator<String> iter = jo.keys();

    	while (iter.hasNext()) {
    		//首先拿到关键字
    		final String key = iter.next();
    		//如果是HOST,做格式判断加入对像
    		if (key.equals("HOST")) {
    			String s = "";
    			// b starts true but is set from verifyIPStr, so HOST is kept only when the value
    			// reads as a string and that check accepts it; any exception drops the key.
    			boolean b = true;
    			try {
    				s = jo.getString(key);
    				b = GetterUtil.verifyIPStr(s);
    			} catch (final Exception ex) {
    				b = false;
    			}
    			if (b) {
    				config.put("HOST", s);
    			}
    		}
    		//如果是PORT,做格式判断加入对像
    		else if (key.equals("PORT")) {
    			// If getInt throws, portvalue stays -1 and the key is dropped; zero and negatives
    			// are dropped too, but no upper bound is checked.
    			int portvalue = -1;
    			try {
    				portvalue = jo.getInt(key);
    			} catch (final Exception ex) {}
    			if (portvalue > 0) {
    				config.put("PORT", portvalue);
    			}
    		}
    		//如果是AREA,做格式判断加入对像
    		else if (key.equals("AREA")) {
    			String ac = null;
    			boolean b = true;
    			try {
    				ac = jo.getString(key);
    				// When isStringSameChar(ac, '-') returns true the length check is skipped and
    				// the value is kept; otherwise it must be exactly 6 characters, e.g. "440300"
    				// is kept and "4403" is dropped.
    				if (!HexStrUtil.isStringSameChar(ac, '-')) {
    					if (ac.length() != 6) {
    						b = false;
    					}
    				}
    			} catch (final Exception ex) {
    				b = false;
    			}
    			if (b) {
    				config.put("AREA", ac);
    			}
    		}
    		//如果是COM,做格式判断加入对像
    		else if (key.equals("COM")) {
    			String ac = null;
    			boolean b = true;
    			try {
    				ac = jo.getString(key);
    				if (!HexStrUtil.isStringSameChar(ac, '-')) {
    					// Same rule as AREA with a required length of 2; DID and BUS below require
    					// 8 and SCOM requires 2.
    					if (ac.length() != 2) {
    						b = false;
    					}
    				}
    			} catch (final Exception ex) {
    				b = false;
    			}
    			if (b) {
    				config.put("COM", ac);
    			}
    		}
    		//如果是DID,做格式判断加入对像
    		else if (key.equals("DID")) {
    			String ac = null;
    			boolean b = true;
    			try {
    				ac = jo.getString(key);
    				if (!HexStrUtil.isStringSameChar(ac, '-')) {
    					if (ac.length() != 8) {
    						b = false;
    					}
    				}
    			} catch (final Exception ex) {
    				b = false;
    			}
    			if (b) {
    				config.put("DID", ac);
    			}
    		}
    		//如果是PMOD,做格式判断加入对像
    		else if (key.equals("PMOD")) {
    			int mode = -1;
    			try {
    				mode = jo.getInt(key);
    			} catch (final Exception ex) {}
    			// Only 0, 1 and 2 are accepted; a failed getInt leaves -1, so the key is silently
    			// dropped.
    			if (mode == 0
						|| mode == 1
						|| mode == 2) {
    				config.put("PMOD", mode);
				}
    		}
    		//如果是BUS,做格式判断加入对像
    		else if (key.equals("BUS")) {
    			String ac = null;
    			boolean b = true;
    			try {
    				ac = jo.getString(key);
    				if (!HexStrUtil.isStringSameChar(ac, '-')) {
    					if (ac.length() != 8) {
    						b = false;
    					}
    				}
    			} catch (final Exception ex) {
    				b = false;
    			}
    			if (b) {
    				config.put("BUS", ac);
    			}
    		}
    		//如果是SCOM,做格式判断加入对像
    		else if (key.equals("SCOM")) {
    			String ac = null;
    			boolean b = true;
    			try {
    				ac = jo.getString(key);
    				if (!HexStrUtil.isStringSameChar(ac, '-')) {
    					if (ac.length() != 2) {
    						b = false;
    					}
    				}
    			} catch (final Exception ex) {
    				b = false;
    			}
    			if (b) {
    				config.put("SCOM", ac);
    			}
    		}
    		//如果是TEAM,做格式判断加入对像
    		else if (key.equals("TEAM")) {
    			String ac = null;
    			boolean b = true;
    			try {
    				ac = jo.getString(key);
    				if (!HexStrUtil.isStringSameChar(ac, '-')) {
    					// Unlike the fixed-length keys, TEAM accepts any length from 1 to 6.
    					if (ac.length() > 6 || ac.length() == 0) {
    						b = false;
    					}
    				}
    			} catch (final Exception ex) {
    				b = false;
    			}
    			if (b) {
    				config.put("TEAM", ac);
    			}
    		}
    		else {
    			Object obj = null;
    			boolean b = true;
    			try {
    				// Unrecognised keys are copied with whatever value jo.get returns, without any
    				// format check.
    				obj = jo.get(key);
    			} catch (final Exception ex) {
    				b = false;
    			}
    			if (b) {
    				config.put(key, obj);
    			}
    		}
    	}
		
		return config;
	}
	
}
