/*
 * Stand-in for the old JSSE provider class com.sun.net.ssl.internal.ssl.Provider, which is gone
 * from the JDK. CertGen still registers it; it adds no services, because the JDK's own JSSE and
 * security providers do the work.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE-StandIn", "1.0", "stand-in for the removed JSSE provider class");
    }
}
