/*
 * Stand-in for the Facebook SDK's HttpMethod (com.facebook), written from the app's callers: the
 * HTTP methods of a GraphRequest.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
