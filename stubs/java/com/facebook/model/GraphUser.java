// Stand-in for the Facebook SDK 3.x model.GraphUser: the id and user name of the signed-in user.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getUsername();
}
