/*
 * Maps each character of a text to a horizontal span on an image view, with a start offset, an end
 * offset and a score for each character. Offsets are scaled to pixels by dividing by totalOffset
 * and multiplying by the view width read at construction, so setTotalOffset must be called first.
 */
package tw.com.cynorix.android.hicard.bean;

import android.util.Log;
import android.widget.ImageView;

public class ToneScoreBean {
	private String text;
	private int[] score;
	private double totalOffset;
	private double[] offset;
	private double[] offsetEnd;
	private int length;
	private int totalWidth;
	
	public ToneScoreBean() {
	}
	
	/**
	 * The arrays are sized by the trimmed text length; the no-argument constructor leaves them and
	 * text null.
	 */
	public ToneScoreBean(ImageView imgScroll, String text) {
		this.text = text;
		this.length = this.text.trim().length();
		this.totalWidth = imgScroll.getWidth();
		this.totalOffset = 0;
		this.offset = new double[this.length];
		this.offsetEnd = new double[this.length];
		this.score = new int[this.length];
	}
	
	/**
	 * Example: offset 1.5, totalOffset 6 and width 480 give 120. A zero totalOffset yields
	 * Infinity or NaN rather than an exception; a bad index or a null array is caught and returns
	 * 0.
	 */
	public double getDrawOffsetByIndex(int index) {
		double ret = 0;
		try {
			ret = this.offset[index]/this.totalOffset * this.totalWidth;
		} catch (Exception e) {
			Log.i("HICARD", "Error on get draw offset, " + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public double getDrawOffsetEndByIndex(int index) {
		double ret = 0;
		try {
			ret = this.offsetEnd[index]/this.totalOffset * this.totalWidth;
		} catch (Exception e) {
			Log.i("HICARD", "Error on get draw offset end, " + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public void setOffsetByIndex(int index, double offset) {
		this.offset[index] = offset;
	}
	
	public void setOffsetEndByIndex(int index, double offsetEnd) {
		this.offsetEnd[index] = offsetEnd;
	}
	
	/**
	 * Returns the single character at index, or "" when the index is past the end of the text or
	 * text is null.
	 */
	public String getTextByIndex(int index) {
		String ret = "";
		
		try {
			ret = this.text.substring(index, (index+1));
		} catch (Exception e) {
			Log.i("HICARD", "Error on get text, " + e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	public void setTotalOffset(double totalOffset) {
		this.totalOffset = totalOffset;
	}
	
	public int getLength() {
		return this.length;
	}
	
	public int getScoreByIndex(int index) {
		return this.score[index];
	}
	
	public void setScoreByIndex(int index, int score) {
		this.score[index] = score;
	}
	
}
