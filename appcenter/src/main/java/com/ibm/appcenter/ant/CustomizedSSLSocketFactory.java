/*
 * SSLSocketFactory wrapper that delegates socket creation to another factory. It limits each SSL
 * socket's enabled protocols and cipher suites to lists computed once in the constructor. The
 * constructor probes the wrapped factory with an unconnected socket to learn its supported
 * protocols, then intersects them with the caller's preferred lists. Both cipher-suite getters
 * report the same filtered list.
 */
package com.ibm.appcenter.ant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CustomizedSSLSocketFactory extends SSLSocketFactory
{
	SSLSocketFactory origFactory;

	private String[] cipherSuites = null;
	private String[] protocols    = null;
	
	public CustomizedSSLSocketFactory( SSLSocketFactory origFactory, String[] protocols, String[] cipherSuites)
	{
		this.origFactory = origFactory;
		String[] origSupportedCipherSuites = origFactory.getSupportedCipherSuites();
		String[] origProtocols = {"TLSv1"};
		// The probe socket exists only to read getSupportedProtocols and is closed in finally. Any
		// failure is swallowed, leaving {"TLSv1"} as the list to filter against.
		SSLSocket socket = null;
		try
		{
		    socket = (SSLSocket)origFactory.createSocket();
		    origProtocols = socket.getSupportedProtocols();
		} 
		catch(Exception e)
		{
		}
		finally
		{
		    try
		    {
		        if (socket != null)
		            socket.close();
		    }
		    catch(IOException e){}
		}
		// no preferred list: the factory's defaults, not every supported suite (anonymous, NULL)
		this.cipherSuites = cipherSuites == null ? origFactory.getDefaultCipherSuites() : filter(cipherSuites,origSupportedCipherSuites);
		// A null protocol list keeps every protocol the probe reported.
		this.protocols    = filter(protocols,origProtocols);
	}
	
	public String[] getDefaultCipherSuites() { return cipherSuites; }
	
	public String[] getSupportedCipherSuites() { return cipherSuites; }
	
	public String[] getSupportedProtocols() {return protocols;}

	// keeps the preferred entries that are available, in preferred order
	private String[] filter( String[] preferred, String[] available)
	{
		if (preferred == null)
			return available;
		
		List<String> result = new ArrayList<String>();
		HashSet<String> avail = new HashSet<String>();
		for (String p : available)
			avail.add(p);
		for (String p : preferred)
		{
			if (avail.contains(p))
				result.add(p);
		}
		
		return result.toArray(new String[0]);
	}

	/**
	 * Layers SSL over an existing socket, so the returned socket is also restricted by fix.
	 */
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException
	{
		return fix( origFactory.createSocket(s, host, port, autoClose) );
	}

	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException
	{
		return fix( origFactory.createSocket(address,port,localAddress,localPort) );
	}

	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException
	{
		return fix( origFactory.createSocket(host,port,localHost,localPort) );
	}

	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return fix( origFactory.createSocket(host,port) );
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return fix( origFactory.createSocket(host,port) );
	}

	public Socket createSocket() throws IOException
	{
		return fix( origFactory.createSocket() );
	}
	
	/**
	 * Every createSocket overload routes through here. Non-SSL sockets are returned untouched.
	 */
	private Socket fix(Socket s)
	{
		if (s instanceof SSLSocket)
		{
			SSLSocket ss = (SSLSocket)s;
			if (protocols != null)
				ss.setEnabledProtocols(protocols);
			if (cipherSuites != null)
				ss.setEnabledCipherSuites(cipherSuites);
		}
		return s;
	}

}
