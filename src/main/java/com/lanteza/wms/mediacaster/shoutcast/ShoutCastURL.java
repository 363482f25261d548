/*
 * A mutable holder for a stream source's IP, port, path, optional query and optional authority. It
 * does no parsing or validation.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;

public class ShoutCastURL {
	private String  ip = null;
    /**
     * Stays -1 until a constructor or setPort supplies a value.
     */
    private int     port = -1;
    private String  path = null;
    private String  query = null;
    private String  authority = null;

	public ShoutCastURL(String address, int port, String path)
	{
        this.ip = address;
        this.port = port;
        this.path = path;
	}
	
	/**
	 * Besides setAuthority, this constructor is the only way to give the authority a value.
	 */
	public ShoutCastURL(String address, int port, String path, String authority)
	{
        this.ip = address;
        this.port = port;
        this.path = path;
        this.authority = authority;
	}

	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String address)
	{
		this.ip = address;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getPathWithQuery()
	{
		// For example, path "/live" with query "a=1" gives "/live?a=1", and a null query gives
		// just "/live".
		return path + (query == null ? "" : "?"+query);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String toString()
	{
		// The fixed prefix is followed by ip:port, then the path and any query, so a null path
		// prints as "null".
		return Base64.endsWith(11 * 47,"")+ip+":"+port+path + (query == null ? "" : "?"+query);
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}
	
}
