/*
 * Uploads the bytes in fileData to the gateway as a named file in three phases: open, write in
 * chunks, then close. executeCommandWithCompletionHandler sends the open request, and each later
 * reply to receiveServerResponse moves state forward and sends the next command. The file handle
 * from the open reply is sent again with every write and with the close. A nonzero status in any
 * phase ends the upload with a PWXError to completionHandler, and a successful close passes null.
 */
package com.talbebex.pulseworx;

import android.util.Log;

public class PWXFileWriter extends PWXCommand
{
	enum STATE
	{
		OPEN_FILE, WRITE_FILE, CLOSE_FILE
	};
	
	private String fileName;
	private STATE state;
	byte[] fileData;
	byte[] fhBytes;
	int fileHandle;
	int bytesWritten;
	
	/*****************************************************************************************************
	 * constructor()
	 ****************************************************************************************************/
	public PWXFileWriter(PWXClient client, String fileName)
	{
		super(client);
		this.fileName = fileName;
	}

	/*****************************************************************************************************
	* executeCommandWithCompletionHandler()
	****************************************************************************************************/
	@Override
	void executeCommandWithCompletionHandler(Handler h)
	{
		super.executeCommandWithCompletionHandler(h);
		// State must be OPEN_FILE before sending, so that the first reply is read as the open
		// reply.
		state = STATE.OPEN_FILE;
		
		try
		{
			// send the open-file command with the file name
			packageCommand(PWX.GatewayCmdFileWriteOpen, fileName.getBytes("UTF-8"));
			client.sendGatewayCommand(this);
		} 
		catch (Exception e) 
		{ 
			// On this path the error is only logged, and completionHandler is not called.
			Log.d("PWX", "PWXFileWriter(" + fileName + ") " + e.getMessage()); 
		}

	}

	/*****************************************************************************************************
	* PWXFileWriter receiveServerResponse()
	****************************************************************************************************/
	@Override
	boolean receiveServerResponse(PWXCommandResult results)
	{
		// check for checksum errors
		if (results.hasChecksumError())
		{
			Log.d("PWX", "PWXFileWriter discarding packet with checksum error");
			// Returning true here leaves state unchanged, so the next valid reply is still handled
			// in the current phase.
			return true;
		}
		
		if (results.isNAK())
		{
			Log.d("PWX", "PWXFileWriter discarding NAK packet");
			return true;
		}
		
		// ignore not our packets
		if (!super.receiveServerResponse(results))
		{
			Log.d("PWX", "PWXFileWriter not my packet - ignoring");
			return false;
		}

		// switch depending on the current state
		byte status = results.byteAt(3);
		switch (state)
		{
		case OPEN_FILE:
			
			// fileData must already be assigned when the open reply arrives, since its length is
			// read here.
			Log.d("PWX", String.format("PWXFileWriter openend %s, len %d, status %d", fileName, fileData.length, status));
			
			if (status != 0)
			{
				String msg = String.format("PWX File Open Error %d", status); 
				PWXError error = new PWXError(status, msg);
				
				completionHandler.completionHandler(error);
				
				return true;
			}

			bytesWritten = 0;
			
			fileHandle = results.longAt(4);
			state = STATE.WRITE_FILE;
			// data is sent in chunks of at most 1024 bytes, prefixed by the big-endian file handle
			int chunkSize = (fileData.length - bytesWritten) <= 1024 ? (fileData.length - bytesWritten) : 1024;
			fhBytes = new byte[4+chunkSize];
			fhBytes[3] = (byte) ((fileHandle & 0xFF));
			fhBytes[2] = (byte) ((fileHandle & 0xFF00) >> 8);
			fhBytes[1] = (byte) ((fileHandle & 0xFF0000) >> 16);
			// The cast keeps only the low 8 bits, so sign extension from >> on the top byte does
			// not matter. A handle of 0x12345678 becomes the bytes 12 34 56 78.
			fhBytes[0] = (byte) ((fileHandle & 0xFF000000) >> 24);
			System.arraycopy(fileData, bytesWritten, fhBytes, 4, chunkSize);
			bytesWritten += chunkSize;
			packageCommand(PWX.GatewayCmdFileWrite, fhBytes);
			client.sendGatewayCommand(this);
			break;

		case WRITE_FILE:
			if (status != 0)
			{
				Log.d("PWX", String.format("PWXFileWriter ERROR %d", status));
				String msg = String.format("Gateway File Write Error %d", status); 
				PWXError error = new PWXError(status, msg);

				completionHandler.completionHandler(error);
				
				return true;
			}
			// Each write acknowledgement lands here, and the close is sent only after the last
			// chunk is acknowledged. In the 2500-byte example, that happens on the third
			// acknowledgement.
			if (bytesWritten >= fileData.length)
			{
				// done writing, close
				state = STATE.CLOSE_FILE;

				fhBytes =  new byte[4];
				fhBytes[3] = (byte) ((fileHandle & 0xFF));
				fhBytes[2] = (byte) ((fileHandle & 0xFF00) >> 8);
				fhBytes[1] = (byte) ((fileHandle & 0xFF0000) >> 16);
				fhBytes[0] = (byte) ((fileHandle & 0xFF000000) >> 24);
				packageCommand(PWX.GatewayCmdFileWriteClose, fhBytes);
				client.sendGatewayCommand(this);
			}
			else
			{
				// send additional data
				chunkSize = (fileData.length - bytesWritten) <= 1024 ? (fileData.length - bytesWritten) : 1024;
				fhBytes = new byte[4+chunkSize];
				fhBytes[3] = (byte) ((fileHandle & 0xFF));
				fhBytes[2] = (byte) ((fileHandle & 0xFF00) >> 8);
				fhBytes[1] = (byte) ((fileHandle & 0xFF0000) >> 16);
				fhBytes[0] = (byte) ((fileHandle & 0xFF000000) >> 24);
				System.arraycopy(fileData, bytesWritten, fhBytes, 4, chunkSize);
				bytesWritten += chunkSize;
				packageCommand(PWX.GatewayCmdFileWrite, fhBytes);
				client.sendGatewayCommand(this);
			}
			break;

		case CLOSE_FILE:
			Log.d("PWX", String.format("PWXFileWriter close status %d. bytesWritten %d", status, bytesWritten));

			if (status != 0)
			{
				String msg = String.format("PWX File Close Error %d", status); 
				PWXError error = new PWXError(status, msg);
				completionHandler.completionHandler(error);
				break;
			}
			
			// A null error tells the handler the file was written and closed.
			completionHandler.completionHandler(null);
			
			break;
		}
		return true;
	}

	byte[] fileData()
	{
		return fileData;
	}

}
