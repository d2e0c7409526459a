package com.cyvonor.view;

/**
 * 签名笔迹上的一个点及其记录时间（毫秒），Bezier 用它的坐标
 */
public class TimedPoint {

	public final float x;
	public final float y;
	public final long timestamp;

	public TimedPoint(float x, float y) {
		this.x = x;
		this.y = y;
		this.timestamp = System.currentTimeMillis();
	}
}
