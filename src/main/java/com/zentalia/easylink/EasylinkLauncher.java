/*
 * Provides a static main method whose body is empty.
 */
package com.zentalia.easylink;

public class EasylinkLauncher {

	public static void main(String[] args) {
	}

}
