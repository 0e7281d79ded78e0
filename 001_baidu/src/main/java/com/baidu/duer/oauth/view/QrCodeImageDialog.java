package com.baidu.duer.oauth.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 二维码登录弹窗：显示下载的二维码图片，手机端扫码确认后由PassportQrCodeLogin关闭
 */
public class QrCodeImageDialog extends Dialog {

    public QrCodeImageDialog(Context context, Bitmap qrCode) {
        super(context);
        setTitle("扫码登录");
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(qrCode);
        setContentView(imageView);
    }
}
