/*
 * Encodes one UIBC generic input event as a 3-byte header followed by a body. The header is a type
 * byte and a 2-byte body length. Each InputBody subclass builds its whole body, big-endian by
 * ByteBuffer's default, in its constructor and records its size in mLength. The outer constructor
 * adds the header size to get mTotalLength. UibcTcpPayload sums these totals to size its packet,
 * then calls getBytes to append each event to its shared buffer.
 */
package com.intel.widi.sink;

import java.nio.ByteBuffer;

class UibcGenericInput {

    /**
     * One type byte plus a two-byte length field.
     */
    private static final short  mHeaderSize     = 3;
    private int  mInputTypeId;
    int  mTotalLength;

    abstract static class InputBody {
        ByteBuffer mBuffer;
        int mLength;

        /**
         * Copies the entire backing array of the body, not only its remaining bytes. This is
         * correct because each constructor fills its buffer exactly to mLength. Returns false,
         * writing nothing, when no body buffer was built.
         */
        boolean getBytes(ByteBuffer byteBuffer) {
            if (mBuffer == null) {
                return false;
            } else {
                byteBuffer.put(mBuffer.array());
            }

            return true;
        }
    }
    private InputBody  mInputBody;

    static class TouchInputBody extends InputBody {
      TouchInputBody(UibcController.TouchData[] touchData) {
          int numTouchPoints = touchData.length;

          //5 bytes per point apart from number of touch points byte
          mLength = 1 + numTouchPoints*(1+2*2);
          mBuffer = ByteBuffer.allocate(mLength);

          mBuffer.put((byte)numTouchPoints);
          for (int i = 0; i < numTouchPoints; i++) {
              // Validation happens while writing, so a bad point throws after earlier points were
              // already put, and the partial body is discarded with the object.
              if (touchData[i].pointerId < 0 ||
                  touchData[i].x < 0 ||
                  touchData[i].y < 0) {
                  throw new IllegalArgumentException("Illegal touch pointer values");
              }
              mBuffer.put((byte)touchData[i].pointerId);
              /* Delibrate cast of integer to short. Short will be large enough
               * to hold this value */
              mBuffer.putShort((short)touchData[i].x);
              mBuffer.putShort((short)touchData[i].y);
          }
      }
    }

    static class KeyInputBody extends InputBody {

        KeyInputBody(short key1, short key2) {
            mLength = 5;
            mBuffer = ByteBuffer.allocate(mLength);

            byte reserved = 0x00;//some unused byte
            mBuffer.put(reserved);
            mBuffer.putShort(key1);
            mBuffer.putShort(key2);
        }
    }//class KeyInputBody

    static class ZoomInputBody extends InputBody {

        ZoomInputBody(int x, int y, int nTimes, int fTimes) {
            mLength = 6;
            mBuffer = ByteBuffer.allocate(mLength);

            mBuffer.putShort((short)x);
            mBuffer.putShort((short)y);
            mBuffer.put((byte)nTimes);
            mBuffer.put((byte)fTimes);
        }
    }

    static class ScrollInputBody extends InputBody {

        ScrollInputBody(int amount, int units, int directionFlag) {
            int val = 0;

            // Worked example: 5 mouse-notch units scrolling up gives 5 | 0x4000 | 0x2000 = 0x6005.
            // Scrolling down 5 pixels stays 0x0005.
            val = (amount & 0x1FFF);/*2 Bytes*/
            /*lowest 13 bits hold the amount*/
            if (units == UibcController.UNIT_MOUSE_NOTCH) {
                val = (val | 0x4000);/*bit 14 marks mouse notch units*/
            }

            if (directionFlag == UibcController.SCROLL_UP ||
                directionFlag == UibcController.SCROLL_LEFT) {
                val = (val | 0x2000);/*bit 13 marks up/left direction*/
            }


            mLength = 2;
            mBuffer = ByteBuffer.allocate(mLength);
            mBuffer.putShort((short)val);
        }
    }

    static class RotateInputBody extends InputBody {

        RotateInputBody(int nTimes, int fTimes) {
            mLength = 2;
            mBuffer = ByteBuffer.allocate(mLength);
            // A negative count is stored in two's complement, so -1 becomes 0xFF.
            mBuffer.put((byte)nTimes);
            mBuffer.put((byte)fTimes);
        }
    }

    UibcGenericInput(int inputTypeId, InputBody inputBody) {
        mInputTypeId = inputTypeId;
        mInputBody   = inputBody;

        // For example, a key body of 5 bytes gives a total of 8.
        mTotalLength = mInputBody.mLength + mHeaderSize;
    }

    /**
     * The caller's buffer must have mTotalLength bytes free. The length field carries only the
     * body size, which is the total minus the header.
     */
    boolean getBytes(ByteBuffer byteBuffer) {
        /* Insert InputType */
        byteBuffer.put((byte)(mInputTypeId & 0xFF));/*Input type is stored in 1st byte*/

        /* Insert length*/
        byteBuffer.putShort((short)(mTotalLength - mHeaderSize));

        /* Now we need to get byte array
         * for each type of InputBody */
        return mInputBody.getBytes(byteBuffer);

    }
}
