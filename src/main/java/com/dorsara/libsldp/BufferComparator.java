/*
 * Sorts StreamBuffers by ascending height taken from getSize().
 */
package com.dorsara.libsldp;

import java.util.Comparator;

class BufferComparator implements Comparator<StreamBuffer> {
    @Override
    public int compare(StreamBuffer a, StreamBuffer b) {
        return Integer.valueOf(a.getSize().height).compareTo(b.getSize().height);
    }
}
