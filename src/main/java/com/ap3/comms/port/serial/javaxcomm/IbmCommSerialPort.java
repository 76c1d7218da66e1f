package com.ap3.comms.port.serial.javaxcomm;

/**
 * Serial port over IBM's implementation of the Java Communications API (com.ibm.comm.NSCommDriver),
 * which serves the same javax.comm classes.
 */
public class IbmCommSerialPort extends JavaxCommSerialPort {
}
