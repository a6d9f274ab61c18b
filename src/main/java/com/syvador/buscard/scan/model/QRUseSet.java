/*
 * Models a card-use control QR code that appends a 5-second time-bucket suffix to the parent's
 * order number when the code is online-auth, offline-create.
 */
package com.syvador.buscard.scan.model;

import java.util.Date;

/*
 * 卡片使用控制二维码
 */
public class QRUseSet extends QRCode {

    public QRUseSet(final byte[] buf) {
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
