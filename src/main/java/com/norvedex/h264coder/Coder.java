/*
 * Base for the encoder and decoder wrappers. Its static block loads the h264encoder library when
 * the class is first initialized, before either subclass's native methods run.
 */
package com.norvedex.h264coder;

abstract public class Coder {
    public Coder(){
    }
    static{
        System.loadLibrary("h264encoder");
    }
    
    abstract public long OpenCoder();
    abstract public int CloseCoder();
    
    abstract public int StartCodec(byte[] inBuffer, int inLen, byte[] outBuffer);
    
    abstract public int CoderType();
}
