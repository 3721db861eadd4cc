/*
 * Declares an empty public class with no fields or methods.
 */
package com.priberix.admiral.client.buildin.unitize;

public class UnitizedConfiguration {
}
