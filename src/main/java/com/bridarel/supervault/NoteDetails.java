/*
 * Holds a note's color, date, file name, time and title; the constructor sets them once, and they
 * are only read through getters, since no setters exist.
 */
package com.bridarel.supervault;

public class NoteDetails {
	private String date;
	private String fileName;
	private String time;
	private String title;
	private int color; // color of the note

	public NoteDetails(int color, String date, String fileName, String time, String title) {
		this.color = color;
		this.date = date;
		this.fileName = fileName;
		this.time = time;
		this.title = title;
	}

	public int getColor() {
		return color;
	}
	
	public String getDate() {
		return date;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTime() {
		return time;
	}

	public String getTitle() {
		return title;
	}
}
