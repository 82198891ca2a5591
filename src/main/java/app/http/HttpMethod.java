/*
 * Request methods the HTTP task hands to the connection.
 */
package app.http;

public enum HttpMethod {
	POST, GET
}
