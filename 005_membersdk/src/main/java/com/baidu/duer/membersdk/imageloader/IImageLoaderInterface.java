package com.baidu.duer.membersdk.imageloader;

import android.content.Context;
import android.widget.ImageView;

/**
 * 图片加载由宿主实现，通过 MemberSdkManager.setImageLoader 设置（展示浮窗前必须设置）
 */
public interface IImageLoaderInterface {
    /**
     * 把 url 的图片加载到 imageView，加载完成前显示 placeholderRes
     */
    void loadImage(Context context, ImageView imageView, String url, int placeholderRes);
}
