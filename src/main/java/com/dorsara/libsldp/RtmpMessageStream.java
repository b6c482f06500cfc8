/*
 * Turns the RTMP messages of one message stream into player tracks. parseMetaData reads an AMF0
 * onMetaData command into JSON and creates tracks from its codec keys, processVideoMessage handles
 * FLV-style AVC video tags, and processAudioMessage handles MP3 and AAC audio tags. Video goes to
 * the connection's primaryStream and audio to its secondaryStream; each is created on first need,
 * by metadata or by media, and connection.startStreams is called after creation. AVC and AAC
 * frames are dropped until a sequence header has been seen. Payload length is taken from the
 * buffer's position, not its limit, so callers must leave position at the end of the message.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the codec state of one message stream, while the track buffers it creates are stored on
 * the shared connection; because creation checks those fields for null, an existing track is
 * reused rather than replaced.
 */
class RtmpMessageStream {

    private final static String TAG = "RtmpMessageStream";

    RtmpConnection connection;
    private int msg_id_;

    /**
     * Codec id of the first accepted video tag, or -1 before any; only 7 (AVC) can ever be stored,
     * since other codecs are rejected first.
     */
    private int video_format_;
    /**
     * Set by the first AVC sequence header that has a video stream to configure. Frames before it
     * are dropped.
     */
    private boolean avc_descriptor_initied_;
    /**
     * Audio format of the first accepted audio tag (2 or 10), or -1 before any; later tags with
     * another format are rejected.
     */
    private int sound_format_;
    /**
     * Set by the first AAC sequence header of at least 4 bytes; until then raw AAC tags are
     * rejected.
     */
    private boolean aac_initialized_;

    RtmpMessageStream(RtmpConnection the_conn, int msg_id) {
        connection = the_conn;
        msg_id_ = msg_id;
        video_format_ = -1;
        avc_descriptor_initied_ = false;
        sound_format_ = -1;
        aac_initialized_ = false;
    }

    /**
     * Creates a new audio buffer on the connection and would replace an existing one, so each
     * caller checks secondaryStream for null first; a timescale of 1000 matches RTMP's millisecond
     * timestamps, and the caller must still call startStreams.
     */
    private void initAudioStream() {
        connection.secondaryStream = StreamBuffer.createAudio();
        connection.secondaryStream.setTimescale(1000);
        connection.secondaryStream.setPlayer(connection.player);
        connection.secondaryStream.setTrackType(2);
        connection.secondaryStream.setState(StreamBuffer.STATE.PLAY);
        connection.secondaryStream.setName(connection.appName + "/" + connection.streamName);
    }

    /**
     * Same as the audio case but for primaryStream; width and height can be -1 when metadata names
     * the video codec before its size.
     */
    private void initVideoStream(int width, int height) {
        connection.primaryStream = StreamBuffer.createVideo();
        connection.primaryStream.setTimescale(1000);
        connection.primaryStream.setPlayer(connection.player);
        connection.primaryStream.setTrackType(1);
        connection.primaryStream.setSize(new SldpPlayer.Size(width, height));
        connection.primaryStream.setState(StreamBuffer.STATE.PLAY);
        connection.primaryStream.setName(connection.appName + "/" + connection.streamName);
    }

    // Puts one AMF0 value into parent; returns the bytes consumed, 0 for an unsupported type, -1 on error
    private static int putMeta(Object parent, String name, ByteBuffer bb, int offset)
            throws RtmpHelper.RtmpHelperException, JSONException {
        // The default of 5 covers the marker plus a 4-byte count and is kept for ECMA and strict
        // arrays; scalar cases overwrite it.
        int bbLen = 5;
        int tagType = RtmpHelper.readMarker(bb, offset);
        switch (tagType) {
            case RtmpHelper.AMF_NUMBER:

                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(name, RtmpHelper.readNumber(bb, offset));
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(RtmpHelper.readNumber(bb, offset));
                }
                // Marker byte plus an 8-byte double.
                bbLen = 9;
                break;

            case RtmpHelper.AMF_BOOLEAN:

                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(name, RtmpHelper.readBoolean(bb, offset));
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(RtmpHelper.readBoolean(bb, offset));
                }
                // Marker byte plus one value byte.
                bbLen = 2;
                break;

            case RtmpHelper.AMF_STRING:

                String string = RtmpHelper.readString(bb, offset);
                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(name, string);
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(string);
                }

                // Marker, 2-byte length and the characters, so "abc" takes 6 bytes.
                bbLen = string.length() + 3;
                break;

            case RtmpHelper.AMF_OBJECT:
            case RtmpHelper.AMF_ECMA_ARRAY:
                // Skips the marker; offset is a local copy, so advancing it here does not move the
                // caller's position.
                offset++;
                if (RtmpHelper.AMF_ECMA_ARRAY == tagType) {
                    int numEl = (int) RtmpHelper.readInt32(bb, offset);
                    // A count of zero or less is an error, so even an empty ECMA array fails this
                    // value and every parent that contains it.
                    if (numEl <= 0) {
                        return -1;
                    }
                    offset += 4;
                } else {
                    // An object has no count, so its size starts at 1 for the marker alone.
                    bbLen = 1;
                }

                // Worked size: an ECMA array with count 1 and one property "a" holding a number
                // gives 5 + (2 + 1) + 9 + 3 = 20 bytes.
                JSONObject jsonObject = new JSONObject();
                // Reads name/value pairs until readPropertyName returns null; each name costs a
                // 2-byte length plus its characters.
                for (; ; ) {
                    String sn = RtmpHelper.readPropertyName(bb, offset);
                    if (null == sn) {
                        break;
                    } else {
                        offset += sn.length() + 2;
                        bbLen += sn.length() + 2;
                    }

                    int result = putMeta(jsonObject, sn, bb, offset);
                    // A 0 from an unsupported nested type is treated like -1, so one value of an
                    // unknown type fails the whole object.
                    if (result <= 0) {
                        return -1;
                    }
                    offset += result;
                    bbLen += result;
                }
                // object end marker
                bbLen += 3;
                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(name, jsonObject);
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(jsonObject);
                }

                break;

            case RtmpHelper.AMF_STRICT_ARRAY:
                offset++;
                // Unlike objects, a strict array has a fixed count and no end marker, so its size
                // is 5 plus the sizes of its elements.
                int numEl = (int) RtmpHelper.readInt32(bb, offset);
                if (numEl <= 0) {
                    return -1;
                }
                offset += 4;
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < numEl; i++) {

                    // Array elements have no names, so null is passed and only the JSONArray
                    // branch uses the value.
                    int result = putMeta(jsonArray, null, bb, offset);
                    if (result <= 0) {
                        return -1;
                    }
                    offset += result;
                    bbLen += result;
                }

                if (parent instanceof JSONObject) {
                    ((JSONObject) parent).put(name, jsonArray);
                } else if (parent instanceof JSONArray) {
                    ((JSONArray) parent).put(jsonArray);
                }
                break;


            default:
                // Returning 0 means the value could not be sized here; parseMetaData ignores
                // putMeta's result and steps past values with skipValue instead.
                bbLen = 0;
                break;
        }

        return bbLen;
    }

    /**
     * Returns true for data messages that are not onMetaData and for a parsed onMetaData; returns
     * false when the value after the command is neither an ECMA array nor an object, or when any
     * exception is thrown.
     */
    boolean parseMetaData(ByteBuffer bb) {
        boolean result = true;

        try {
            JSONObject jsonMetaData = null;

            String command = RtmpHelper.readString(bb, 0);
            // The command is an AMF0 string at offset 0 taking marker, 2-byte length and
            // characters, so "onMetaData" leaves offset at 13.
            int offset = 0 + 3 + command.length();

            // @setDataFrame wraps the real command as a second string, so that string is read
            // next.
            if (command.equalsIgnoreCase("@setDataFrame")) {
                command = RtmpHelper.readString(bb, offset);
                offset += 3 + command.length();
            }

            if (command.equalsIgnoreCase("onMetaData")) {
                Log.d("TAG", "onMetaData");
                jsonMetaData = new JSONObject();
            } else {
                // other data messages are ignored
                return result;
            }

            int marker = RtmpHelper.readMarker(bb, offset);

            // An ECMA array skips its marker and 4-byte count, an object only its marker; for a
            // bare onMetaData the properties start at 13 + 5 = 18.
            if (RtmpHelper.AMF_ECMA_ARRAY == marker) {
                offset += 5;
            } else if (RtmpHelper.AMF_OBJECT == marker) {
                offset++;
            } else {
                return false;
            }

            // Tracks created by this message are started once, after every key has been read.
            boolean stream_need_starting = false;

            int width = -1;
            int height = -1;

            for (; ; ) {

                String sn = RtmpHelper.readPropertyName(bb, offset);
                if (null == sn) {
                    break;
                }
                else {
                    offset += sn.length() + 2;
                }

                Log.d(TAG, sn);

                // the consumed size is not used; the branches below advance the offset themselves
                putMeta(jsonMetaData, sn, bb, offset);

                if (sn.equalsIgnoreCase("width")) {
                    // Assumes width is an AMF number of 9 bytes; a size already set from the AVC
                    // header is overwritten with the metadata value.
                    width = (int) RtmpHelper.readNumber(bb, offset);
                    offset += 9;
                    if (null != connection.primaryStream) {
                        connection.primaryStream.getSize().width = width;
                    }
                    continue;
                } else if (sn.equalsIgnoreCase("height")) {
                    height = (int) RtmpHelper.readNumber(bb, offset);
                    offset += 9;
                    if (null != connection.primaryStream) {
                        connection.primaryStream.getSize().height = height;
                    }
                    continue;
                } else if (sn.equalsIgnoreCase("videocodecid")) {
                    // The codec id is read only to step past it; the key's presence, whatever its
                    // value, is what creates the video track.
                    int codecMetaType = RtmpHelper.readMarker(bb, offset);

                    if (RtmpHelper.AMF_NUMBER == codecMetaType) {
                        RtmpHelper.readNumber(bb, offset);
                        offset += 9;
                    } else if (RtmpHelper.AMF_STRING == codecMetaType) {
                        String sc = RtmpHelper.readString(bb, offset);
                        offset += sc.length() + 3;
                    } else {
                        offset += RtmpHelper.skipValue(bb, offset, 0, 0);
                    }

                    if (null == connection.primaryStream) {
                        // width and height are the values seen earlier in this object, or -1 if
                        // they follow videocodecid; later width or height keys then update the new
                        // track's size through getSize.
                        initVideoStream(width, height);
                        stream_need_starting = true;
                    }
                    continue;
                } else if (sn.equalsIgnoreCase("audiocodecid")) {
                    int codecMetaType = RtmpHelper.readMarker(bb, offset);

                    if (RtmpHelper.AMF_NUMBER == codecMetaType) {
                        RtmpHelper.readNumber(bb, offset);
                        offset += 9;
                    } else if (RtmpHelper.AMF_STRING == codecMetaType) {
                        String sc = RtmpHelper.readString(bb, offset);
                        offset += sc.length() + 3;
                    } else {
                        offset += RtmpHelper.skipValue(bb, offset, 0, 0);
                    }

                    if (null == connection.secondaryStream) {
                        // Any audiocodecid key creates the audio track when none exists, whatever
                        // its value.
                        initAudioStream();
                        stream_need_starting = true;
                    }
                    continue;
                }

                // Any other key is stepped over using the byte count returned by skipValue.
                offset += RtmpHelper.skipValue(bb, offset, 0, 0);
            }

            if (stream_need_starting) {
                connection.startStreams();
            }

            // The JSON holds every property putMeta could convert, including width, height and the
            // codec ids.
            connection.notifyJson(jsonMetaData);

        } catch (Exception e) {
            // Covers AMF read errors, JSON errors and any runtime error from reading past the
            // buffer's end.
            result = false;
        }
        return result;
    }

    /**
     * Returns true when the tag was consumed, including frames dropped on purpose, and false for
     * malformed or unsupported tags. Layout: byte 0 holds frame type and codec id, byte 1 the AVC
     * packet type, bytes 2-4 the composition time, and data starts at byte 5.
     */
    boolean processVideoMessage(ByteBuffer payload, int timestamp) {
        boolean result = false;
        if (payload.position() < 1) {
            Log.e(TAG, String.format("[VM] wrong message size %d", payload.position()));

        } else {

            int tId;

            // A first byte of 0x17 gives frame type 1 and codec 7, an AVC keyframe.
            int frame_type = ((payload.get(0) & 0xf0) >> 4);
            int codec_id = payload.get(0) & 0xf;

            if (codec_id != 7 /* AVC */) {
                Log.e(TAG, String.format("[VM] wrong codec %d", codec_id));
            }
            else {
                if (video_format_ == -1) {
                    video_format_ = codec_id;
                }

                if (video_format_ != codec_id) {
                    Log.e(TAG, String.format("[VM] video codec changed %d->%d", video_format_, codec_id));
                }
                else {

                    // Frames of type 5 carry no picture data here; they are skipped but still
                    // count as handled.
                    if (frame_type == 5) {
                        // drop 0x05 frame
                        result = true;
                    }
                    else {

                        if (payload.position() < 2) {
                            Log.e(TAG, String.format("[VM] wrong message size %d", payload.position()));
                        }
                        else {


                            if (video_format_ == 7) // AVC
                            {
                                byte pt = payload.get(1);
                                // Type 0 is the sequence header, 1 a NALU frame and 2 end of
                                // sequence; type 2 passes through and only sets result to true.
                                if ((pt != 0x0)
                                        && (pt != 0x1)
                                        && (pt != 0x2)) {
                                    Log.e(TAG, String.format("[VM] avc packet type not supported %d", pt));
                                }
                                else {
                                    if (payload.position() < 5) {
                                        Log.e(TAG, String.format("[VM] wrong message size %d", payload.position()));
                                    }
                                    else {

                                        // A 24-bit big-endian composition time offset: bytes 00 01
                                        // 02 give 258.
                                        int ct = ((payload.get(2) & 0xff) << 16);
                                        ct += (payload.get(3) & 0xff) << 8;
                                        ct += payload.get(4) & 0xff;

                                        // Frames that arrive before a usable sequence header are
                                        // dropped, but the method still returns true.
                                        if ((!avc_descriptor_initied_) && (pt != 0x0)) {
                                            Log.e(TAG, "[VM] we need to have AVC SEQUENCE HEADER first");
                                            result = true;
                                        }
                                        else {

                                            if (pt == 0x0) {

                                                avc_descriptor_initied_ = true;
                                                // Everything after the 5-byte header is decoder
                                                // configuration, so a position of 40 yields 35
                                                // bytes.
                                                byte[] desc = new byte[payload.position() - 5];
                                                tId = 5;
                                                for (int k = 0; tId < payload.position(); tId++, k++) {
                                                    desc[k] = payload.get(tId);
                                                }

                                                // When metadata has not created the video track, its
                                                // size comes from parsing the descriptor; if parsing
                                                // fails, no track is created.
                                                if (null == connection.primaryStream) {
                                                    CodecData cd = CodecData.fromDescriptor("video/avc", desc);
                                                    if (null != cd) {
                                                        initVideoStream(cd.getWidth(), cd.getHeight());
                                                        connection.startStreams();
                                                    }
                                                }
                                                if (null != connection.primaryStream) {
                                                    connection.primaryStream.setCodecConfig(desc);
                                                } else {
                                                    // no stream to configure: frames wait for a
                                                    // sequence header that parses
                                                    avc_descriptor_initied_ = false;
                                                }

                                            }
                                            else if (pt == 0x1) {

                                                // Reaching this branch needs
                                                // avc_descriptor_initied_, which stays set only when
                                                // primaryStream existed at the sequence header.
                                                byte[] video_data = new byte[payload.position() - 5];
                                                tId = 5;
                                                for (int k = 0; tId < payload.position(); tId++, k++) {
                                                    video_data[k] = payload.get(tId);
                                                }

                                                // Only frame type 1 is flagged as a keyframe; ct is
                                                // passed with the timestamp as the composition
                                                // offset.
                                                connection.primaryStream.addVideoFrame(timestamp, ct, video_data, frame_type == 1);
                                            }
                                            result = true;
                                        }
                                    }
                                }
                            }
                            else {
                                Log.e(TAG, String.format("unsupported video format %d", video_format_));
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The do/while(false) lets each break act as an early exit that returns false unless result
     * was already set. The high nibble of byte 0 is the format, and AAC adds a packet type byte
     * before its data.
     */
    boolean processAudioMessage(ByteBuffer payload, int timestamp) {
        boolean result = false;

        do {
            if (payload.position() < 1) {
                Log.e(TAG, String.format("[AM] wrong message size %d", payload.position()));
                break;
            }
            int format = (payload.get(0) & 0xf0) >> 4;
            if ((format != 2) /* MP3 */
                    && (format != 10) /* AAC */) {
                Log.e(TAG, String.format("[AM] format not supported %d", format));
                break;
            }

            // The first accepted tag locks the format and creates and starts the audio track if
            // metadata has not done so.
            if (sound_format_ == -1) {
                if (null == connection.secondaryStream) {
                    initAudioStream();
                    connection.startStreams();
                }

                sound_format_ = format;
            }

            // For example, an MP3 tag after AAC tags is rejected and the track keeps its first
            // format.
            if (format != sound_format_) {
                Log.e(TAG, String.format("[AM] sound format changed %d->%d", sound_format_, format));
                break;
            }

            int bbOffset = 1;

            if (format == 10) /* AAC */ {
                // AAC has an extra packet type byte
                bbOffset = 2;

                if (payload.position() < 2) {
                    Log.e(TAG, String.format("[AM] wrong message size %d", payload.position()));
                    break;
                }
                byte pt = payload.get(1);


                // Packet type 0 is the AAC sequence header; once initialized, any other packet
                // type is passed on as raw audio data.
                if ((!aac_initialized_)
                        && (pt != 0x0)) {
                    Log.e(TAG, "[AM] aac data MUST follow aac sequence header");
                    break;
                }

                if (pt == 0x0) {
                    // A header needs at least 2 config bytes after the 2-byte tag header; a
                    // shorter one returns false and leaves aac_initialized_ unset.
                    if (payload.position() < 4) {
                        Log.e(TAG, String.format("[AM] wrong message size %d", payload.position()));
                    }
                    else {
                        aac_initialized_ = true;
                        // Config runs from index 2 to position, so a position of 4 gives 2 bytes.
                        byte[] desc = new byte[payload.position() - bbOffset];

                        for (int k = 0; bbOffset < payload.position(); bbOffset++, k++) {
                            desc[k] = payload.get(bbOffset);
                        }

                        connection.secondaryStream.setCodecConfig(desc);

                        result = true;
                    }
                    break;
                }
            }

            // Frame data starts after the header, at index 1 for MP3 and 2 for AAC; an AAC tag
            // with position 100 gives 98 bytes.
            byte[] audio_data = new byte[payload.position() - bbOffset];

            for (int k = 0; bbOffset < payload.position(); bbOffset++, k++) {
                audio_data[k] = payload.get(bbOffset);
            }

            switch (format) {
                case 2: /* MP3 */
                    // Audio tags carry no composition offset, so 0 is passed.
                    connection.secondaryStream.addMp3Frame(timestamp, 0, audio_data);
                    break;
                case 10: /* AAC */
                    connection.secondaryStream.addAacFrame(timestamp, 0, audio_data);
                    break;
                default:
                    break;
            }

            result = true;
        } while (false);

        return result;
    }
}
