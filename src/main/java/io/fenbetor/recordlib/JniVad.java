/*
 * Wraps a native object: the constructor stores its handle, and reset, close and feed pass that
 * handle to native code, with feed returning a string for each audio buffer.
 */
package io.fenbetor.recordlib;

public class JniVad {
    long nativePerson;

    public JniVad(){
        nativePerson = createNativeObject();
    }

    public void close() {
        close(nativePerson);
    }
    public void reset() {
        reset(nativePerson);
    }
    /**
     * length is passed unchanged alongside the whole array.
     */
    public String feed(byte[] audioData, int length) {
        return feed(nativePerson,audioData,length);
    }


    private native long createNativeObject();
    private native void reset(long nativePerson);
    private native void close(long nativePerson);
    private native String feed(long nativePerson, byte[] audioData, int length);

}
