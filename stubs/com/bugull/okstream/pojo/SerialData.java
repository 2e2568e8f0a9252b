// Stand-in for okstream's SerialData (okstream is served by no registry): only what this project calls.
package com.bugull.okstream.pojo;

/**
 * One message read from a port; subclasses hold what it means.
 */
public class SerialData {
    protected byte[] data;

    public SerialData() {
    }

    public SerialData(byte[] data) {
        this.data = data;
    }
}
