/*
 * Plain base type carrying a protected serverHost string for subclasses.
 */
package com.calridex.agrisong.Module;

public class Base {
    protected String serverHost;

    public Base() {
    }
}
