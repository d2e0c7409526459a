package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.supplier.activity.R;
import com.tencent.imsdk.TIMFileElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.FileUtil;

import java.io.File;

/**
 * 文件消息
 */
public class FileMessage extends Message {

	public FileMessage(TIMMessage message) {
		this.message = message;
	}

	public FileMessage(String path) {
		message = new TIMMessage();
		TIMFileElem elem = new TIMFileElem();
		elem.setPath(path);
		// The displayed name is the last segment of the local path.
		elem.setFileName(new File(path).getName());
		message.addElement(elem);
	}

	@Override
	public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
		clearView(viewHolder);
		// Element 0 is read as a TIMFileElem. The path constructor adds exactly that one element.
		TIMFileElem elem = (TIMFileElem) message.getElement(0);
		TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(context.getResources().getColor(isSelf() ? R.color.white : R.color.black));
		// A received file with no local copy has a null path and shows only its name. Otherwise
		// the size comes from the local file, and File.length gives 0 for a missing one.
		textView.setText(elem.getFileName() + (elem.getPath() == null ? "" : "\n" + Formatter.formatFileSize(context, new File(elem.getPath()).length())));
		getBubbleView(viewHolder).addView(textView);
		showStatus(viewHolder);
	}

	@Override
	public String getSummary() {
		return "[文件]";
	}

	@Override
	public void save() {
		saveFile(((TIMFileElem) message.getElement(0)).getPath());
	}

	/**
	 * 把消息里的文件复制到下载目录并提示结果
	 */
	static void saveFile(String path) {
		// A null path means nothing is stored locally, so the failure toast shows without
		// attempting a copy.
		File saved = path == null ? null : FileUtil.saveToDownload(path);
		Context context = SupplierApplication.getContext();
		Toast.makeText(context, saved == null ? "保存失败" : "已保存到" + saved.getAbsolutePath(), Toast.LENGTH_SHORT).show();
	}
}
