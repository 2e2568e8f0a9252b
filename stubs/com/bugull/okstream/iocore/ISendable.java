// Stand-in for okstream's ISendable (okstream is served by no registry): only what this project calls.
package com.bugull.okstream.iocore;

/**
 * Something that can be written to a port: parse() gives its bytes.
 */
public interface ISendable {
    byte[] parse();
}
