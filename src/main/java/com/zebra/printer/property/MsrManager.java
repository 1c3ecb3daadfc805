/*
 * Collects MSR response bytes into a 228-byte buffer across calls to handleMsrData and, once a
 * frame ending in 3, 13, 10 arrives, splits it into up to three per-track arrays kept in
 * mTrackDatas. When no such frame completes, it instead searches the current chunk for the start
 * and end sentinels set per track through setSentinelCharacter. getTrackDatas exposes the result
 * and clearMsrData resets it between reads.
 */
package com.zebra.printer.property;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class MsrManager
{
    // msr: GS ( E function 5 sets the customized setting 0x80, the MSR read mode 'A' to 'G'
    private final static byte[]
        TRACK123_COMMAND = {0x1D, 0x28, 0x45, 0x03, 0x00, 0x05, (byte)0x80, 0x41},
        TRACK1_AUTO_TRIGGER = {0x1D, 0x28, 0x45, 0x03, 0x00, 0x05, (byte)0x80, 0x42},
        TRACK2_AUTO_TRIGGER = {0x1D, 0x28, 0x45, 0x03, 0x00, 0x05, (byte)0x80, 0x43},
        TRACK3_AUTO_TRIGGER = {0x1D, 0x28, 0x45, 0x03, 0x00, 0x05, (byte)0x80, 0x44},
        TRACK12_AUTO_TRIGGER = {0x1D, 0x28, 0x45, 0x03, 0x00, 0x05, (byte)0x80, 0x45},
        TRACK23_AUTO_TRIGGER = {0x1D, 0x28, 0x45, 0x03, 0x00, 0x05, (byte)0x80, 0x46},
        TRACK123_AUTO_TRIGGER = {0x1D, 0x28, 0x45, 0x03, 0x00, 0x05, (byte)0x80, 0x47};

    /**
     * Sizes of the per-track arrays in the fixed-frame path; copying stops at this length, so
     * longer track data is cut off and shorter data leaves trailing zero bytes.
     */
    private static final int TRACK1_MAX_DATA_LENGTH = 76;
    private static final int TRACK2_MAX_DATA_LENGTH = 37;
    private static final int TRACK3_MAX_DATA_LENGTH = 104;

    private boolean mIsEncrypted;

    /**
     * Next write index in mTrackBuffer; it carries over between calls so one frame can arrive in
     * several chunks.
     */
    private int mTrackBufferPosition;

    /**
     * Entries 0 to 2 hold tracks 1 to 3; null means that track was not read or was cleared.
     */
    private byte[][] mTrackDatas = new byte[3][];

    /**
     * Indexed by track number minus one; a track joins sentinel matching only after both of its
     * entries are set.
     */
    private String[] mStartSentinelCharacters = new String[3];
    private String[] mEndSentinelCharacters = new String[3];
    private byte[] mTrackBuffer = new byte[228];

    /**
     * Returns the last byte of the matching command, e.g. TRACK12_AUTO_TRIGGER ends in 0x45 and
     * yields 69; 72 means no match, including null or a command of another length.
     */
    public static int getMsrMode(byte[] command)
    {
        if (Arrays.equals(command, TRACK123_COMMAND))
            return 65;
        if (Arrays.equals(command, TRACK1_AUTO_TRIGGER))
            return 66;
        if (Arrays.equals(command, TRACK2_AUTO_TRIGGER))
            return 67;
        if (Arrays.equals(command, TRACK3_AUTO_TRIGGER))
            return 68;
        if (Arrays.equals(command, TRACK12_AUTO_TRIGGER))
            return 69;
        if (Arrays.equals(command, TRACK23_AUTO_TRIGGER))
            return 70;
        if (Arrays.equals(command, TRACK123_AUTO_TRIGGER))
            return 71;
        return 72;
    }

    /**
     * Needs a 0x1F byte at index 3 or later: bytes 3 up to it form the start sentinel, and the
     * bytes after it except the final one form the end sentinel. Example: eight bytes with 0x1F at
     * index 5 give a two-byte start and a one-byte end (8 - 1 - 6). Both are decoded with the
     * platform default charset.
     */
    public void setSentinelCharacter(byte[] sentinelDatas, int trackNo)
    {
        int separator = linearSearch(sentinelDatas, 0, sentinelDatas.length, (byte)0x1F);
        mStartSentinelCharacters[trackNo - 1] = new String(sentinelDatas, 3, separator - 3);
        mEndSentinelCharacters[trackNo - 1] = new String(sentinelDatas, separator + 1, sentinelDatas.length - 1 - (separator + 1));
    }

    public boolean isEncrypted()
    {
        return mIsEncrypted;
    }

    public void setEncryption(boolean isEncrypted)
    {
        mIsEncrypted = isEncrypted;
    }

    public boolean handleMsrData(byte[] src)
    {
        if (src[0] == 2)
        {
            // A chunk starting with this five-byte header begins a new frame, discarding partial
            // data from earlier calls.
            if (src[1] >= 65 && src[1] <= 0x46 && src[2] == 49 && src[3] == 49 && src[4] == 0x1c)
            {
                mTrackBufferPosition = 0;
                Arrays.fill(mTrackBuffer, (byte)0);
            }
        }
        try
        {
            for (int i = 0; i < src.length; i++)
            {
                if (src[i] == 0)
                    break;
                mTrackBuffer[mTrackBufferPosition++] = src[i];
            }
            // The terminator must start after index 0, so a lone 3, 13, 10 in an empty buffer does
            // not complete a frame.
            if (linearSearch(mTrackBuffer, 0, mTrackBufferPosition, new byte[] {3, 13, 10}) > 0)
            {
                handleSingleByteSentinelMode(mTrackBuffer);
                mTrackBufferPosition = 0;
                Arrays.fill(mTrackBuffer, (byte)0);
                return true;
            }
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
            aioobe.printStackTrace();
            mTrackBufferPosition = 0;
            Arrays.fill(mTrackBuffer, (byte)0);
        }
        // Runs on src alone, not the accumulated buffer, whenever no complete frame was parsed.
        return handleMultiByteSentinelMode(src);
    }

    // Returns the index after the 0x1C separator, or the index of the ETX CR LF terminator.
    private int copyTrackData(byte[] dest, byte[] src, int offset, boolean separatorSyntax)
    {
        int i;
        if (separatorSyntax)
        {
            for (i = offset; (i - offset < dest.length) && (src[i] != 28); i++)
                dest[i - offset] = src[i];
            return i + 1;
        }

        // Example: offset 5 with ten data bytes then 3, 13, 10 copies indexes 5 to 14 and returns
        // 15.
        for (i = offset; (i - offset < dest.length) && !((src[i] == 3) && (src[i + 1] == 13) && (src[i + 2] == 10)); i++)
            dest[i - offset] = src[i];
        return i;
    }

    /**
     * buffer[1] picks the tracks: 'A', 'B' and 'D' read one track from offset 5, while 'C', 'E'
     * and 'F' read two or three from offset 6, tracks separated by 0x1C and the last ended by the
     * terminator. Unread tracks become null; any other byte leaves mTrackDatas unchanged.
     */
    private void handleSingleByteSentinelMode(byte[] buffer)
    {
        switch (buffer[1])
        {
            case 'A':
                mTrackDatas[0] = new byte[TRACK1_MAX_DATA_LENGTH];
                mTrackDatas[1] = null;
                mTrackDatas[2] = null;
                copyTrackData(mTrackDatas[0], buffer, 5, false);
                break;
            case 'B':
                mTrackDatas[0] = null;
                mTrackDatas[1] = new byte[TRACK2_MAX_DATA_LENGTH];
                mTrackDatas[2] = null;
                copyTrackData(mTrackDatas[1], buffer, 5, false);
                break;
            case 'C':
                mTrackDatas[0] = new byte[TRACK1_MAX_DATA_LENGTH];
                mTrackDatas[1] = new byte[TRACK2_MAX_DATA_LENGTH];
                mTrackDatas[2] = null;
                // Example: track 1 copied from 6 up to a 0x1C at 20 returns 21, where track 2
                // starts.
                int nextIndex = copyTrackData(mTrackDatas[0], buffer, 6, true);
                copyTrackData(mTrackDatas[1], buffer, nextIndex, false);
                break;
            case 'D':
                mTrackDatas[0] = null;
                mTrackDatas[1] = null;
                mTrackDatas[2] = new byte[TRACK3_MAX_DATA_LENGTH];
                copyTrackData(mTrackDatas[2], buffer, 5, false);
                break;
            case 'E':
                mTrackDatas[0] = null;
                mTrackDatas[1] = new byte[TRACK2_MAX_DATA_LENGTH];
                mTrackDatas[2] = new byte[TRACK3_MAX_DATA_LENGTH];
                int index = copyTrackData(mTrackDatas[1], buffer, 6, true);
                copyTrackData(mTrackDatas[2], buffer, index, false);
                break;
            case 'F':
                mTrackDatas[0] = new byte[TRACK1_MAX_DATA_LENGTH];
                mTrackDatas[1] = new byte[TRACK2_MAX_DATA_LENGTH];
                mTrackDatas[2] = new byte[TRACK3_MAX_DATA_LENGTH];
                int track2Index = copyTrackData(mTrackDatas[0], buffer, 6, true);
                int track3Index = copyTrackData(mTrackDatas[1], buffer, track2Index, true);
                copyTrackData(mTrackDatas[2], buffer, track3Index, false);
                break;
        }
    }

    private int linearSearch(byte[] src, int start, int end, byte target)
    {
        for (int i = start; i < end; i++)
            if (src[i] == target)
                return i;
        return -1;
    }

    /**
     * Returns the first index in [start, end) where all of target fits and matches, or -1; a match
     * cut off by end does not count.
     */
    private int linearSearch(byte[] src, int start, int end, byte[] target)
    {
        for (int i = start; i < end; i++)
        {
            int j = 0;
            for (int k = 0; (k < target.length) && (i + k < end) && (target[k] == src[i + k]); k++)
            {
                j++;
            }
            if (j == target.length)
                return i;
        }
        return -1;
    }

    /**
     * Tracks are tried in order, each search starting after the previous match, so data must
     * appear in track order within the chunk, and each end sentinel must be followed by 13, 10.
     * Unmatched tracks keep whatever mTrackDatas held before.
     */
    private boolean handleMultiByteSentinelMode(byte[] buffer)
    {
        boolean found = false;
        for (int i = 0, startIndex = 0; i < 3; i++)
        {
            if ((mStartSentinelCharacters[i] == null) || (mEndSentinelCharacters[i] == null))
                continue;

            byte[] startSentinel = mStartSentinelCharacters[i].getBytes();
            byte[] endSentinel = mEndSentinelCharacters[i].getBytes();

            ByteBuffer endSentinelBuffer = ByteBuffer.allocate(endSentinel.length + 2);
            endSentinelBuffer.put(endSentinel);
            endSentinelBuffer.put(new byte[] {13, 10});

            int startPosition = linearSearch(buffer, startIndex, buffer.length, startSentinel);

            if (startPosition >= startIndex)
            {
                int endPosition = linearSearch(buffer, startIndex, buffer.length, endSentinelBuffer.array());
                if (endPosition > 0)
                {
                    mTrackDatas[i] = Arrays.copyOfRange(buffer, startPosition + startSentinel.length, endPosition);
                    found = true;
                    // Skips the end sentinel and its 13, 10; e.g. a one-byte end sentinel found at
                    // 40 moves the next search start to 43.
                    startIndex = endPosition + endSentinelBuffer.capacity();
                }
            }
        }
        return found;
    }

    public void clearMsrData()
    {
        for (int i = 0; i < mTrackDatas.length; i++)
            mTrackDatas[i] = null;
    }

    /**
     * Returns the internal array itself, so changes by the caller alter this object's state.
     */
    public byte[][] getTrackDatas()
    {
        return mTrackDatas;
    }
}
