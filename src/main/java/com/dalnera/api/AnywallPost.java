/*
 * Typed setters over the post's fields; each put only changes the object locally, and nothing
 * reaches the server until the caller saves it.
 */
package com.dalnera.api;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A posted position: where, when (as text) and who.
 */
@ParseClassName("AnywallPost")
public class AnywallPost extends ParseObject {

    public void setLocation(ParseGeoPoint value) {
        put("location", value);
    }

    public void setText(String value) {
        put("text", value);
    }

    public void setUser(ParseUser value) {
        put("user", value);
    }
}
