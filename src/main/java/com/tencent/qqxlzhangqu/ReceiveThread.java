/*
 * Runs a reader thread that moves bytes from the TCP object's input stream into its receive ring.
 * start sets running before the thread begins, run calls readChunk and yields until running is
 * cleared, and closeSocket then closes the stream and drops both buffers. readChunk reads at most
 * 255 bytes per call and, under tcp.recvLock, resizes the ring if needed and copies them in at
 * recvWritePos; end of stream, a read or copy failure, or a missing stream or ring clears running.
 */
package com.tencent.qqxlzhangqu;

import java.io.IOException;

/**
 * Copies socket input into the TCP ring buffer recvBuffer until running is cleared, then closes the
 * socket.
 */
class ReceiveThread extends Thread
{
    boolean running;
    final TCP tcp;
    private byte readBuffer[];
    private int failedChecks;

    public ReceiveThread(TCP tcp)
    {
        super();
        readBuffer = new byte[255];
        failedChecks = 0;
  
        this.tcp = tcp;
    }

    /**
     * failedChecks counts consecutive failed calls here. Any success resets it, and more than 20
     * failures in a row throw IOException.
     */
    private int available()
        throws IOException
    {
        int count = 0;
        try
        {
            // A null stream reports 0 and leaves failedChecks unchanged.
            if(tcp.inputStream != null)
            {
                count = tcp.inputStream.available();
                failedChecks = 0;
            }
            else
            {
                count = 0;
            }
        }
        catch (Throwable throwable)
        {
        	failedChecks = failedChecks + 1;
        }
        finally
        {
            if(failedChecks > 20)
            {
                failedChecks = 0;
                throw new IOException();
            }
        }
        return count;
    }

    private void readChunk()
    {
        if(tcp.inputStream == null)
        {
            running = false;
        } else
        {
            int length = 255;
            try
            {
                int waiting = 0;
                // With no bytes waiting, the read below waits for up to 255, so the end of the
                // stream, which keeps reporting 0 available, is seen too. When stopped, waiting is
                // 0, so the read below asks for 0 bytes.
                if(running)
                {
                    waiting = available();
                    if(waiting == 0)
                        waiting = 255;
                }
                length = GLLib.min(waiting, 255);
            }
           
            catch (Exception exception)
            {
                // If available throws, length stays 255, so one more read is still made before the
                // loop ends.
                running = false;
            }
            // -2 stays if the read throws, so a failed read takes the same stop path as end of
            // stream.
            int bytesRead = -2;
            try
            {
                bytesRead = tcp.inputStream.read(readBuffer, 0, length);
            }
            catch (Exception exception1)
            {
                running = false;
            }
            if(bytesRead < 0)
            {
                running = false;
            } else
            {
                synchronized(tcp.recvLock)
                {
                    if(tcp.recvBuffer == null)
                    {
                        running = false;
                    } else
                    {
                        int queued = tcp.recvAvailable();
                        // At or above capacity the ring is resized to the larger of 120% and one
                        // more than the data, so at least one slot stays free; e.g. length 1000,
                        // 950 queued and 100 read give max(1200, 1051) = 1200.
                        if(queued + bytesRead >= tcp.recvBuffer.length)
                            tcp.growRecvBuffer(GLLib.max(tcp.recvBuffer.length * 120 / 100, queued + bytesRead + 1));
                        else
                        if(queued + bytesRead < 10240 && tcp.recvBuffer.length > 10240)
                            tcp.growRecvBuffer(10240);
                        if(GLLib.ringCopy(readBuffer, 0, tcp.recvBuffer, tcp.recvWritePos, bytesRead))
                        {
                        	tcp.recvWritePos = tcp.recvWritePos + bytesRead;
                        	// recvWritePos wraps modulo the current buffer length.
                        	tcp.recvWritePos = tcp.recvWritePos % tcp.recvBuffer.length;
                        } else
                        {
                            running = false;
                        }
                    }
                }
            }
        }
    }

    public void closeSocket()
    {
        try
        {
            if(tcp.inputStream != null)
                tcp.inputStream.close();
        }
        
        catch (Exception exception1)
        {
        }
        tcp.inputStream = null;
        // The ring is cleared under recvLock, the lock readChunk holds while writing it, so
        // clearing never lands in the middle of a copy.
        synchronized(tcp.recvLock)
        {
            tcp.recvBuffer = null;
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
        // running must be true before the thread starts, or run exits at once and closes the
        // socket.
        running = true;
        super.start();
    }
}
