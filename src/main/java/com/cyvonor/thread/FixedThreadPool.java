/*
 * One pool is created eagerly when the class loads, and every caller gets the same
 * ExecutorService, so at most three tasks run at once and the rest wait in its queue.
 */
package com.cyvonor.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全应用共用的图片下载线程池（3 个线程），避免每张图片各开一个线程
 */
public class FixedThreadPool {

	private static final FixedThreadPool instance = new FixedThreadPool();

	private final ExecutorService pool = Executors.newFixedThreadPool(3);

	private FixedThreadPool() {
	}

	public static FixedThreadPool getInstance() {
		return instance;
	}

	public ExecutorService getFixedThreadPool() {
		return pool;
	}
}
