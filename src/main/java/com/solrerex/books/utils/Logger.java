/*
 * Appends timestamped entries to a text file in a Logs folder on external storage and mirrors each
 * one to logcat, rotating the file once it grows past 1,000,000 bytes. use(true) must be called
 * before appendLog writes anything; a new Logger, or one set with use(false), ignores appendLog.
 */
package com.solrerex.books.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {

	private File folder;
	private File logFile;
	private boolean isActive;
	
	public Logger use(boolean active){
		this.isActive = active;
		if(!active)
			return this;
		folder = new File(Environment.getExternalStorageDirectory(), "Logs");
		// mkdir also returns false when the folder already exists, so a false result here does not
		// stop setup.
		boolean success = folder.mkdir();
		Log.d("TEST LOG", "CREATE FOLDER: "+success);
		logFile = new File(folder, "log.txt");
		Log.d("TEST LOG", logFile.getPath());
		if(!logFile.exists()) {
		   try {
			success = logFile.createNewFile();
			Log.d("TEST LOG", "CREATE FOLDER: "+success);
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		return this;
	}
	
	public void appendLog(String text)
	{
		if(!isActive)
			return;
		Log.d("TEST LOG", text);
	   Calendar c = Calendar.getInstance();   
	   // Formats the timestamp as day, short month name, year and 24-hour time to milliseconds.
	   SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");
	   String formattedDate = df.format(c.getTime());
	   String log = formattedDate+" "+text;
	   //BufferedWriter for performance, true to set append to file flag
	   try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)))
	   {
	      // The file is opened in append mode and closed on each call, and every entry is followed
	      // by a blank line.
	      buf.append(log);
	      buf.newLine();
	      buf.newLine();
	   }
	   catch (IOException e)
	   {
	      e.printStackTrace();
	   }
	   // Size is checked after each write, so the file can pass the limit by one entry before it
	   // rotates.
	   rotateLogFile();
	}
	
	private void rotateLogFile() {
		long length = logFile.length();
		// Above 1,000,000 bytes, log.txt is renamed to log2.txt, replacing the older copy, and an
		// empty log.txt is written. At most two files, roughly 2 MB, are kept.
		if(length > 1000000)
		{
			File second = new File(folder, "log2.txt");
			if(second.exists())
				second.delete();
			logFile.renameTo(second);
			logFile = new File(folder, "log.txt");
			try{
			PrintWriter writer = new PrintWriter(logFile);
			writer.print("");
			writer.close();}
			catch (FileNotFoundException fe)
			{
				fe.printStackTrace();
			}
		}
		
	}
	
}
