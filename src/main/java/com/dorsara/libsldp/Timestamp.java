package com.dorsara.libsldp;

/**
 * Media time of a frame: the decode timestamp in timescale units plus the composition offset
 * (same units) that gives its presentation time.
 */
class Timestamp {
    private final long mTimestamp;
    private final int mTimescale;
    private final int mCounter;

    Timestamp() {
        this(0, 1000, 0);
    }

    Timestamp(long ms) {
        this(ms, 1000, 0);
    }

    Timestamp(long timestamp, int timescale, int counter) {
        mTimestamp = timestamp;
        mTimescale = timescale;
        mCounter = counter;
    }

    /**
     * Decode time in ms.
     */
    long toMillis() {
        return mTimestamp * 1000L / mTimescale;
    }

    /**
     * Decode time in us, comparable across timescales.
     */
    long getDts() {
        return mTimestamp * 1000000L / mTimescale;
    }

    long getPtsUs() {
        return (mTimestamp + mCounter) * 1000000L / mTimescale;
    }

    long getPtsMs() {
        return (mTimestamp + mCounter) * 1000L / mTimescale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Timestamp t = (Timestamp) o;
        return getDts() == t.getDts() && getPtsUs() == t.getPtsUs();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getDts() * 31 + getPtsUs()).hashCode();
    }
}
