/*
 * Declares a class with no fields or methods of its own.
 */
package com.ap3.comms.port.ethernet;

public class EthernetPingManager
{
}
