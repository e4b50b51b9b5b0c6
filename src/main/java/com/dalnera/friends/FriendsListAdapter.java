/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalnera.friends;

public class FriendsListAdapter{
}
