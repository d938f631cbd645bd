package com.intel.widi.sink;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds one UIBC TCP packet: a 4-byte header (6 with a timestamp), then the inputs, padded to an
 * even length.
 */
class UibcTcpPayload {
    private static final byte  mVersion = 0;
    private static final int  UIBC_CATEGORY_GENERIC = 0;//Generic input(touch, mouse, keyb etc)
    private static final int  UIBC_CATEGORY_HIDC = 1;//Human Interface Device Class
    private static final int  mCategory = UIBC_CATEGORY_GENERIC;//Always generic for now
    private boolean mHasTimeStamp;
    private short  mTimeStamp;
    private static final String TAG = "WidiUibcTcpPayload";
    short  mLength;
    ByteBuffer mByteBuffer;
    private ArrayList<UibcGenericInput> mInputMessages;

    UibcTcpPayload () {
        mInputMessages = new ArrayList<UibcGenericInput> (4);
    }

    /**
     * For example, one key input gives 4 + 8 = 12, which is already even. One scroll input gives 4
     * + 5 = 9, which is padded to 10.
     */
    private boolean setLength (int headerSize) {
        if (mInputMessages.isEmpty()) {
            Log.e(TAG, "No UIBC input messages available,Setlength failed");

            return false;
        }

        int length = headerSize;

        //header size could be 4 or 6 depending on the timestamp field
        for (Iterator<UibcGenericInput> iter = mInputMessages.iterator(); iter.hasNext(); )
            {
                length += iter.next().mTotalLength;
            }

        if (((length & 1) != 0 /*last bit of padding*/)) {
            length++;
        }

        mLength = (short)length;
        return true;
    }

    /**
     * Takes effect only if called before createTcpPacketFromMessages(), which reads the flag to
     * size the header.
     */
    void setTimestamp (int timeStamp) {
        /* use short to save space as
         * only lower 16bits will be used*/
        mTimeStamp = (short)timeStamp;
        mHasTimeStamp = true;
    }

    //Always called at the time of sending packet
    boolean createTcpPacketFromMessages() {
        if (mInputMessages == null || mInputMessages.isEmpty()) {

            Log.e(TAG, "No UIBC input messages available to create TCP packet");
            return false;
        }

        int headerSize = 4;
        // Fixed size. Inputs totalling more than 1024 bytes raise a BufferOverflowException.
        mByteBuffer = ByteBuffer.allocate(1024);
        byte temp = 0x00;

        if (mHasTimeStamp /*Timestamp is present*/) {
            /*Set bit 4 (LSB is 0) for timestamp (16 bits)*/
            temp = (byte)((temp | 0x10) & 0xFF);
            headerSize = 6;
        }

        /*Add V value*/
        mByteBuffer.put(temp);

        //Set category
        temp = (byte) ((mCategory << 5) & 0xFF);

        // Category 0 in the top 3 bits gives a second byte of 0x00.
        mByteBuffer.put(temp);

        //Set the total length (we have already added space till the 4th byte)
        if (setLength(headerSize) == false) /*automatically adds padding if needed*/ {
            return false;
        }

        // The padding byte is never written explicitly. It is counted in mLength and stays zero in
        // the buffer.
        mByteBuffer.putShort(mLength);

        //Add timestamp field if present
        if (mHasTimeStamp) {
            mByteBuffer.putShort(mTimeStamp);
        }

        //Add the input messages now
        for (Iterator<UibcGenericInput> iter = mInputMessages.iterator(); iter.hasNext(); )
            {
                iter.next().getBytes(mByteBuffer);
            }

        Log.i(TAG,"Created TCP packet with length: " + mLength);
        return true;
    }

    boolean addInput (UibcGenericInput inputMessage) {
        if (mInputMessages == null) {
            Log.e(TAG, "Input message list is null");
            return false;
        } else {
            mInputMessages.add(inputMessage);
        }

        return true;
    }
}//UibcTcpPayload
