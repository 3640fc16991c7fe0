package com.cylafen.tilecollapse;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{

	/**
	 * Copies until end of stream; any exception ends the copy silently, so a partial copy cannot
	 * be told from a full one, and neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
		try
		{
			final int buffer_size=1024;
			byte[] bytes=new byte[buffer_size];
			for(;;)
			{
			  int count=is.read(bytes, 0, buffer_size);
			  if(count==-1)
			      break;
			  os.write(bytes, 0, count);
			}
		}
		catch(Exception ex){}
	}

}
