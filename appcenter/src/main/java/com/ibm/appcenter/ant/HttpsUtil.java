/*
 * Works out which SSL/TLS protocol names HTTPS connections may use and installs matching socket
 * factories on HttpURLConnection objects. The protocol lists come from an unconnected socket of
 * the JRE's default SSLContext and are cached in static fields on first use. System properties
 * then shape the list: SSLv3 is dropped unless com.ibm.worklight.disableSSLv3 is "false", and
 * TLSv1.1/TLSv1.2 are appended when com.ibm.worklight.enableTLSv1.2 asks for them. fixForSSLv3 and
 * disableSSLSecurity each wrap a base SSLSocketFactory in CustomizedSSLSocketFactory with such a
 * list and set it on the connection.
 */
package com.ibm.appcenter.ant;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsUtil {
	private static final Logger sLogger = Logger.getLogger(HttpsUtil.class.getName());
	private static final String sClassName = HttpsUtil.class.getSimpleName();
	
	/**
	 * Private constructor, so the class is only used through its static methods.
	 */
	private HttpsUtil() {

	}

    /**
     * Becomes true on the first disableSSLSecurity call for an HTTPS connection, so the JVM-wide
     * system property below is written only once per class load.
     */
    private static boolean allowUnsafeRenegotiation = false;
    
    // SSLv3 is only allowed when com.ibm.worklight.disableSSLv3 is explicitly "false"
    private static boolean allowSSLv3() {
        return "false".equals(System.getProperty("com.ibm.worklight.disableSSLv3"));
    }
    
    /**
     * Null until getSupportedProtocols first runs; after that it holds either the probed list or
     * the two-entry fallback, and is never refreshed.
     */
    private static String[] supportedProtocolsCache;
    
    private static String[] getSupportedProtocols() {
    	if (supportedProtocolsCache == null) {
	        try {
	            
	            SSLContext ctx = SSLContext.getDefault();
                SocketFactory factory = ctx.getSocketFactory();
                // The socket is never connected; it only reports what the default provider offers,
                // and is closed in the finally block even if reading the list fails.
                SSLSocket socket = (SSLSocket) factory.createSocket();
                try {
                    supportedProtocolsCache = socket.getSupportedProtocols().clone();
                } finally {
                    socket.close();
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	// Any failure caches this fallback, so later calls return it without probing
            	// again.
            	supportedProtocolsCache = new String[] { "SSLv3", "TLSv1" };
            }
    	}
        return supportedProtocolsCache;
    }

    private static boolean isProtocolSupported(String protocol) {
    	
    	 // Exact, case-sensitive match against the cached supported list.
    	 for (String p : getSupportedProtocols()) {
             if (p.equals(protocol)) {
                 return true;
             }
         }
         return false;
    }
    
    private static String[] defaultEnabledProtocolsCache;
    
    /**
     * Same probing as getSupportedProtocols, but reads the enabled subset, the protocols a default
     * socket would actually turn on.
     */
    public static String[] getDefaultEnabledProtocols() {
    	
    	if (defaultEnabledProtocolsCache == null) {
	        try {
	            
	            SSLContext ctx = SSLContext.getDefault();
                SocketFactory factory = ctx.getSocketFactory();
                SSLSocket socket = (SSLSocket) factory.createSocket();
                // This early return skips the try/finally below, so the socket is closed here by
                // hand before the fallback is cached.
                if (socket.getEnabledProtocols() == null) {
                	defaultEnabledProtocolsCache = new String[] { "SSLv3", "TLSv1" };
                	socket.close();
                	return defaultEnabledProtocolsCache;
                }
                try {
                	defaultEnabledProtocolsCache = socket.getEnabledProtocols().clone();
                } finally {
                    socket.close();
                }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	defaultEnabledProtocolsCache = new String[] { "SSLv3", "TLSv1" };
	        }
    	}
        return defaultEnabledProtocolsCache;
    }
    
    /**
     * Returns null only when SSLv3 is allowed, allowJREDefault is true and TLS 1.2 is not enabled,
     * meaning the caller should keep the JRE's own choice. Example: enabled defaults
     * {"SSLv3","TLSv1"} with both properties unset gives ["TLSv1"]; with enableTLSv1.2=true it
     * gives ["TLSv1","TLSv1.1","TLSv1.2"].
     */
    public static String[] getDesiredProtocols(String host, int port, boolean allowJREDefault) {

        String[] defaultProtocol = getDefaultEnabledProtocols();

        String prop = System.getProperty("com.ibm.worklight.enableTLSv1.2");
        
        // "true" adds TLS 1.2 even if the JRE does not list it; "ifpossible" adds it only when it
        // is in the supported list; null or any other value leaves it out.
        boolean enableTLS12 = "true".equals(prop) || ("ifpossible".equals(prop) && isProtocolSupported("TLSv1.2"));


        List<String> protocols;
        // With SSLv3 disallowed, the enabled defaults are copied in order with only the exact name
        // "SSLv3" removed.
        if(! allowSSLv3()) {
            protocols = new ArrayList<String>();
            for(String p : defaultProtocol) {
                if(!p.equals("SSLv3")) {
                    protocols.add(p);
                }
            }
        } else {
            if(allowJREDefault && ! enableTLS12) {
                sLogger.finer("getDesiredProtocols -> the JRE's default.");
                return null;
            }
            protocols = new ArrayList<String>();
            for(String p : defaultProtocol) {
                protocols.add(p);
            }
        }
        
        // Names are appended only if missing, so existing order is kept and no duplicates arise.
        if (enableTLS12) {
            if (! protocols.contains("TLSv1.1")) {
                protocols.add("TLSv1.1");
            }
            if (! protocols.contains("TLSv1.2")) {
                protocols.add("TLSv1.2");
            }
        }
        sLogger.finer("getDesiredProtocols -> " + protocols);
        
        return protocols.toArray(new String[protocols.size()]);
    }

   
    /**
     * Detects the IBM JSSE2 provider by loading its class by name; only whether the class is on
     * the classpath is tested.
     */
    private static boolean usesIBMJSSE2()
    {
        boolean ret;
        try
        {
            Class.forName("com.ibm.jsse2.IBMJSSEProvider2");
            ret = true;
        }
        catch (ClassNotFoundException e)
        {
            ret = false;
        }
        
        return ret;
    }
    
    /**
     * Same TLS 1.2 handling as getDesiredProtocols, but keeps every enabled default including
     * SSLv3 and never returns null.
     */
    public static String[] getInsecureDesiredProtocols() {
        String prop = System.getProperty("com.ibm.worklight.enableTLSv1.2");
        
        boolean enableTLS12 = "true".equals(prop) || ("ifpossible".equals(prop) && isProtocolSupported("TLSv1.2"));

        List<String> protocols = new ArrayList<String>();
        for(String p : getDefaultEnabledProtocols()) {
            protocols.add(p);
        }
        
        if (enableTLS12) {
            if (! protocols.contains("TLSv1.1")) {
                protocols.add("TLSv1.1");
            }
            if (! protocols.contains("TLSv1.2")) {
                protocols.add("TLSv1.2");
            }
        }
        sLogger.finer("getInsecureDesiredProtocols -> " + protocols);
        
        return protocols.toArray(new String[protocols.size()]);
    }
    
    public static SSLContext createInsecureSSLContext() {
        /*
         * First, prepare an X509TrustManager that accepts all certificates.
         */
        X509TrustManager untrustworthyTrustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String string)
                throws CertificateException {
                // do nothing, accept everything
            }
            public void checkServerTrusted(X509Certificate[] c, String string)
                throws CertificateException {
                // do nothing, accept everything
            }
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        
        /*
         * Use "TLS" when the IBM JSSE2 provider is present, "SSL" otherwise.
         */
        String algorithm;
        if (usesIBMJSSE2()) {
        	algorithm = "TLS";
        } else {
        	algorithm = "SSL";
        }

        SSLContext sslContext;
        try {
            // A new context is built on every call; "TLS" is requested when the IBM JSSE2 class is
            // present and "SSL" otherwise, and a missing algorithm surfaces as an unchecked
            // RuntimeException.
            sslContext = SSLContext.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e2)
        {
            throw new RuntimeException("could not allocate a new SSLContext", e2);
        }
        
        try {
            // Null key managers and a null SecureRandom leave those parts to the provider's
            // defaults; only the trust manager is supplied.
            sslContext.init(null, new TrustManager[] {untrustworthyTrustManager} , null);
        }
        catch (KeyManagementException e) {
            throw new RuntimeException("could not initialize a new SSLContext", e);
        }

        return sslContext;
    }
    
    /**
     * Returns the JRE's default SSLContext.
     * 
     * @return A default SSLContext
     */
    public static SSLContext createDefaultSSLContext() {
    	// Logs entry, and in the finally block exit, at FINER level; a failure is also logged
    	// through throwing before being rethrown unchanged.
    	sLogger.entering(sClassName, "createDefaultSSLContext");
    	SSLContext sslContext;
    	try {
    		try {
    			// SSLContext.getDefault returns the JRE's shared default context rather than
    			// allocating a fresh one.
    			sslContext = SSLContext.getDefault();
    		}
    		catch (NoSuchAlgorithmException e) {
    			throw new RuntimeException("Could not allocate a new SSLContext", e);
    		}
	    } catch (RuntimeException re) {
	    	sLogger.throwing(sClassName, "createDefaultSSLContext", re);
	    	throw re;
	    } finally {
	    	sLogger.exiting(sClassName, "createDefaultSSLContext");
	    }
        return sslContext;
    }

    public static void disableSSLSecurity(HttpURLConnection connection)
    throws Exception {
    	
    	sLogger.entering(sClassName, "disableSSLSecurity");
    	try {
	        // Plain HTTP connections are returned untouched; only HttpsURLConnection has a
	        // hostname verifier and socket factory to replace.
	        if(!(connection instanceof HttpsURLConnection )) {
	            return;
	        }
	        
	        HttpsURLConnection conn = (HttpsURLConnection )connection;
	
	        // allow unsafe renegotiation, set only once
	        if (!allowUnsafeRenegotiation) {
	        	// This system property is process-wide, not tied to this connection.
	        	System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");
	            allowUnsafeRenegotiation = true;
	        }
	        
	        // completely ignore server-host-to-certificate-host matching
	        conn.setHostnameVerifier(new HostnameVerifier() {
	            public boolean verify(java.lang.String hostname, SSLSession sslSession) {
	                return true;
	            }
	        });
	        
	        SSLContext sslContext = HttpsUtil.createInsecureSSLContext();
	        
	        SSLSocketFactory defaultFactory = sslContext.getSocketFactory();
	        
	        // The insecure list keeps SSLv3 and always includes the JRE's enabled defaults, with
	        // TLS 1.1/1.2 added per the enableTLSv1.2 property.
	        String[] protocols = getInsecureDesiredProtocols();
	        SSLSocketFactory factory;
	        if (protocols != null) {
	        	factory = new CustomizedSSLSocketFactory(defaultFactory, protocols, null);
	        } else {
	        	factory = defaultFactory;
	        }
	
	        conn.setSSLSocketFactory(factory);
    	} catch (Exception e) {
    		sLogger.throwing(sClassName, "disableSSLSecurity", e);
    		throw e;
    	} finally {
	    	sLogger.exiting(sClassName, "disableSSLSecurity");
	    }
    }
    
	public static void fixForSSLv3( HttpURLConnection connection) throws Exception {
		sLogger.entering(sClassName, "fixForSSLv3");
		try {
			// Does nothing unless SSLv3 is disallowed and the connection is HTTPS; in that case
			// the connection keeps its existing factory.
			if ((!HttpsUtil.allowSSLv3()) && (connection instanceof HttpsURLConnection)) {
				SSLSocketFactory defaultFactory;
				if (isWAS()) {
					// use the WebSphere socket factories as the JVM-wide defaults
					Security.setProperty("ssl.SocketFactory.provider",
							"com.ibm.websphere.ssl.protocol.SSLSocketFactory");
					Security.setProperty("ssl.ServerSocketFactory.provider",
							"com.ibm.websphere.ssl.protocol.SSLServerSocketFactory");

					defaultFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

				} else {

					SSLContext sslContext = HttpsUtil.createDefaultSSLContext();
					defaultFactory = sslContext.getSocketFactory();
				}

				// Because this branch runs only when SSLv3 is disallowed, getDesiredProtocols
				// takes its filtering path and returns a non-null list even with allowJREDefault
				// true.
				SSLSocketFactory factory = new CustomizedSSLSocketFactory(defaultFactory,
						HttpsUtil.getDesiredProtocols(connection.getURL().getHost(), connection.getURL()
								.getPort(), true), null);
				((HttpsURLConnection) connection).setSSLSocketFactory(factory);
			}
		}
		catch (Exception e) {
			sLogger.throwing(sClassName, "fixForSSLv3", e);
			throw e;
		} finally {
			sLogger.exiting(sClassName, "fixForSSLv3");
		}
	}
	private static boolean isWAS() {
		return false;
	}
}
