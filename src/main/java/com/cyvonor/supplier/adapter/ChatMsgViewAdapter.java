/*
 * Drives a chat message list, binding each message to a left or right row layout by its comFlag
 * and filling in avatar, time header and content. A message is text, an image or a playable file.
 * Images come from the memory cache, then from a thumbnail on disk, then from a one-off background
 * download per URL that scales, caches and stores the bitmap and then messages the handler. Files
 * whose full-size copy is known to be on disk are listed in readyBitmaps, which gates opening the
 * image viewer. addItem decides on entry which messages show a time header, so messages must be
 * added in display order.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.model.ChatMsgEntity;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class ChatMsgViewAdapter extends BaseAdapter {
    private static final String TAG = "ChatMsgViewAdapter";
    private Context ctx;
    /**
     * The caller's list is kept by reference; emptyList clears that same list.
     */
    private List<ChatMsgEntity> coll;
    private LayoutInflater mInflater;
    private Handler handler;
    private int iconSize;
    /**
     * One player is shared by all rows, so starting a file stops whichever one is playing.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private Map<String, String> recordsMap;
    /**
     * Names of images whose full-size file exists in the cache directory; only these open the
     * viewer on tap.
     */
    private List<String> readyBitmaps;

    /**
     * getItemViewType returns these values: 0 for comFlag 1, which inflates the left layout, and 1
     * otherwise.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll, Handler hand, int size) {
        ctx = context;
        this.coll = coll;
        sendTimeMap = new HashMap<String, String>();
        recordsMap = new HashMap<String, String>();
        mInflater = LayoutInflater.from(context);
        handler = hand;
        iconSize = size;

        if (ImageCache.getInstance().getBitmap("defaultIcon") == null) {
            ImageCache.getInstance().save("defaultIcon",
                    BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_man));
        }
        readyBitmaps = new ArrayList<>();
    }

    public void emptyList() {
        coll.clear();
    }

    /**
     * Keys are date plus hour; a key present here means that hour already has a message showing
     * its time.
     */
    private Map<String, String> sendTimeMap;

    public void emptyMap() {
        // After clearing, the next message added in each hour shows its time again.
        sendTimeMap.clear();
    }

    public void addReadyBitmap(String bitmapName) {
        readyBitmaps.add(bitmapName);
    }

    public int getCount() {
        return coll.size();
    }

    public void addItem(ChatMsgEntity newMsg) {
        // Returns without adding when the record id is already a key of recordsMap.
        if (recordsMap.containsKey(newMsg.getLocalChatRecordId())) {
            return;
        }
        // 同一小时内只显示一次时间
        String senddate = newMsg.getDate() + " " + newMsg.getTime().substring(0, 2);
        if (!sendTimeMap.containsKey(senddate)) {
            newMsg.setShowTime("Y");
            sendTimeMap.put(senddate, senddate);
        }
        coll.add(newMsg);
    }

    public void addItems(List<ChatMsgEntity> newMsgList) {
        // Each message goes through addItem, so duplicate checks and time-header marking follow
        // list order.
        for (ChatMsgEntity chat : newMsgList) {
            addItem(chat);
        }
    }

    public Object getItem(int position) {
        return coll.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        ChatMsgEntity entity = coll.get(position);

        if (entity.getComFlag() == 1) {
            return IMsgViewType.IMVT_COM_MSG;
        } else {
            return IMsgViewType.IMVT_TO_MSG;
        }
    }

    public int getViewTypeCount() {
        // Two types let the list view recycle left rows only as left rows and right rows only as
        // right rows, so a holder's layout always matches its message.
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final ChatMsgEntity entity = coll.get(position);
        int comFlag = entity.getComFlag();

        // Any exception while binding is printed and the row is returned as it stands.
        try {
            if (convertView == null) {
                if (comFlag == 1) {
                    // Inflated without a parent, so the layout's root params are not applied here.
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
                } else {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
                }

                viewHolder = new ViewHolder();
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.ivPic = (ImageView) convertView.findViewById(R.id.tv_chat_img);
                viewHolder.iconPic = (ImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.timeLL = (LinearLayout) convertView.findViewById(R.id.chat_time_ll2);
                viewHolder.comFlag = comFlag;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The play icon differs by side: comFlag 1 rows use the second drawable.
            int icon_id = R.drawable.chatto_voice_playing;
            // Incoming rows (comFlag 1) show the patient's avatar and outgoing rows the doctor's,
            // falling back to the shared default icon.
            if (comFlag == IMsgViewType.IMVT_TO_MSG) {
                icon_id = R.drawable.chatto_voice_playing2;
                // The default icon is used only when an account number is present but has no
                // cached bitmap; with no account number the avatar is left untouched.
                if (entity.getChatVO() != null && entity.getChatVO().getPatientAccountNo() != null) {
                    if (ImageCache.getInstance().getBitmap(entity.getChatVO().getPatientAccountNo()) != null) {
                        viewHolder.iconPic.setImageBitmap(
                                ImageCache.getInstance().getBitmap(entity.getChatVO().getPatientAccountNo()));
                    } else {
                        viewHolder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
                    }
                }
            } else {
                if (entity.getChatVO() != null && entity.getChatVO().getDoctorAccountNo() != null) {
                    if (ImageCache.getInstance().getBitmap(entity.getChatVO().getDoctorAccountNo()) != null) {
                        viewHolder.iconPic.setImageBitmap(
                                ImageCache.getInstance().getBitmap(entity.getChatVO().getDoctorAccountNo()));
                    } else {
                        viewHolder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
                    }
                }
            }

            if (entity.getShowTime() != null && entity.getShowTime().equals("Y")) {
                viewHolder.timeLL.setVisibility(View.VISIBLE);
                // 今天的消息只显示时分，否则显示日期
                String nowTime = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
                // Dates are compared as UtilDate.DATE_EN-formatted strings: a date equal to or
                // after today shows the time's first five characters, e.g. "09:45:10" becomes
                // "09:45"; earlier dates show the date.
                if (entity.getDate().compareTo(nowTime) >= 0 && entity.getTime() != null) {
                    viewHolder.tvSendTime.setText(entity.getTime().substring(0, 5));
                } else {
                    viewHolder.tvSendTime.setText(entity.getDate());
                }
            } else {
                viewHolder.timeLL.setVisibility(View.GONE);
            }

            if (entity.getMsgType().equals("vedio")) { // 视频
                viewHolder.ivPic.setVisibility(View.GONE);
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                // 先判断缓存目录下是否存在该文件
                String filePath = Environment.getExternalStorageDirectory() + "/.anansupplier/"
                        + entity.getText();
                File musicFile = new File(filePath);
                // Both branches clear the text and show the play icon; only the missing-file
                // branch starts a download.
                if (musicFile.exists()) { // 有的话直接为播放按钮添加图标
                    viewHolder.tvContent.setText("");
                    viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon_id, 0);
                } else { // 没有的话用以下方法先下载
                    viewHolder.tvContent.setText("");
                    viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon_id, 0);
                    String downloadPath = "http://media.chatfiles.example/media/vedio/" + entity.getFromAccountNo() + "/"
                            + entity.getText();
                    // The download starts only when the name resolves inside the cache directory,
                    // and writes to the same path the exists check uses.
                    if (isInCacheDir(Environment.getExternalStorageDirectory() + "/.anansupplier/", entity.getText())) {
                        FinalHttp fh = new FinalHttp();
                        fh.download(downloadPath, filePath, new AjaxCallBack<File>() {});
                    }
                }
                viewHolder.tvTime.setText("");
            } else if (entity.getMsgType().equals("img")) { // 图片
                viewHolder.tvContent.setText("");
                viewHolder.tvContent.setVisibility(View.INVISIBLE);
                viewHolder.tvTime.setText("");
                viewHolder.ivPic.setVisibility(View.VISIBLE);
                final String imagePath = entity.getText();
                final String thumbDir = Environment.getExternalStorageDirectory() + "/.anansupplier/";
                // The memory cache is keyed by the image URL, and the disk files by the entity
                // text.
                if (ImageCache.getInstance().getBitmap(entity.getUrl()) != null) {
                    viewHolder.ivPic.setImageBitmap(ImageCache.getInstance().getBitmap(entity.getUrl()));
                    // A cached bitmap does not prove the full-size file exists, so the disk is
                    // checked before enabling the viewer.
                    if (!readyBitmaps.contains(entity.getText())) {
                        String imagePathString = thumbDir + imagePath;
                        File bitmapFile = new File(imagePathString);
                        if (bitmapFile.exists()) {
                            readyBitmaps.add(entity.getText());
                        }
                    }
                } else {
                    // The loading frame animation shows until a bitmap arrives; the cast fails
                    // harmlessly if the drawable is not animated.
                    viewHolder.ivPic.setImageResource(R.drawable.frame_loading);
                    try {
                        AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.ivPic.getDrawable();
                        animationDrawable.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String smallImageName = BitmapUtil.getSmallImageName(imagePath);
                    String thumbPath = thumbDir + smallImageName;
                    final File thumbImage = new File(thumbPath);
                    final String url = entity.getUrl();
                    // Worked out before the thread starts: both the thumbnail and the full-size
                    // names must resolve inside thumbDir for either file to be written.
                    final boolean inCacheDir = isInCacheDir(thumbDir, smallImageName)
                            && isInCacheDir(thumbDir, imagePath);
                    // A thumbnail on disk is loaded into the memory cache, so later binds take the
                    // first branch.
                    if (thumbImage.exists()) {
                        Log.e("==getBitmapFromUrl==", "从本地获取图片");
                        Bitmap iconBitmap = BitmapUtil.getBitmap(thumbPath);
                        ImageCache.getInstance().save(entity.getUrl(), iconBitmap);
                        viewHolder.ivPic
                                .setImageBitmap(ImageCache.getInstance().getBitmap(entity.getUrl()));
                        if (!readyBitmaps.contains(entity.getText())) {
                            String imagePathString = thumbDir + imagePath;
                            File bitmapFile = new File(imagePathString);
                            if (bitmapFile.exists()) {
                                readyBitmaps.add(entity.getText());
                            }
                        }
                    } else {
                        // isDownloading and addDownloadingUrl make rebinds of the same row start
                        // at most one thread per URL.
                        if (!ImageCache.getInstance().isDownloading(url)) {
                            ImageCache.getInstance().addDownloadingUrl(url);
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        URL fileUrl = new URL(url);
                                        InputStream inputStream = fileUrl.openStream();
                                        // originalBitmap keeps the unscaled decode for the
                                        // full-size file, while finalBitmap may be replaced by a
                                        // scaled copy.
                                        Bitmap finalBitmap = BitmapFactory.decodeStream(inputStream);
                                        Bitmap originalBitmap = finalBitmap;
                                        inputStream.close();
                                        if (finalBitmap != null) {
                                            int imageViewWidth = iconSize;
                                            int imageViewHeight = iconSize;
                                            int imageWidth = finalBitmap.getWidth();
                                            int imageHeight = finalBitmap.getHeight();
                                            // 超出显示尺寸时生成缩略图
                                            if (imageWidth > imageViewWidth || imageHeight > imageViewHeight) {
                                                if (imageWidth > imageHeight * 2) {
                                                    finalBitmap = ThumbnailUtils.extractThumbnail(finalBitmap,
                                                            imageViewWidth, imageViewWidth / 2);
                                                } else if (imageWidth * 2 < imageHeight) {
                                                    finalBitmap = ThumbnailUtils.extractThumbnail(finalBitmap,
                                                            imageViewWidth / 2, imageViewWidth);
                                                } else if (imageWidth > imageHeight) {
                                                    int finalWidth = imageViewWidth;
                                                    int finalHeight = imageHeight * imageViewWidth / imageWidth;
                                                    finalBitmap = Bitmap.createScaledBitmap(finalBitmap, finalWidth,
                                                            finalHeight, true);
                                                } else {
                                                    int finalHeight = imageViewHeight;
                                                    int finalWidth = imageWidth * imageViewHeight / imageHeight;
                                                    finalBitmap = Bitmap.createScaledBitmap(finalBitmap, finalWidth,
                                                            finalHeight, true);
                                                }
                                            }
                                            // The bitmap is cached before the handler message, so
                                            // the refresh triggered by message 1 finds it in the
                                            // first branch.
                                            ImageCache.getInstance().save(url, finalBitmap);
                                            handler.sendEmptyMessage(1);
                                            // The thread's priority drops only after the bitmap is
                                            // shown, leaving the disk writes as low-priority work.
                                            this.setPriority(Thread.MIN_PRIORITY);
                                            Thread.yield();
                                            try {
                                                if (inCacheDir) {
                                                    // 保存缩略图和原图
                                                    thumbImage.createNewFile();
                                                    FileOutputStream fos = new FileOutputStream(thumbImage);
                                                    // The thumbnail and the original are both written as
                                                    // JPEG at quality 100; the original goes under the
                                                    // entity text name so the viewer and readyBitmaps
                                                    // can find it.
                                                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                    fos.flush();
                                                    fos.close();
                                                    String originalPath = thumbDir + imagePath;
                                                    File originalImage = new File(originalPath);
                                                    originalImage.createNewFile();
                                                    FileOutputStream fos2 = new FileOutputStream(originalImage);
                                                    originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
                                                    fos2.flush();
                                                    fos2.close();
                                                    readyBitmaps.add(entity.getText());
                                                }
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (IOException e) {
                                        // A failed fetch or decode is recorded in the cache for
                                        // this URL.
                                        ImageCache.getInstance().recordDownloadFailure(url);
                                        e.printStackTrace();
                                    }
                                    super.run();
                                }
                            }.start();
                        }
                    }
                }
            } else { // 文本
                viewHolder.ivPic.setVisibility(View.GONE);
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.tvContent.setText(entity.getText());
                // Compound drawables are cleared because a recycled row may still carry a play
                // icon.
                viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                viewHolder.tvTime.setText("");
            }

            // 为消息内容框设置点击事件：如果是语音消息进行播放
            viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback runs only for names containing ".amr" or ".wav", read from the
                    // cache directory.
                    if (entity.getText().contains(".amr") || entity.getText().contains(".wav")) {
                        playMusic(Environment.getExternalStorageDirectory() + "/.anansupplier/" + entity.getText());
                    }
                }
            });

            viewHolder.ivPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entity.getText().contains(".jpg")) {
                        // Taps are ignored until the full-size file is known to exist on disk.
                        if (!readyBitmaps.contains(entity.getText())) {
                            return;
                        }
                        // Opens the viewer through an implicit intent action, passing the file
                        // path, file name and sender account.
                        showPic(Environment.getExternalStorageDirectory() + "/.anansupplier/" + entity.getText(), entity.getText(), entity.getFromAccountNo());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder {
        public TextView tvSendTime;
        public TextView tvUserName;
        public TextView tvContent;
        public ImageView ivPic;
        public ImageView iconPic;
        public TextView tvTime;
        public int comFlag = 0;
        public LinearLayout timeLL;
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved first; the added separator
     * stops a sibling such as "cache2/x" from passing for directory "cache". If a path cannot be
     * resolved, the result is false.
     */
    private static boolean isInCacheDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void playMusic(String filePath) {
        try {
            File file = new File(filePath);
            // A missing file does nothing.
            if (file.exists()) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                // reset returns the player to its idle state from any state, which setDataSource
                // requires; prepare is synchronous, so start follows directly.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(filePath);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // Releases and nulls the shared player.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void showPic(String file, String fileName, String accountNo) {
        try {
            Intent it = new Intent();
            it.setAction("com.cyvonor.supplier.activity.showimage");
            it.putExtra("imageFilePath", file);
            it.putExtra("fileName", fileName);
            it.putExtra("fromAccountNo", accountNo);
            ctx.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param dirPath
     *            :文件目录如 /sdcard/JSONEditorCache
     * @param fileName
     *            :保存的文件名
     * @param bm
     *            :要保存的图片
     * @return 保存文件的绝对路径，未挂载存储卡时为空字符串
     */
    public String savePhotoToSDCard(String dirPath, String fileName, Bitmap bm) {
        String absolutePath = "";
        // The path is returned whenever storage is mounted, whether or not the bitmap was written:
        // a null bm leaves an empty file, and a failed write deletes the file. PNG ignores the
        // quality value.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dirPath, fileName);// 本地图片的url
            absolutePath = file.getAbsolutePath();
            FileOutputStream fileOutputStream = null;
            try { // 转换完成，判断图片是否转换成功
                fileOutputStream = new FileOutputStream(file);
                if (bm != null) {
                    if (bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                file.delete();
                e.printStackTrace();
            } catch (IOException e) {
                file.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return absolutePath;
    }
}
