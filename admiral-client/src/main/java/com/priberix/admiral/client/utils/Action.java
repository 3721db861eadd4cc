package com.priberix.admiral.client.utils;

public interface Action {
	
	/**
	 * @return true for success
	 */
	boolean action();
}
