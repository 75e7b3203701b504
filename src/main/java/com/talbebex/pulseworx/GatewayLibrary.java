/*
 * Declares the native entry points of the "gateway" shared library. initLibrary must load that
 * library before any native method here is called, or the call throws UnsatisfiedLinkError.
 */
package com.talbebex.pulseworx;

public class GatewayLibrary
{
    public void initLibrary()
    {
    	System.loadLibrary("gateway");
    }

    public native int hasRepeater();
    public native int networkId();
    public native int password();
    public native byte[] MD5PIMIP2Challange(byte[] key, String password);
    public native int ImportUPE(byte[] userDB, int length);
    public native PWXBase[] devices();
    public native String[] linkNames();
    public native boolean[] linkNamesInUse();
}
