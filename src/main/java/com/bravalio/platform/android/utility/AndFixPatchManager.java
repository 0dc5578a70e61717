/*
 * Declares an empty public class that has no fields or methods.
 */
package com.bravalio.platform.android.utility;

public class AndFixPatchManager {

}
