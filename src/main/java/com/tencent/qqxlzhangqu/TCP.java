/*
 * Sends and receives length-framed packets over a socket on background threads. connect starts run
 * on a new thread, which opens the socket from url and starts a ReceiveThread. run then writes
 * queued packets until connected turns false or the receiver stops, and closes everything. send
 * queues a packet with a 2-byte length into the sendBuffer ring under sendLock, and pumpSend takes
 * it out and writes the payload alone; receive takes whole packets out of the recvBuffer ring
 * under recvLock.
 */
package com.tencent.qqxlzhangqu;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCP extends Thread {
   public Socket socket;
   public boolean connected;
   private ReceiveThread receiver;
   private Thread socketThread;
   protected InputStream inputStream;
   protected OutputStream outputStream;
   /**
    * Ring buffer: the bytes from the read position up to the write position are pending, and both
    * positions wrap modulo the array length.
    */
   protected byte[] recvBuffer;
   protected int recvReadPos;
   protected int recvWritePos;
   protected byte[] sendBuffer;
   protected int sendReadPos;
   protected int sendWritePos;
   private byte[] packetBuffer;
   protected byte[] header;
   protected String url;
   // the buffers are swapped when they grow and nulled on close, so the threads lock these instead
   final Object sendLock = new Object();
   final Object recvLock = new Object();

   /**
    * The pending count is taken first because it depends on the old array length. When growBuffer
    * returns a new array the pending bytes sit at its start, so the read position becomes 0 and
    * the write position becomes the pending count.
    */
   private void growSendBuffer(int newCapacity) {
      int savedEnd = this.sendAvailable();
      byte[] newBuf = GLLib.growBuffer(this.sendBuffer, this.sendReadPos, this.sendWritePos, newCapacity);
      if(this.sendBuffer != newBuf) {
         this.sendBuffer = null;
         this.sendBuffer = newBuf;
         this.sendReadPos = 0;
         this.sendWritePos = savedEnd;
      }

   }

   final void growRecvBuffer(int newCapacity) {
      int savedEnd = this.recvAvailable();
      byte[] newBuf = GLLib.growBuffer(this.recvBuffer, this.recvReadPos, this.recvWritePos, newCapacity);
      if(this.recvBuffer != newBuf) {
         this.recvBuffer = null;
         this.recvBuffer = newBuf;
         this.recvReadPos = 0;
         this.recvWritePos = savedEnd;
      }

   }

   private int sendAvailable() {
      return GLLib.ringDistance(this.sendReadPos, this.sendWritePos, this.sendBuffer.length);
   }

   final int recvAvailable() {
      return GLLib.ringDistance(this.recvReadPos, this.recvWritePos, this.recvBuffer.length);
   }

   /**
    * Stops the receiver and closes the stream and socket, ignoring errors. It then nulls the send
    * buffer under its lock so later send and pumpSend calls skip it, and waits for the receiver
    * thread to end.
    */
   private void closeSocket() {
      if(this.receiver != null) {
         this.receiver.running = false;
      }

      try {
         if(this.outputStream != null) {
            this.outputStream.close();
         }
      } catch (Exception e) {
      }

      this.outputStream = null;

      try {
         if(this.socket != null) {
            this.socket.close();
         }
      } catch (Exception e) {
      }

      this.socket = null;
      synchronized(this.sendLock) {
         this.sendBuffer = null;
      }

      try {
         this.receiver.join();
      } catch (Exception e) {
      }

   }

   // writes the next length-prefixed packet from the send buffer to the socket
   private void pumpSend() {
      synchronized(this.sendLock) {
         if(this.sendBuffer != null && this.sendAvailable() > 0) {
            int pktLen;
            // A packet that cannot be copied whole marks the connection down, which ends the loop
            // in run.
            if(GLLib.ringCopy(this.sendBuffer, this.sendReadPos, this.header, 0, 2)) {
               this.sendReadPos += 2;
               this.sendReadPos %= this.sendBuffer.length;
               // The length is read as unsigned, so it runs from 0 to 65535.
               pktLen = GLLib.readShort(this.header, 0) & 0xffff;
               // packetBuffer is reused and only replaced by a larger array.
               if(this.packetBuffer == null || this.packetBuffer.length < pktLen) {
                  this.packetBuffer = null;
                  this.packetBuffer = new byte[pktLen];
               }

               if(GLLib.ringCopy(this.sendBuffer, this.sendReadPos, this.packetBuffer, 0, pktLen)) {
                  this.sendReadPos += pktLen;
                  this.sendReadPos %= this.sendBuffer.length;

                  try {
                     this.outputStream.write(this.packetBuffer, 0, pktLen);
                     this.outputStream.flush();
                  } catch (Exception e) {
                     this.connected = false;
                  }
               } else {
                  this.connected = false;
               }
            } else {
               this.connected = false;
            }
         }

      }
   }

   public TCP(String url) {
      this.socket = null;
      this.connected = false;
      this.inputStream = null;
      this.outputStream = null;
      this.recvBuffer = new byte[10240];
      this.recvReadPos = 0;
      this.recvWritePos = 0;
      this.sendBuffer = new byte[2048];
      this.sendReadPos = 0;
      this.sendWritePos = 0;
      this.header = new byte[2];
      this.packetBuffer = new byte[2048];
      this.url = url;
   }

   public void connect() {
      if(!this.connected && (this.socketThread == null || !this.socketThread.isAlive())) {
         // A call while an earlier call's thread still opens the socket starts no other.
         try {
            this.socketThread = new Thread(this);
            this.socketThread.start();
         } catch (Exception e) {
         }
      }

   }

   // queues a packet, prefixed with its 2-byte length, into the send buffer
   public void send(byte[] buffer, int offset, int length) {
      synchronized(this.sendLock) {
         int avail;
         if(this.sendBuffer != null) {
            avail = this.sendAvailable();
            // Grows when the pending bytes, this payload and its header would reach the array
            // length, to 120 percent or to the need plus one, whichever is larger. Example: 1000
            // pending and a 1100-byte payload in 2048 bytes need 2102, so the array grows to
            // max(2457, 2103) = 2457.
            if(avail + length + 2 >= this.sendBuffer.length) {
               this.growSendBuffer(GLLib.max(this.sendBuffer.length * 120 / 100, avail + length + 2 + 1));
            } else if(avail + length + 2 < 2048 && this.sendBuffer.length > 2048) {
               this.growSendBuffer(2048);
            }

            GLLib.writeShort(this.header, 0, (short)length);
            if(GLLib.ringCopy(this.header, 0, this.sendBuffer, this.sendWritePos, 2)) {
               this.sendWritePos += 2;
               this.sendWritePos %= this.sendBuffer.length;
            }

            if(GLLib.ringCopy(buffer, offset, this.sendBuffer, this.sendWritePos, length)) {
               this.sendWritePos += length;
               this.sendWritePos %= this.sendBuffer.length;
            }
         }

      }
   }

   /**
    * Waits for at least 6 pending bytes and reads a big-endian length from the first two. Once
    * that many bytes have arrived, it copies them from the read position, header included. Returns
    * buffer, a new array if buffer is null or too short, or null when no whole packet is pending.
    */
   public byte[] receive(byte[] buffer) {
      byte[] result = null;
      synchronized(this.recvLock) {
         if(this.recvBuffer != null) {
            int avail = this.recvAvailable();
            if(avail >= 6 && GLLib.ringCopy(this.recvBuffer, this.recvReadPos, this.header, 0, 2)) {
               int pktLen = GLLib.readShortBE(this.header, 0) & 0xffff;
               if(avail >= pktLen) {
                  if(buffer == null || buffer.length < pktLen) {
                     buffer = new byte[pktLen];
                  }

                  if(GLLib.ringCopy(this.recvBuffer, this.recvReadPos, buffer, 0, pktLen)) {
                     this.recvReadPos += pktLen;
                     this.recvReadPos %= this.recvBuffer.length;
                     result = buffer;
                  }
               }
            }
         }

         return result;
      }
   }

   /**
    * Only clears the flag; the send loop in run sees it and closes the socket.
    */
   public void disconnect() {
      this.connected = false;
   }

   public void run() {
      this.connected = false;

      // url has the form scheme://host:port
      try {
         int schemeEnd = this.url.indexOf(':');
         int portSeparator = this.url.indexOf(':', schemeEnd + 1);
         String host = this.url.substring(schemeEnd + 3, portSeparator);
         int port = Integer.parseInt(this.url.substring(portSeparator + 1));
         this.socket = new Socket(host, port);
      } catch (Exception e) {
      }

      if(this.socket != null) {
         this.outputStream = null;

         try {
            this.outputStream = this.socket.getOutputStream();
         } catch (Exception e) {
         }

         if(this.outputStream != null) {
            this.inputStream = null;

            try {
               this.inputStream = this.socket.getInputStream();
            } catch (Exception e) {
            }

            if(this.inputStream != null) {
               this.connected = true;
               this.receiver = new ReceiveThread(this);
               this.receiver.start();

               // At most one packet is written per pass, then the thread yields.
               while(this.connected && this.receiver.running) {
                  this.pumpSend();
                  yield();
               }

               this.connected = false;
               this.closeSocket();

               try {
                  this.join();
               } catch (Exception e) {
               }

            }
         }
      }
   }
}
