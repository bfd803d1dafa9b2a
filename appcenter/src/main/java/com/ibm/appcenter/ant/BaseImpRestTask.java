/*
 * Ant task base that holds connection settings set as task attributes. getServices builds a new
 * ImpRestServices from them on each call. Defaults are a read timeout of 300 and a connect timeout
 * of 10, passed to the client unchanged.
 */
package com.ibm.appcenter.ant;

import org.apache.tools.ant.Task;

public abstract class BaseImpRestTask extends Task
{
	private String serverPath = "";
	private String loginUser = "";
	private String loginPass = "";
	private String context = "";
	
	private boolean disableSSLSecurity = false;
	
	private boolean disableSSLv3 = true;

	private int readTimeout = 300;
	private int connectTimeout = 10;

	
	/**
	 * The server path is passed exactly as set; unlike the command-line tool, no trailing slash is
	 * added here.
	 */
	public ImpRestServices getServices()
	{
		ImpRestServices irs = new ImpRestServices();
		irs.setServerRoot(serverPath);
		irs.setContext(context);
		irs.setAuthentication(loginUser, loginPass);
		irs.setSSLSecurity(disableSSLSecurity, disableSSLv3);
		irs.setReadTimeout(readTimeout);
		irs.setConnectTimeout(connectTimeout);
		
		return irs;
	}
	
	public BaseImpRestTask()
	{
	}
	
	public void setServerPath(String path)
	{
		serverPath = path;
	}
	public void setLoginUser(String user)
	{
		loginUser = user;
	}
	public void setLoginPass(String pass)
	{
		loginPass = pass;
	}
	
	public void setContext(String con)
	{
		context = con;
	}
	
	public String getContext()
	{
		return context;
	}

	public void setDisableSSLSecurity(boolean disable)
	{
	    this.disableSSLSecurity = disable;
	}

	public boolean isDisableSSLSecurity()
	{
	    return this.disableSSLSecurity;
	}
	
	public void setDisableSSLv3(boolean disable)
	{
	    this.disableSSLv3 = disable;
	}

	public boolean isDisableSSLv3()
	{
	    return this.disableSSLv3;
	}
	
    public void setReadTimeout(int seconds)
    {
        this.readTimeout = seconds;
    }

    public int getReadTimeout()
    {
        return this.readTimeout;
    }

    public void setConnectTimeout(int seconds)
    {
        this.connectTimeout = seconds;
    }

    public int getConnectTimeout()
    {
        return this.connectTimeout;
    }
}
