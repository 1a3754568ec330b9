package com.jalbelor.footmarkssdk;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Holds a firmware image, pads and encrypts it, then hands it out as packets of one length byte
 * plus up to 16 data bytes, ending with a packet that starts with 0xFF.
 */
public class FMFirmware{
	
	private byte[] rawData;
	private int lengthRawData;
	private byte[] encryptedData;
	private boolean transferComplete;
	private int currentIndex;
	private int transferLeft;

	 public FMFirmware(byte[] data){
			transferComplete = false;
			currentIndex = 0;
			transferLeft = 0;
			// The copy keeps later changes by the caller out of the image.
			this.rawData= data.clone();
			encryptedData = null;
	 }
	
	//Pad the firmware data to 16 byte blocks and encrypt it; the key argument is not used
	public void encryptFWDataWithKey(byte[] key){
			lengthRawData = rawData.length;

			// Counts unpadded bytes. For example, 35 bytes are padded to 48 for encryption, but
			// the packets carry 16, 16 and then 3.
			transferLeft = lengthRawData;
			final byte[] bytes = rawData.clone();
			final ByteArrayBuffer prepData = new ByteArrayBuffer(lengthRawData);
			
			prepData.append(bytes, 0, lengthRawData);

			//Append 0s if char array doesn't meet 16 byte alignment
			if (lengthRawData%16 != 0){
				// For 35 bytes, 35 % 16 = 3, so 13 zero bytes are appended.
				final int mod = (lengthRawData % 16);
				final int diff = 16 - mod;
				byte[] buffer = new byte[diff];
				prepData.append(buffer, 0, diff);
				
			}

			try {
				encryptedData = FMBLEDataFormatter.crypt(prepData.toByteArray());
				currentIndex = 0;

			} catch (Exception ex) { encryptedData = null; }
	}

	//Return the firmware packet that needs to be transmitted in a characteristic packet. If returns null, the data is transfer complete
	public byte[] returnPreparedCharacteristicPacket(){
			if (transferComplete){
				return null;
			}

			final byte [] eBytes = encryptedData;
			ByteArrayBuffer blockByteArray = new ByteArrayBuffer(20);
			byte[] blockBytes = new byte[20];
			
			// The last packet is 20 bytes: 0xFF followed by 19 zeros. After it, every call returns
			// null.
			if(transferLeft == 0){
				//Transfer complete case
				blockBytes[0] = (byte)-1;
				//Set the completion status
				transferComplete = true;
			}else if(transferLeft <16){
				//Transfer only remaining data. This should be followed by the FF 0 case

				//Assign the first byte as the size of data payload and append the data after it
				blockBytes[0] = (byte)transferLeft;
				blockByteArray.append(blockBytes, 0, 1);
				
				byte[] encryptedSubArray = Arrays.copyOfRange(eBytes, currentIndex, eBytes.length);

				blockByteArray.append(encryptedSubArray, 0, transferLeft);

				transferLeft = 0;
				currentIndex += transferLeft;
				blockBytes = blockByteArray.toByteArray();
			}else{
				//Transfer only 16 bytes of data

				//Assign the first byte as the size of data payload and append the data after it
				blockBytes[0] = (byte)16;
				blockByteArray.append(blockBytes, 0, 1);
				
				byte[] encryptedSubArray = Arrays.copyOfRange(eBytes, currentIndex, eBytes.length);
				blockByteArray.append(encryptedSubArray, 0, 16);
				
				transferLeft -= 16;
				currentIndex += 16;
				blockBytes = blockByteArray.toByteArray();
			}
			return blockBytes.clone();

	}     
}
