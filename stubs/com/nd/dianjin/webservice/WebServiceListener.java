/* Stand-in for the DianJin ad SDK: the listener of its web service answers. */
package com.nd.dianjin.webservice;

public interface WebServiceListener<T> {
	void onResponse(int responseCode, T data);
}
