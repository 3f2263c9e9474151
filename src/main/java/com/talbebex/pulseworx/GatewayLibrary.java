package com.talbebex.pulseworx;

public class GatewayLibrary
{
    public void initLibrary()
    {
        // Must run before any native method in this class; calling one before the library loads
        // throws UnsatisfiedLinkError.
        System.loadLibrary("gateway");
    }
    
    //Fetches a list of devices on the gateway
    public native PWXBase[] devices();
    
    //Takes a key and the pin and returns the results
    public native byte[] MD5PIMIP2Challange(byte[] key, String pin);

    //Loads a UPE file from a byte array; the second argument is the length of its data
    public native int ImportUPE(byte[] file, int start_index);

    /* get the network ID of the PulseWorx network */
    public native int networkId();
    public native int password();
    public native int hasRepeater();
    public native String[] linkNames();
    public native boolean[] linkNamesInUse();
    
}
