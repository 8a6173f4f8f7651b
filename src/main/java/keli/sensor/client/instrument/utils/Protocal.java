/*
 * Declares the public class Protocal, which has no fields or methods.
 */
package keli.sensor.client.instrument.utils;

public class Protocal
{
}
