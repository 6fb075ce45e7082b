/*
 * Holds one period's start and end dates and times, a note, and optional start and end coordinates
 * and place names, filled either from a database Cursor row or by Gson through the annotated
 * fields. Both time setters turn an "hh:mm:ss" value into "hh:mm:00" so that stored times never
 * carry seconds. Instances sort as strings, by start date first and then by start time.
 */
package jp.renvenor.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PeriodInfo implements Serializable, Comparable<PeriodInfo>{

	@Expose
	@SerializedName ("startdate")
	private String mStartDate;

	@Expose
	@SerializedName ("starttime")
	private String mStartTime;

	@Expose
	@SerializedName ("enddate")
	private String mEndDate;

	@Expose
	@SerializedName ("endtime")
	private String mEndTime;

	@Expose
	@SerializedName ("note")
	private String mNote;

	private double mStartLatitude = -1;
	private double mStartLongitude = -1;
	@Expose
	@SerializedName ("startlocation")
	private String mStartLocation;
	private double mEndLatitude = -1;
	private double mEndLongitude = -1;
	@Expose
	@SerializedName ("endlocation")
	private String mEndLocation;

	public PeriodInfo(){}
	
	/**
	 * The five date, time and note columns are required, and getColumnIndexOrThrow throws
	 * IllegalArgumentException if one is missing; the coordinate and location columns are
	 * optional, because getColumnIndex returns -1 when absent.
	 */
	public PeriodInfo(Cursor c){
		setStartDate(c.getString(c.getColumnIndexOrThrow("startdate")));
		setStartTime(c.getString(c.getColumnIndexOrThrow("starttime")));
		setEndDate  (c.getString(c.getColumnIndexOrThrow("enddate" )));
		setEndTime  (c.getString(c.getColumnIndexOrThrow("endtime" )));
		setNote     (c.getString(c.getColumnIndexOrThrow("note"    )));

		int index;
		
		index = c.getColumnIndex("startlatitude" );
		if (index >= 0)
			setStartLatitude(c.getDouble(index));

		index = c.getColumnIndex("startlongitude" );
		if (index >= 0)
			setStartLongitude(c.getDouble(index));

		index = c.getColumnIndex("startlocation" );
		if (index >= 0)
			setStartLocation(c.getString(index));

		index = c.getColumnIndex("endlatitude" );
		if (index >= 0)
			setEndLatitude(c.getDouble(index));

		index = c.getColumnIndex("endlongitude" );
		if (index >= 0)
			setEndLongitude(c.getDouble(index));

		index = c.getColumnIndex("endlocation" );
		if (index >= 0)
			setEndLocation(c.getString(index));
	}
	
	public void setStartDate(String date){
		mStartDate = date;
	}
	
	public String getStartDate(){
		return mStartDate;
	}
	
	/**
	 * Example: "09:30:45" splits into three parts and is stored as "09:30:00"; "09:30" has two
	 * parts and is stored unchanged; null or empty is stored as given.
	 */
	public void setStartTime(String time){
		if (TextUtils.isEmpty(time) == false) {
			String[] t = time.split(":");
			if (t != null && t.length == 3)
				time = t[0] + ":" + t[1] + ":" + "00";
		}

		mStartTime = time ;
	}
	
	public String getStartTime(){
		return mStartTime;
	}
	
	public void setEndDate(String date){
		mEndDate = date;
	}
	
	public String getEndDate(){
		return mEndDate;
	}
	
	public void setEndTime(String time){
		if (TextUtils.isEmpty(time) == false) {
			String[] t = time.split(":");
			if (t != null && t.length == 3)
				time = t[0] + ":" + t[1] + ":" + "00";
		}

		mEndTime = time;
	}
	
	public String getEndTime(){
		return mEndTime;
	}
	
	public void setNote(String note){
		mNote = note;
	}
	
	public String getNote(){
		return mNote;
	}

	public void setStartLatitude(double latitude) {
		mStartLatitude = latitude;
	}
	
	public double getStartLatitude() {
		return mStartLatitude;
	}
	
	public void setStartLongitude(double longitude) {
		mStartLongitude = longitude;
	}
	
	public double getStartLongitude() {
		return mStartLongitude;
	}
	
	public void setStartLocation(String location) {
		mStartLocation = location;
	}
	
	public String getStartLocation() {
		return mStartLocation;
	}

	public void setEndLatitude(double latitude) {
		mEndLatitude = latitude;
	}
	
	public double getEndLatitude() {
		return mEndLatitude;
	}
	
	public void setEndLongitude(double longitude) {
		mEndLongitude = longitude;
	}
	
	public double getEndLongitude() {
		return mEndLongitude;
	}
	
	public void setEndLocation(String location) {
		mEndLocation = location;
	}
	
	public String getEndLocation() {
		return mEndLocation;
	}

	
	/**
	 * Plain string comparison gives time order only when all values share one zero-padded format,
	 * so "09:05:00" sorts before "10:00:00" but "9:05:00" would sort after it; a null start date
	 * or start time throws NullPointerException.
	 */
	@Override
	public int compareTo(PeriodInfo another) {
		int order = this.getStartDate().compareTo(another.getStartDate());
		if(order != 0){
			return order;
		}
		return this.getStartTime().compareTo(another.getStartTime());
	}
	
}
