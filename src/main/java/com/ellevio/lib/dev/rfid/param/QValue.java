package com.ellevio.lib.dev.rfid.param;

import java.util.Locale;

/**
 * Holds the start, minimum and maximum Q values as given. Nothing here checks their range or that
 * min <= start <= max.
 */
public class QValue {
	
	private int mStartQ;
	private int mMinQ;
	private int mMaxQ;
	
	/**
	 * QValue 생성자
	 */
	public QValue ()
	{
		mStartQ = 0;
		mMinQ = 0;
		mMaxQ = 0;
	}
	
	/**
	 * QValue 생성자
	 * @param startQ
	 * @param minQ
	 * @param maxQ
	 */
	public QValue(int startQ, int minQ, int maxQ)
	{
		mStartQ = startQ;
		mMinQ = minQ;
		mMaxQ = maxQ;
	}
	
	/**
	 * Start Q Value를 반환
	 * @return
	 */
	public int getStartQ() { return mStartQ; }
	public void setStratQ(int startQ) { mStartQ = startQ; }
	
	/**
	 * Min Q Value를 반환
	 * @return
	 */
	public int getMinQ() { return mMinQ; }
	public void setMinQ(int MinQ) { mMinQ = MinQ; }
	
	/**
	 * Max Q Value를 반환
	 * @return
	 */
	public int getMaxQ() { return mMaxQ; }
	public void setMaxQ(int maxQ) { mMaxQ = maxQ; }
	
	public String toString() {
		return String.format(Locale.US, "StartQ:%d, MinQ:%d, MaxQ:%d", mStartQ, mMinQ, mMaxQ);
	}
}
