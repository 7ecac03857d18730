/*
 * Receives the connection assigned to a client request. If the request has already failed, it
 * closes the connection. If the connection is still open, it hands it to the request. Otherwise it
 * clears connecting and calls connect again to get another connection.
 */
package org.vertx.java.core.http.impl;

import org.vertx.java.core.Handler;

class DefaultHttpClientRequest$3 implements Handler<ClientConnection> {
	   final DefaultHttpClientRequest request;

	   DefaultHttpClientRequest$3(DefaultHttpClientRequest request) {
	      this.request = request;
	   }

	   public void handle(final ClientConnection conn) {
	      if (this.request.exceptionOccurred) {
	         conn.close();
	      } else {
	         if (!conn.isClosed()) {
	            this.request.connected(conn);
	         } else {
	            // the pooled connection was already closed, so try again
	            this.request.connecting = false;
	            this.request.connect();
	         }
	      }

	   }
	}
