package com.solrerex.books.models;

import java.io.Serializable;
import java.util.List;

/**
 * A page of books plus a flag telling whether a further page exists.
 */
public class BookList extends BaseModel implements Serializable
{

	public List<Book> mBooksList;
	public boolean mIsNextPage;

	public BookList()
	{
		super();

	}
}
