/*
 * Public class with no fields, constructors or methods.
 */
package com.ellaza.asyncrequest;

public class AsyncResultManager {

}
