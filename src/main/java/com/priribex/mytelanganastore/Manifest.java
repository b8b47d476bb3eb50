/*
 * Declares the app-specific C2D_MESSAGE permission name as a string constant for code use.
 */
package com.priribex.mytelanganastore;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.priribex.mytelanganastore.permission.C2D_MESSAGE";
  }
}
