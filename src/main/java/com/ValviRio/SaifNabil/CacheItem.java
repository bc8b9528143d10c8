package com.ValviRio.SaifNabil;

/**
 * One cached audio file: the URI that it comes from, the local path that it is stored at and
 * whether that file has been downloaded (flag).
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String	uri = "";
	String	path = "";
	boolean	flag;
	int		priority;
	Status	status = Status.READY;
	// When the file was downloaded, in milliseconds since the epoch; 0 when it never was.
	long	downloadTime;

	CacheItem(String uri)
	{
		this.uri = uri;
	}

	CacheItem(CacheItem other)
	{
		uri = other.uri;
		path = other.path;
		flag = other.flag;
		priority = other.priority;
		status = other.status;
		downloadTime = other.downloadTime;
	}

	static CacheItem empty()
	{
		return new CacheItem("");
	}
}
