/*
 * Parse object registered under the class name "User" that reads the username string and reads or
 * writes the profile_image file field.
 */
package com.dalnera.api;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("User")
public class User extends ParseObject {

	public String getUser(){
		return getString("username");
	}
	
    public ParseFile getPhotoFile() {
        return getParseFile("profile_image");
    }
    
    public void setPhotoFile(ParseFile file) {
        put("profile_image", file);
    }	
}
