/*
 * Keeps a width and height tied to the aspect ratio computed at construction, so setting one side
 * recomputes the other.
 */
package com.jalvedex.cross.utils;

public class ScaleRect {
	
	private float w;
	private float h;
	/**
	 * 记录宽高比
	 */
	private float rate_w_h;
	
	
	public void setScale(float scale){
		// Both sides are truncated to whole numbers and the ratio is not updated: 100×50 scaled by
		// 0.33 gives 33×16.
		this.w = (int)(this.w*scale);
		this.h = (int)(this.h*scale);
	}
	
	public int getW() {
		return (int)w;
	}
	public void setW(float w) {
		this.w = w;
		// With rate 2, setW(300) gives h = 150.
		this.h = this.w/this.rate_w_h;
	}
	public float getRate() {
		return rate_w_h;
	}
	public void setRate(float rate_w_h) {
		this.rate_w_h = rate_w_h;
	}
	public int getH() {
		return (int)h;
	}
	public void setH(float h) {
		this.h = h;
		this.w = this.h*rate_w_h;
	}
	
	public ScaleRect(float w, float h) {
		super();
		this.w = w;
		this.h = h;
		this.rate_w_h = w/h;
	}
	
	
}
