/*
 * Makes a client that is either the platform android.net.http.AndroidHttpClient or
 * AndroidHttpClientV3 look like a single HttpClient. The static newInstance asks callStaticMethod
 * to build the real client, and the constructor stores it as a plain Object. Every instance method
 * then forwards to that object by name through callMethod, and the static helpers go through
 * callStaticMethod. Exceptions thrown by the real code are unwrapped and passed on. Lookup or
 * access failures are logged, and null is returned instead.
 */
package com.sollaza.android.net;

import android.content.ContentResolver;
import android.content.Context;

import com.sollaza.android.Log;
import com.sollaza.android.google.AndroidHttpClientV3;
import com.sollaza.android.util.AndroidUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The unchecked warnings come from casting reflective results to a generic T and from the cast
 * inside rethrow.
 */
@SuppressWarnings("unchecked")
public class AndroidHttpClient implements HttpClient {
	/**
	 * The real client instance, reached only through reflection by callMethod; it is set once in
	 * the constructor.
	 */
	private Object mAndroidHttpClient;

	private AndroidHttpClient(Object client) {
		mAndroidHttpClient = client;
	}

	/**
	 * The Class array must match the target's declared parameter types exactly, because getMethod
	 * does no widening; here that is (String, Context).
	 */
	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		Object o = callStaticMethod("newInstance", new Class[] { String.class, Context.class }, new Object[] {
				userAgent, context });
		return new AndroidHttpClient(o);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		// The null context is passed through unchanged to the real factory.
		return AndroidHttpClient.newInstance(userAgent, null);
	}

	/**
	 * Finds a public method by name and exact parameter types on the runtime class of the wrapped
	 * client, then invokes it. The result is cast to whatever type the caller assigns it to, so
	 * getParams gets an HttpParams.
	 */
	@SuppressWarnings("rawtypes")
	private <T> T callMethod(String methodName, Class[] parameterTypes, Object[] args) throws Throwable {
		T retval = null;

		try {
			Class c = mAndroidHttpClient.getClass();
			// A null or empty parameterTypes selects the no-argument lookup, and args is then
			// ignored.
			if (parameterTypes == null || parameterTypes.length == 0) {
				Method m = c.getMethod(methodName);
				retval = (T) m.invoke(mAndroidHttpClient);
			}
			else {
				Method m = c.getMethod(methodName, parameterTypes);
				retval = (T) m.invoke(mAndroidHttpClient, args);
			}
		}
		catch (InvocationTargetException e) {
			// Unwrapping means callers see the target's own exception, such as an IOException from
			// execute, instead of the reflection wrapper.
			throw e.getTargetException();
		}
		catch (Exception e) {
			// A missing method, an illegal access or a bad argument ends up here, so the caller
			// gets null rather than an exception.
			Log.e("androidutils", "Could not call AndroidHttpClient method \"" + methodName + "\" via reflection.", e);
		}

		return retval;
	}

	/**
	 * The target class is chosen again on every call, so static helpers and newInstance always
	 * agree on which implementation is used.
	 */
	@SuppressWarnings({ "rawtypes" })
	private static <T> T callStaticMethod(String methodName, Class[] parameterTypes, Object[] args) {
		Class c;
		try {
			// SDK 8 and later use the platform class; older SDKs, and any failed Class.forName,
			// use AndroidHttpClientV3.
			if (AndroidUtils.getSdkVersion() >= 8) {
				c = Class.forName("android.net.http.AndroidHttpClient");
			}
			else {
				c = AndroidHttpClientV3.class;
			}
		}
		catch (ClassNotFoundException e) {
			c = AndroidHttpClientV3.class;
		}

		T retval = null;

		try {
			if (parameterTypes == null || parameterTypes.length == 0) {
				Method m = c.getMethod(methodName);
				retval = (T) m.invoke(null);
			}
			else {
				Method m = c.getMethod(methodName, parameterTypes);
				retval = (T) m.invoke(null, args);
			}
		}
		catch (InvocationTargetException e) {
			// A static method cannot declare Throwable, so rethrow is used to throw the target's
			// exception as is, whether checked or not.
			AndroidHttpClient.<RuntimeException> rethrow(e.getTargetException());
		}
		catch (Exception e) {
			Log.e("androidutils", "Could not call AndroidHttpClient static method \"" + methodName
					+ "\" via reflection.", e);
		}

		return retval;
	}

	/**
	 * E is erased at run time, so the cast does nothing and t is thrown unchanged, while the
	 * compiler treats it as the unchecked E the caller names.
	 */
	private static <E extends Throwable> void rethrow(Throwable t) throws E {
		throw (E) t;
	}

	/**
	 * The request is changed in place by the real implementation; nothing is returned.
	 */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		callStaticMethod("modifyRequestToAcceptGzipResponse", new Class[] { HttpRequest.class },
				new Object[] { request });
	}

	/**
	 * Exceptions thrown by the target propagate to the caller; null is returned only if the
	 * static call can't be made.
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		return (InputStream) callStaticMethod("getUngzippedContent", new Class[] { HttpEntity.class },
				new Object[] { entity });
	}

	// AndroidHttpClient & HttpClient Methods

	public void close() {
		// Exceptions from close are logged and never reach the caller.
		try {
			callMethod("close", null, null);
		}
		catch (Throwable t) {
			Log.e("Something impossible happened and blew up close()", t);
		}
	}

	@Override
	public HttpParams getParams() {
		HttpParams retval = null;
		try {
			// Returns null if the method could not be reached by reflection.
			retval = callMethod("getParams", null, null);
		}
		catch (Throwable t) {
			Log.e("Something impossible happened and blew up getParams()", t);
		}
		return retval;
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		ClientConnectionManager retval = null;
		try {
			retval = callMethod("getConnectionManager", null, null);
		}
		catch (Throwable t) {
			Log.e("Something impossible happened and blew up getConnectionManager()", t);
		}
		return retval;
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpResponse retval = null;
		try {
			// The target's exception arrives here already unwrapped by callMethod, so its type can
			// be tested directly.
			retval = callMethod("execute", new Class[] { HttpUriRequest.class }, new Object[] { request });
		}
		catch (Throwable t) {
			// IOException and runtime exceptions are rethrown. Any other Throwable is logged and
			// null is returned.
			if (t instanceof IOException) {
				// IOException is tested first. An IOException is rethrown as itself, a
				// RuntimeException is rethrown next, and only other Throwables fall through to the
				// log.
				throw (IOException) t;
			}
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			Log.e("Something impossible happened and blew up execute(HttpUriRequest)", t);
		}
		return retval;
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		HttpResponse retval = null;
		try {
			retval = callMethod("execute", new Class[] { HttpUriRequest.class, HttpContext.class }, new Object[] {
					request, context });
		}
		catch (Throwable t) {
			// Only IOException propagates here. Any other Throwable, runtime exceptions included,
			// is logged, and null is returned.
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			Log.e("Something impossible happened and blew up execute(HttpUriRequest, HttpContext)", t);
		}
		return retval;
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
		HttpResponse retval = null;
		try {
			retval = callMethod("execute", new Class[] { HttpHost.class, HttpRequest.class }, new Object[] { target,
					request });
		}
		catch (Throwable t) {
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			Log.e("Something impossible happened and blew up execute(HttpHost, HttpRequest)", t);
		}
		return retval;
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		HttpResponse retval = null;
		try {
			retval = callMethod("execute", new Class[] { HttpHost.class, HttpRequest.class, HttpContext.class },
					new Object[] { target, request, context });
		}
		catch (Throwable t) {
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			Log.e("Something impossible happened and blew up execute(HttpHost, HttpRequest, HttpContext)", t);
		}
		return retval;
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		T retval = null;
		try {
			// ResponseHandler.class is used for the lookup because generic type arguments are
			// erased. The handler's result becomes the T returned to the caller.
			retval = callMethod("execute", new Class[] { HttpUriRequest.class, ResponseHandler.class }, new Object[] {
					request, responseHandler });
		}
		catch (Throwable t) {
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			if (t instanceof ClientProtocolException) {
				throw (ClientProtocolException) t;
			}
			Log.e("Something impossible happened and blew up execute(HttpUriRequest, ResponseHandler)", t);
		}
		return retval;
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		T retval = null;
		try {
			retval = callMethod("execute", new Class[] { HttpUriRequest.class, ResponseHandler.class, HttpContext.class },
					new Object[] { request, responseHandler, context });
		}
		catch (Throwable t) {
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			if (t instanceof ClientProtocolException) {
				throw (ClientProtocolException) t;
			}
			Log.e("Something impossible happened and blew up execute(HttpUriRequest, ResponseHandler, HttpContext)", t);
		}
		return retval;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		T retval = null;
		try {
			retval = callMethod("execute", new Class[] { HttpHost.class, HttpRequest.class, ResponseHandler.class },
					new Object[] { target, request, responseHandler });
		}
		catch (Throwable t) {
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			if (t instanceof ClientProtocolException) {
				throw (ClientProtocolException) t;
			}
			Log.e("Something impossible happened and blew up execute(HttpHost, HttpRequest, ResponseHandler)", t);
		}
		return retval;
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		T retval = null;
		try {
			retval = callMethod("execute", new Class[] { HttpHost.class, HttpRequest.class, ResponseHandler.class,
					HttpContext.class }, new Object[] { target, request, responseHandler, context });
		}
		catch (Throwable t) {
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			if (t instanceof ClientProtocolException) {
				throw (ClientProtocolException) t;
			}
			Log.e("Something impossible happened and blew up execute(HttpHost, HttpRequest, ResponseHandler, HttpContext)", t);
		}
		return retval;
	}

	/**
	 * Null if the static call can't be made; exceptions thrown by the target propagate.
	 */
	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
		return (AbstractHttpEntity) callStaticMethod("getCompressedEntity", new Class[] { byte[].class,
				ContentResolver.class }, new Object[] { data, resolver });
	}

	/**
	 * The boxed Long from the static call is unboxed on return.
	 */
	public static long getMinGzipSize(ContentResolver resolver) {
		return (Long) callStaticMethod("getMinGzipSize", new Class[] { ContentResolver.class },
				new Object[] { resolver });
	}

	public void enableCurlLogging(String name, int level) {
		try {
			// int.class matches the primitive parameter, and Method.invoke unboxes the Integer
			// that autoboxing made from level.
			callMethod("enableCurlLogging", new Class[] { String.class, int.class }, new Object[] { name, level });
		}
		catch (Throwable t) {
			Log.e("Something impossible happened and blew up enableCurlLogging(String, int)", t);
		}
	}

	public void disableCurlLogging() {
		try {
			callMethod("disableCurlLogging", null, null);
		}
		catch (Throwable t) {
			Log.e("Something impossible happened and blew up disableCurlLogging()", t);
		}
	}

	/**
	 * Forwards to the static parseDate of whichever implementation callStaticMethod selects, and
	 * returns its Long as a primitive long.
	 */
	public static long parseDate(String dateString) {
		return (Long) callStaticMethod("parseDate", new Class[] { String.class }, new Object[] { dateString });
	}
}
