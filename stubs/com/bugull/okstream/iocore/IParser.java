// Stand-in for okstream's IParser (okstream is served by no registry): only what this project calls.
package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Turns the bytes read so far (the buffer in write mode) into messages; null when there is none yet.
 */
public interface IParser {
    List<SerialData> parse(ByteBuffer buffer);
}
