// Stand-in for Sun's Linux driver of the Java Communications API: com.ap3.comms checks that it is on the
// class path before it uses javax.comm (here the stand-in in stubs/javax/comm).
package com.sun.comm;

public class LinuxDriver {
}
