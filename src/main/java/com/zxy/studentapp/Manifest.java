/*
 * Holds the generated names of the app's custom permissions as string constants in a nested class.
 */
package com.zxy.studentapp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		public static final String main="com.zxy.mlds.businessmanagesecuri.main.main";
		public static final String JPUSH_MESSAGE="com.zxy.mlds.businessmanagesecuri.main.permission.JPUSH_MESSAGE";
	}
}
