/*
 * Simulates per-position progress on background threads and hands each step to the UI through a
 * Handler. loadProgress returns the cached step for a position if its soft reference still holds
 * one. Otherwise it starts a MyThread that counts from the given schedule up to 149, one step per
 * second. Each step is cached and passed to the caller's Callback with that call's progress bar
 * and text view. The cache and thread list are shared between the calling thread and the workers.
 * exitProgress flags every started thread so that it stops reporting.
 */
package com.cyvonor.util;

import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 异步加载器
 * 
 */
public class AsyncProgressLoader {
	private HashMap<Integer, SoftReference<Integer>> progressCache = new HashMap<Integer, SoftReference<Integer>>();
	private ArrayList<MyThread> listThread = new ArrayList<MyThread>();
	Handler handler;
	MyThread thread;

	// 利用该对象加载方法可以得到缓存数据的多线程异步加载进度
	public Integer loadProgress(Integer postion, final Integer schedule,
			final Callback callback, final ProgressBar progress,
			final TextView loadingprogress) {
		// 如果缓存存在则取出来进行返回
		if (progressCache.containsKey(postion)) {
			// The garbage collector may have cleared the soft reference, so a null value falls
			// through and starts a fresh thread.
			SoftReference<Integer> softReference = progressCache.get(postion);
			Integer result = softReference.get();
			if (result != null) {
				return result;
			}
		}
		// Each call replaces the shared handler; a thread keeps the handler that was current
		// when it was created, with that call's callback, progress bar and text view.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				int Shschedule = msg.getData().getInt("schedule");
				int Shpostion = msg.getData().getInt("postion");
				callback.loaded(Shpostion, Shschedule, progress, loadingprogress);
			}
		};
		thread = new MyThread(schedule, postion);
		thread.start();
		listThread.add(thread);
		// Null means no cached step; later steps arrive only through the callback.
		return null;
	}

	// 退出线程
	public void exitProgress() {
		Iterator<MyThread> iterator = listThread.iterator();
		while (iterator.hasNext()) {
			MyThread myThreat = iterator.next();
			// With _run true, the remaining iterations skip both the sleep and the message, so the
			// loop runs to its end at once.
			myThreat._run = true;
		}
	}

	// 回调接口
	public interface Callback {
		public void loaded(Integer postion, Integer schedule,
				ProgressBar progress, TextView loadingprogress);
	}

	// 多线程
	public class MyThread extends Thread {
		private int schedule;
		private int postion;
		boolean _run = false;
		private final Handler handler;

		public MyThread(int schedule, int postion) {
			this.schedule = schedule;
			this.postion = postion;
			// This captures the outer handler as it is at construction, so the handler must be
			// assigned before the thread is created.
			this.handler = AsyncProgressLoader.this.handler;
		}

		public void stopThread(boolean _run) {
			// The flag is stored inverted: stopThread(true) leaves reporting on and
			// stopThread(false) stops it.
			this._run = !_run;
		}

		@Override
		public void run() {
			// For example, a schedule of 140 sends the steps 140 to 149, which takes about ten
			// seconds.
			for (int i = schedule; i < 150; i++) {
				if (!_run) {
					try {
						Thread.sleep(1000);
						if (i < 150) {
							Message msg = handler.obtainMessage();
							msg.getData().putInt("schedule", i);
							msg.getData().putInt("postion", postion);
							// The step is cached before it is sent, so a later loadProgress call
							// for this position returns the last step reached.
							progressCache.put(postion, new SoftReference<Integer>(
									i));
							handler.sendMessage(msg);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
}
