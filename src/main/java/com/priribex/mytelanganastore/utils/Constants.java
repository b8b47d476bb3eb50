/*
 * Holds one shared integer constant, 101, named for a cart menu action.
 */
package com.priribex.mytelanganastore.utils;

public class Constants {
    public static final int ACTION_CART_MENU_ID = 101;
}
