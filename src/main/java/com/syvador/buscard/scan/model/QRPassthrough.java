/*
 * Models a pass-through QR code that only adds the 5-second time-bucket suffix to the order number
 * in the online-auth, offline-create case.
 */
package com.syvador.buscard.scan.model;

import java.util.Date;

/*
 * 透传二维码
 */
public class QRPassthrough extends QRCode {

	public QRPassthrough(final byte[] buf) {
		super(buf);
	}
	
	@Override
	public String getTradeOrderNumber() {
		String s = super.getTradeOrderNumber();
		
		//如果是离线创建在线认证，那么需要添加后缀
		if (isOnlineAuthOfflineCreate()) {
			s += "_" + Long.toString(new Date().getTime() / 5000);
		}
		
		return s;
	}
	
}
