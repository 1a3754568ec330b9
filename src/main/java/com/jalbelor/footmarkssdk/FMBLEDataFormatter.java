package com.jalbelor.footmarkssdk;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class formats specific data to byte arrays
 * so they can be written and read from SPS.
 */

public class FMBLEDataFormatter {

    private static int MAX_CHAR_BYTES = 4;
    private static int MAC_BYTES_IN_FORMAT_STRING = 17;
    private static final byte BYTE_BB = (byte)0xbb;
    private static final byte BYTE_CC = (byte)0xcc;
    private static final byte BYTE_PRE_CHAR = (byte)0xaa;
    protected static final byte AES_KEY[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static String convertMacToProperFormat(String macAddress) {
        macAddress = macAddress.toUpperCase();
        char mB[] = macAddress.toCharArray();
        char bMacFinal[] = new char[MAC_BYTES_IN_FORMAT_STRING];
        int iBegin = 0;
        int c=0;
        for (int iFinal=0;iFinal<MAC_BYTES_IN_FORMAT_STRING;iFinal++) {
            c++;
            if (c==3) {
                bMacFinal[iFinal] = ':';
                c=0;
            }else{bMacFinal[iFinal] = mB[iBegin]; iBegin++;}
        }
        return new String(bMacFinal);
    }

    /**
     * Returns the AES encrypted version of the data.
     * @param data The data to be encrypted
     * @return The encrypted data
     * @throws Exception If the data was not accepted due to it not being a multiple of 16 bytes
     */
    public static byte[] crypt(byte[] data) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(AES_KEY, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }

    /**
     * Returns the data to be used by the beacon when writing Major and Minor.
     * The first byte is a fixed prefix byte, the following four bytes are the data we wish to write to SPS.
     * The remaining 15 bytes are taken from the AES encrypted data, repeated to 16 bytes.
     * @param originalData The data to be written to SPS. Note, this data must be four bytes long.
     * @return The prepared data. If the original data is longer than four bytes then it is returned unchanged, else a byte array that is 20 bytes in length.
     * @throws Exception
     */
    public static byte[] returnPreparedData(byte[] originalData) throws Exception {
        int dataLength = originalData.length;
        if (dataLength > MAX_CHAR_BYTES) return originalData;

        byte[] data = new byte[20];
        byte[] charArr = new byte[5];
        byte[] fullChar = new byte[16]; //Full set of 16 chars created from data/MajorMinor sequence
        charArr[0] = BYTE_PRE_CHAR;
        copyBytesToByteArray(charArr, originalData, dataLength, 1);        //copy all bytes in majorMinorSequence into charArr

        for (int eachFullCharIndex=0;eachFullCharIndex<16;eachFullCharIndex++) {
            fullChar[eachFullCharIndex] = originalData[eachFullCharIndex % 4];
        }

        byte[] encryptedMajorMinorSeq = crypt(fullChar);
        copyBytesToByteArray(data, charArr, 5, 0);
        copyBytesToByteArray(data, encryptedMajorMinorSeq, 15, 5);
        return data;
    }


    /**
     * Returns dest with values of src copied into dest start at offset destPos.
     * @param originalDest A byte array to be read into and returned.
     * @param srcData A byte array to be copied into dest.
     * @param length The number of bytes that must be copied from srcData into originalDest
     * @param destPos The destination position that we start copying into
     * @return The newly populated originalDest array, or srcData if it does not fit
     */
    public static byte[] copyBytesToByteArray(byte[] originalDest, byte[] srcData, int length, int destPos) {
        int lengthDest = originalDest.length;
        if ((length+destPos) > lengthDest) return srcData;
        for (int increment=0;increment < length;increment++) {
            originalDest[destPos+increment] = srcData[increment];
        }
        return originalDest;
    }

    public static Integer convertBroadcastPowerToIndex(Integer broadcastPower) {
        if (broadcastPower == 4) {
            return new Integer(7);
        } else if (broadcastPower == 0) {
            return new Integer(6);
        } else if (broadcastPower == -4) {
            return new Integer(5);
        } else if (broadcastPower == -8) {
            return new Integer(4);
        } else if (broadcastPower == -12) {
            return new Integer(3);
        } else if (broadcastPower == -16) {
            return new Integer(2);
        } else if (broadcastPower == -20) {
            return new Integer(1);
        }
        return new Integer(0);
    }

}
