/*
 * Opens a TCP connection to a switcher on port 5100, sends one ASCII routing command built from
 * the output and input numbers, and waits for a reply ending in '!'. Once the reply is complete,
 * the socket is closed, which ends the read loop. Every failure is reported to the console rather
 * than thrown, and the finally block closes the socket if it is still open.
 */
package com.elteria.touchpanel.controlCallbacks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

//Sends a single output/input routing command to the switcher and closes the connection on reply.
public class SwitcherControlTask implements Runnable 
{
	/**
	 * Per-run connection state, set in run and closed at its end, so one instance serves one
	 * command.
	 */
	private String hostAddr = null;
	private BufferedOutputStream fWriter = null;
	private BufferedInputStream fReader = null;
	private Socket fSocket = null;
	private int out;
	private int in;
	private final static char[] hexCh = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	public SwitcherControlTask(String addr, int out, int in)
	{
		hostAddr = addr;
		this.out = out;
		this.in = in;
	}
	
	/**
	 * Keeps only the low 8 bits and returns two uppercase hex digits, so 171 gives "AB" and 256
	 * gives "00".
	 */
	public static String hex2(int num)
	{
		return "" + hexCh[(num >>> 4)&0x0f] + hexCh[num&0x0f];
	}
	
	@Override
	public void  run()    
    {    	 
    	System.out.println("Initializing connection to the switcher " + hostAddr);
    	try
    	{
    		int switcherPort = 5100;
    		int kInitConnectionTimeout = 5000;
    		fSocket = new Socket(hostAddr, switcherPort);
    		fSocket.setTcpNoDelay(true);
    		
    		fSocket.setSendBufferSize(256);
    		// 0x18 combines the IP type-of-service bits 0x08 (throughput) and 0x10 (low delay);
    		// the OS may ignore this hint.
    		fSocket.setTrafficClass(0x08 | 0x10);
    		
    		fSocket.setSoTimeout(kInitConnectionTimeout);
    		fReader = new BufferedInputStream(fSocket.getInputStream());
    		fWriter = new BufferedOutputStream(fSocket.getOutputStream());
    		
    		
    		// Reads that wait over 5000 ms throw SocketTimeoutException, reported by its catch
    		// below.
    		fSocket.setSoTimeout(5000);  //set timeout options after connection is established.
		
			int ch = 0;
			StringBuffer msgBuffer = new StringBuffer();
			
			// %02d pads to at least two digits, so out=3, in=12 gives "@0001,01,0002,03,12!";
			// values above 99 give wider fields.
			String cmdString = "@0001,01,0002," + String.format("%02d", out) + "," + String.format("%02d", in) + "!";
			byte[] bytesToSend = cmdString.getBytes(StandardCharsets.US_ASCII); 
			fWriter.write(bytesToSend);
			fWriter.flush();
			
			// Closing the socket when '!' arrives makes isClosed true, so the loop stops after one
			// reply; -1 means the switcher closed first.
			while(fSocket.isConnected() && !fSocket.isClosed() && (ch = fReader.read()) != -1)
	        {
				msgBuffer.append((char) ch);
				if(ch == '!')
				{
					// Replies starting with "#cmd not exist" are not printed, but the socket is
					// still closed.
					if (msgBuffer.toString().startsWith("#cmd not exist") == false)
						System.out.println("Switcher -> '" + cmdString + "'" +  "msg rcvd = " + msgBuffer.toString());
					
					if (!fSocket.isClosed())
						fSocket.close();
				}
	        }
			
    	}
    	catch(UnknownHostException e)
    	{
    		System.out.println("SwitcherControlTask.run(): unknown host exception.");
    	}
    	catch(ConnectException ce)
    	{
    		System.out.println("SwitcherControlTask.run(): connection exception.");
    	}
    	catch(SocketTimeoutException ste)
    	{
    		System.out.println("SwitcherControlTask.run(): Socket Timed out.");
    	}
    	catch(SocketException se)
    	{
    		System.out.println("SwitcherControlTask.run(): Socket exception.");
    	}
    	catch (Exception e)
		{
    		e.printStackTrace();
    		System.out.println("SwitcherControlTask.run(): Exception caught: " + e.toString());
    	}
		finally
	    {
	        try 
	        {
				if (fSocket != null && !fSocket.isClosed()) 
					fSocket.close();
	        } catch (IOException e) 
	        {
				e.printStackTrace();
	        }
	    }
    	
    }
}
