/*
 * Declares the start2 and stop pair that the input pumps implement.
 */
package com.ralnenor;

abstract class InputPump {


    protected abstract void start2();


    protected abstract void stop();
}
