/*
 * Declares a public class with no fields or methods.
 */
package com.mivalio.cordova.tss;

public class UtilitiesServices {

}
