/*
 * Holds fixed constants naming the server host and the customer identifier.
 */
package keli.sensor.client.instrument.customer;

public class Customer {
    public static final String SERVER_URL = "dns.server.example";
    public static final String CUSTOMER = "samplevendor";
}
