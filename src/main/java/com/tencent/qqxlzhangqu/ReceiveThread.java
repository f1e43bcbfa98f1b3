package com.tencent.qqxlzhangqu;

import java.io.IOException;

/**
 * Copies socket input into the TCP ring buffer recvBuffer until running is cleared, then closes the
 * socket.
 */
class ReceiveThread extends Thread
{
    boolean running;
    final TCP socket;
    private byte readBuffer[];
    private int bufferPos;

    public ReceiveThread(TCP tcp)
    {
        super();
        readBuffer = new byte[255];
        bufferPos = 0;
  
        socket = tcp;
    }

    /**
     * bufferPos counts consecutive failed calls here. Any success resets it, and more than 20
     * failures in a row throw IOException.
     */
    private int available()
        throws IOException
    {
        int i = 0;
        try
        {
            if(socket.inputStream != null)
            {
                i = socket.inputStream.available();
                bufferPos = 0;
            }
            else
            {
                i = 0;
            }
        }
        catch (java.lang.Throwable throwable)
        {
        	bufferPos = bufferPos + 1;
        }
        finally
        {
            if(bufferPos > 20)
            {
                bufferPos = 0;
                throw new IOException();
            }
            ;
        }
        return i;
    }

    private void readChunk()
    {
        if(socket.inputStream == null)
        {
            running = false;
        } else
        {
            int length = 255;
            try
            {
                int i = 0;
                // With no bytes waiting, the read below waits for up to 255, so the end of the
                // stream, which keeps reporting 0 available, is seen too. When stopped, i is 0,
                // so the read below asks for 0 bytes.
                if(running)
                {
                    i = available();
                    if(i == 0)
                        i = 255;
                }
                // Capped at 255, the size of readBuffer.
                length = GLLib.min(i, 255);
            }
           
            catch (Exception exception)
            {
                running = false;
            }
            // Starts negative so a failed read also stops the loop.
            int top = -2;
            try
            {
                top = socket.inputStream.read(readBuffer, 0, length);
            }
            catch (Exception exception1)
            {
                running = false;
            }
            if(top < 0)
            {
                running = false;
            } else
            {
                synchronized(socket.recvLock)
                {
                    if(socket.recvBuffer == null)
                    {
                        running = false;
                    } else
                    {
                        int recvavailable = socket.recvAvailable();
                        // Grows before the copy so content stays smaller than the buffer. For
                        // example, length 1000 with 900 queued plus 200 read grows to max(1200,
                        // 1101) = 1200.
                        if(recvavailable + top >= socket.recvBuffer.length)
                            socket.growRecvBuffer(GLLib.max(socket.recvBuffer.length * 120 / 100, recvavailable + top + 1));
                        else
                        if(recvavailable + top < 10240 && socket.recvBuffer.length > 10240)
                            socket.growRecvBuffer(10240);
                        if(GLLib.ringCopy(readBuffer, 0, socket.recvBuffer, socket.recvWritePos, top))
                        {
                        	socket.recvWritePos = socket.recvWritePos + top;
                        	// recvWritePos wraps modulo the current buffer length.
                        	socket.recvWritePos = socket.recvWritePos % socket.recvBuffer.length;
                        } else
                        {
                            running = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Close errors are ignored. Nulling the fields marks the connection closed for other readers.
     */
    public void closeSocket()
    {
        try
        {
            if(socket.inputStream != null)
                socket.inputStream.close();
        }
        
        catch (Exception exception1)
        {
        }
        socket.inputStream = null;
        synchronized(socket.recvLock)
        {
            socket.recvBuffer = null;
        }
        readBuffer = null;
    }

    public void run()
    {
        do
        {
            if(!running)
                break;
            readChunk();
            yield();
        } while(true);
        closeSocket();
    }

    public void start()
    {
        // Set before the thread starts so the first check in run passes.
        running = true;
        super.start();
    }
}
