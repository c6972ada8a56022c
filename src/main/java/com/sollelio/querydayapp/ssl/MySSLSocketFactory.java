package com.sollelio.querydayapp.ssl;

import org.apache.http.conn.ssl.SSLSocketFactory;

import javax.net.ssl.SSLContext;

/**
 * HttpClient socket factory whose sockets come from the given, already initialised SSLContext.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	public MySSLSocketFactory(SSLContext context) {
		super(context);
	}
}
