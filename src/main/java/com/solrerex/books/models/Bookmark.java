/*
 * A saved playback point: a chapter id, an audit id and a time span.
 */
package com.solrerex.books.models;

import java.io.Serializable;
import java.lang.reflect.Field;

public class Bookmark extends BaseModel implements Serializable {
	public Bookmark() {}
	public Bookmark(Bookmark source)
	{
		// Only fields declared on the source's own class are copied, so inherited BaseModel fields
		// keep their defaults; getField finds public fields only.
		Field[] fields = source.getClass().getDeclaredFields();
		for (Field field : fields)
		{
			try
			{
				getClass().getField(field.getName()).set(this, field.get(source));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	public String auditId;
	public String chapterId;
	public int timeSpan;
}
