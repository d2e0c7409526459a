package com.cyvonor.thirdparty.zoomimage;

/**
 * 看大图页。调用方传的附加数据（"url"、"smallPath"、"isDemo"、"localPath"）与
 * {@link PictureShowActivity} 相同，直接沿用它的实现。
 */
public class PicturePreviewActivity extends PictureShowActivity {
}
