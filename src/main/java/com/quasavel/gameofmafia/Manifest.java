package com.quasavel.gameofmafia;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.quasavel.gameofmafia.permission.C2D_MESSAGE";;
	}
}
