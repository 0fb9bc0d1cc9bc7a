// Stand-in for the Facebook SDK 3.x Response: the app only receives it; it carries nothing.
package com.facebook;

public class Response {
    Response() {
    }
}
