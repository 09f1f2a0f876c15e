/*
 * Parses date, time and date-time strings with Joda-Time patterns, prints each DateTime, then
 * formats each back with its own formatter.
 */
package com.quareren.superapp.test;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TestDate {

	public static void main(String[] args) {
		
		//parsing
		DateTimeFormatter parserDate = DateTimeFormat.forPattern("dd-MM-yyyy");
		// Missing time fields default, giving midnight in the default time zone.
		DateTime dt = parserDate.parseDateTime("20-10-1974");
		System.out.println(dt);
		
		DateTimeFormatter parserTime = DateTimeFormat.forPattern("HH:mm:ss");
		// Missing date fields default to 1970-01-01.
		DateTime dtTime = parserTime.parseDateTime("09:40:00");
		System.out.println(dtTime);
		
		DateTimeFormatter parserDateTime = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");
		DateTime dtDateTime = parserDateTime.parseDateTime("20-10-1974 09:40:00");
		System.out.println(dtDateTime);
		
		//printing
		StringBuffer buf = new StringBuffer();
		parserDate.printTo(buf, dt);
		System.out.println(buf.toString());
		
		// printTo appends, so each value needs a fresh buffer.
		buf = new StringBuffer();
		parserTime.printTo(buf, dtTime);
		System.out.println(buf.toString());
		
		buf = new StringBuffer();
		parserDateTime.printTo(buf, dtDateTime);
		// println(Object) calls toString, giving the same output as above.
		System.out.println(buf);
		
	}
	
}
