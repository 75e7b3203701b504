/*
 * Opens a TCP link to a gateway and carries the binary command traffic over it. openClient picks
 * the address from the connect mode, which may include UDP broadcast discovery. It then sends a
 * text hello, parses the reply and, if asked, logs in with a hash of the server key and password
 * computed by the native library. Once connected, sendGatewayCommand writes frames, and
 * waitForPacket gathers read bytes in buf and cur_idx until PWXCommandResult finds a complete
 * frame. Settings are read from, and errors, discovered address and auth key written to, static
 * PWXApplication fields. openClient must run first, since it sets out, is and reader.
 */
package com.talbebex.pulseworx;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class PWXClient {
	
	/**
	 * Created and initialised in the constructor; supplies the challenge hash used by
	 * loginToGatewayUsingKey.
	 */
	private GatewayLibrary pwxLib;
	
	public PWXClient(PWXApplication app) {
		this.app = app;
		if (PWXApplication.devMode)
			Log.d("PWX", "Loading PWX Gateway JNI library");
        pwxLib = new GatewayLibrary();
        getPwxLib().initLibrary();
	}
	public GatewayLibrary getPwxLib() {
		return pwxLib;
	}
	
	/**
	 * Outcomes of getConnectResponse; AUTH_REQUIRED makes openClient run the login step.
	 */
	enum ConnectStatus {
		OK, FAILED, AUTH_REQUIRED
	};
	
	
	int clientNumber;
	OutputStream out;
	InputStreamReader in;
	BufferedReader reader;
	InputStream is;
	/**
	 * Receive buffer for waitForPacket; cur_idx counts the bytes held at its front that are not
	 * yet returned as a frame.
	 */
	byte[] buf = new byte[8192];
	int cur_idx = 0;
	/**
	 * Set true only once the socket connects, and set back to false by any handshake, login or
	 * parameter failure.
	 */
	private boolean connected = false;

	Socket PWXSocket = null;
	
	PWXApplication app;
	
	void openClient() {
		cur_idx = 0;
	    try {
	        PWXApplication.mErrorText = "";
	    	connected = false;
    		String user = PWXApplication.mRemoteUsername;
    		String pwd = PWXApplication.mRemotePassword;
	        InetAddress inetAddress;
	        SocketAddress socketAddress;
	        
	        // Mode 1 tries the primary address and falls back to the secondary one with its
	        // credentials, 3 uses only the secondary, 0 discovers the gateway first, and 2 or any
	        // other value uses only the primary. A non-numeric mode throws NumberFormatException,
	        // an IllegalArgumentException, so it ends as "Invalid Gateway Parameters".
	        int connectMode = Integer.parseInt(PWXApplication.mConnectMode);
	        switch (connectMode) {
	        case 2:
	    	case 1:
	            inetAddress = InetAddress.getByName(PWXApplication.mIPAddress);
	            socketAddress = new InetSocketAddress(inetAddress, Integer.parseInt(PWXApplication.mIPPort));
	    		break;
	        case 3:
	            inetAddress = InetAddress.getByName(PWXApplication.mIPAddressSecondary);
	            socketAddress = new InetSocketAddress(inetAddress, Integer.parseInt(PWXApplication.mIPPortSecondary));
	    		user = PWXApplication.mRemoteUsernameSecondary;
	    		pwd = PWXApplication.mRemotePasswordSecondary;
	        	break;
	        case 0:
	        	// discoverGateway has already set mErrorText; connected stays false, and the
	        	// finally block swallows the exception thrown when no socket exists yet.
	        	if (!discoverGateway())
	        		return;
	            inetAddress = InetAddress.getByName(PWXApplication.mIPAddress);
	            socketAddress = new InetSocketAddress(inetAddress, Integer.parseInt(PWXApplication.mIPPort));
	        	break;
	        default:
	            inetAddress = InetAddress.getByName(PWXApplication.mIPAddress);
	            socketAddress = new InetSocketAddress(inetAddress, Integer.parseInt(PWXApplication.mIPPort));
	        	break;
	        }
	    	try {
	            
	            Log.d("PWX", String.format("Connecting to %s", inetAddress.getHostAddress()));
	            PWXSocket = new Socket();
	            // mIPTimeout is the connect timeout in milliseconds; a failure is caught right
	            // here so mode 1 can still try the secondary address.
	            PWXSocket.connect(socketAddress, Integer.parseInt(PWXApplication.mIPTimeout));
	            PWXSocket.setSoTimeout(PWXApplication.socketReadTimeout);
	            PWXSocket.setKeepAlive(true);
	            connected = true;
              
	        } catch (Exception e) {
	            connected = false;
	        }
	    	
	    	if (!connected && connectMode == 1) {
	    		user = PWXApplication.mRemoteUsernameSecondary;
	    		pwd = PWXApplication.mRemotePasswordSecondary;
	        	try {
	                inetAddress = InetAddress.getByName(PWXApplication.mIPAddressSecondary);
	                socketAddress = new InetSocketAddress(inetAddress, Integer.parseInt(PWXApplication.mIPPortSecondary));
	                Log.d("PWX", String.format("Connecting to %s", inetAddress.getHostAddress()));
	                PWXSocket = new Socket();
	                PWXSocket.connect(socketAddress, Integer.parseInt(PWXApplication.mIPTimeout));
	                PWXSocket.setSoTimeout(PWXApplication.socketReadTimeout);
	                PWXSocket.setKeepAlive(true);
	                connected = true;
	            } catch (Exception e) {
	                connected = false;
	            }
	        }

	        if (connected) {
	        	out = PWXSocket.getOutputStream();
	        	out.flush();
		        is = PWXSocket.getInputStream();
		        in = new InputStreamReader(is);
		        reader = new BufferedReader(in);
		        // Handshake reads use the connect timeout; the finally block restores
		        // socketReadTimeout on every path.
		        PWXSocket.setSoTimeout(Integer.parseInt(PWXApplication.mIPTimeout));

		        // Hello text sent to the gateway, e.g. "PWXAND/2.1.7/1" for version 2.1.7.
		        String message = String.format("PWXAND/%s.%s.%s/1", PWXApplication.versionmajor, PWXApplication.versionminor, PWXApplication.versionbuild);
		        if (PWXApplication.devMode)
		        	Log.d("PWX", "Sending Gateway connect [" + message + "]");
	        	sendMessage(message);
	        	
	        	ConnectStatus status = getConnectResponse();
	        	switch (status) {
	        	case FAILED:
	        		connected = false;
	        		break;
	        	case AUTH_REQUIRED:
	        	{
	        		// mAuthKey was stored by getConnectResponse from the fifth field of the reply.
	        		boolean authOK = loginToGatewayUsingKey(user, pwd, PWXApplication.mAuthKey);
	        		if (!authOK) {
	        			PWXApplication.mErrorText = "Username/Password were incorrect. Please check settings.";
	        			connected = false;
	        		}
	        		break;
	        	}
	        	default:
	        		break;
	        	}
	        }
	    } catch (IllegalArgumentException ex) {
	    	connected = false;
	    	PWXApplication.mErrorText = "Invalid Gateway Parameters";
	    } catch (UnknownHostException ex) {
	    	connected = false;
	    	PWXApplication.mErrorText = "Unknown Gateway IP Address";
	    } catch (IOException e) {
	    	connected = false;
        	PWXApplication.mErrorText = "Correct IP Address? Is WiFi correct?";
	    } finally {
	    	try {
	    		PWXSocket.setSoTimeout(PWXApplication.socketReadTimeout);
	    	} catch (Exception ex) {}
	    }
	}
	
	/**
	 * Closes the reader and output stream, then the socket, and clears connected; if a close
	 * throws, the trace is printed and connected keeps its value.
	 */
	void closeClient() {
		try {
			if (PWXSocket != null) {
				if (PWXSocket.isConnected()) {
					reader.close();
					out.close();
				}
				if (!PWXSocket.isClosed())
					PWXSocket.close();
			}
			connected = false;
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}
	
	InetAddress getBroadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	/**
	 * Broadcasts "PIM-IP QUERY" to port 2362 and waits up to 10 seconds for one reply. Only a
	 * 25-byte reply starting "PCS PIM-IP" (any case) replaces mIPAddress and mIPPort. Any other
	 * reply still returns true and keeps the stored address. A timeout or other exception returns
	 * false.
	 */
	boolean discoverGateway() {
		WifiManager.MulticastLock multicastLock = null;
		DatagramSocket s = null;
		try {
			WifiManager wm = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
			// Held so that the Wi-Fi interface passes the broadcast reply up to this socket.
			multicastLock = wm.createMulticastLock("lock");
			multicastLock.acquire();
			String queryStr = "PIM-IP QUERY";
			s = new DatagramSocket();
			s.setBroadcast(true);
			s.setSoTimeout(10000); // 10 seconds
			InetAddress local = getBroadcastAddress();
			int msg_length = queryStr.length();
			byte[] message = queryStr.getBytes();
			DatagramPacket txp = new DatagramPacket(message, msg_length, local, 2362);
			s.send(txp);

			// now wait for response
			message = new byte[150];
			DatagramPacket rxp = new DatagramPacket(message, message.length);
			s.receive(rxp);

			if (rxp.getLength() == 25) {
				String compare = new String(message, 0, 10);
				if (compare.equalsIgnoreCase("PCS PIM-IP"))
				{
					byte[] gwaddr = new byte[] { message[17], message[18], message[19], message[20] };
					PWXApplication.mIPAddress = InetAddress.getByAddress(gwaddr).getHostAddress();
					// Port is big-endian in bytes 21–22: 0x09, 0x3A gives 2362.
					int gwport = ((message[21] << 8) & 0xff00) | (message[22] & 0xff);
					PWXApplication.mIPPort = String.valueOf(gwport);
				}
			}
		} catch (Exception ex) {
			PWXApplication.mErrorText = "Failed to discover Gateway";
			Log.d("PWX", String.format("discovery failed: %s", ex.getMessage()));
			return false;
		} finally {
			// Released on every path, the receive timeout included.
			if (s != null)
				s.close();
			if (multicastLock != null && multicastLock.isHeld())
				multicastLock.release();
		}
		return true;
	}
	
	/**
	 * Commands come from the comm loop, the schedule requests' pool threads and the UPB senders'
	 * threads: one frame is written at a time.
	 */
	void sendGatewayCommand(PWXCommand cmd) {
		// Needs the out stream set by openClient; the lock keeps frames from different threads
		// from interleaving.
		try {
			synchronized (out) {
				out.write(cmd.getData());
				out.flush();
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}
	
	/**
	 * Wraps the packet text as command 0x30 and writes it on a new thread so the caller does not
	 * block; failures are only printed.
	 */
	void sendUPBCommand(String packet) {
		final PWXCommand pwxCmd = new PWXCommand(this);
		pwxCmd.packageCommand(0x30, packet.getBytes());
		new Thread(new Runnable() {
		    public void run() {
		    	try {
		    		sendGatewayCommand(pwxCmd);
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
		    }
		}).start();
	}
	
	/**
	 * Writes raw text with no frame header, as the handshake and login expect.
	 */
	void sendMessage(String msg) {
		try {
			if (PWXApplication.devMode)
				Log.d("PWX", "sendMessage [" + msg + "] len " + msg.length());
			out.write(msg.getBytes());
			out.flush();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}

	/**
	 * Buffered bytes are checked first, since one earlier read may have brought several frames.
	 * With wait false, a timeout or I/O error returns null at once. With wait true, five read
	 * timeouts in a row return null and an I/O error is rethrown. Synchronized so that buf and
	 * cur_idx have one reader at a time.
	 */
	synchronized PWXCommandResult waitForPacket(boolean wait) throws Exception, IOException {
		int len = 4096;
		int retry = 5;
		
		PWXCommandResult pwxCommandResult;
		if (cur_idx > 0) {
			pwxCommandResult = getPwxCommandResult();
			if (pwxCommandResult != null)
				return pwxCommandResult;
		}
		
		while (retry > 0) {
			try {
				// Reads up to 4096 bytes after the buffered ones, no more than the 8192-byte buf
				// still holds.
				int n = is.read(buf, cur_idx, Math.min(len, buf.length - cur_idx));
				if (n <= 0) {
					// Caught by the IOException clause below, so end of stream is handled like any
					// lost connection.
					throw new IOException("Connection to Gateway was lost");
				}
				cur_idx += n;
				
				pwxCommandResult = getPwxCommandResult();
				if (pwxCommandResult != null)
					return pwxCommandResult;
				
			} catch (SocketTimeoutException e) {
				if (!wait)
					return null;
				retry--;
				if (PWXApplication.devMode) {
					if (cur_idx > 0)
						Log.d("PWX", "waitForPacket: TMO1 idx " + cur_idx + " len " + len);
				}
				continue;				
			} catch (IOException ioex) {
				if (!wait)
					return null;
				retry--;
				if (PWXApplication.devMode)
					Log.d("PWX", "waitForPacket: IOEX idx " + cur_idx + " len " + len + ": " + ioex.getMessage());
				// socket disconnected - rethrow the error
				throw ioex;
			} catch (Exception ex) {
				if (PWXApplication.devMode) {
					if (cur_idx > 0)
						Log.d("PWX", "waitForPacket: exception " + ex.getMessage());
				}
				ex.printStackTrace();
				throw ex;
			}
		}
		return null;
	}
	
	/**
	 * Returns null while the buffered bytes hold no complete frame, so more reads can be appended.
	 * A complete frame is removed, even one with a checksum error that the caller then drops, and
	 * any following bytes are shifted to the front.
	 */
	private PWXCommandResult getPwxCommandResult() {
		PWXCommandResult res = new PWXCommandResult();
		// Frame length when a complete frame is buffered, else 0.
		int msglen = res.initWithGatewayResponse(buf, cur_idx);
		
		if (!res.isValid())
			res = null;
		else {
			// E.g. cur_idx 20 and an 8-byte frame: 12 bytes move to the front and cur_idx becomes
			// 12.
			int bytesLeft = cur_idx - msglen;
			if (bytesLeft > 0)
				System.arraycopy(buf, msglen, buf, 0, bytesLeft);
			cur_idx = bytesLeft;
		}
		return res;
	}

	/**
	 * Reads one chunk of up to 256 chars. A reply without '/' is a gateway error text, mapped to a
	 * user message. Otherwise field 0 must be "PCS PIM-IP2", field 1 is stored as the server
	 * version, field 3 gives the auth state and field 4 the key. A reply with too few fields
	 * throws and ends as FAILED in the catch.
	 */
	ConnectStatus getConnectResponse() {
		ConnectStatus status;
		char[] buf = new char[256];

		try {
			int n = reader.read(buf, 0, buf.length);
			if (n > 0) {
				String rsp = String.valueOf(buf);
				// The line end and the buffer's unused chars are trimmed off the last field.
				String[] svrResp = rsp.trim().split("/");
				if (svrResp.length == 1) {
					// Drops the last char read, the line end, so the text matches the cases
					// exactly.
					rsp = rsp.substring(0, n-1);
					int err;
					switch (rsp) {
					case "MAX CONNECTIONS REACHED":
						err = 1;
						break;
					case "PULSE MODE ACTIVE":
						err = 2;
						break;
					case "PIM NOT INITIALIZED":
						err = 0;
						break;
					case "FIRMWARE CORRUPT":
						err = 3;
						break;
					default:
						err = -1;
						break;
					}
					// error
					switch (err) {
					case 0:
						rsp = "The Gateway is not ready.\nPlease wait a few seconds and reconnect.";
						break;
					case 1:
						rsp = "Too many connections to the Gateway.";
						break;
					case 2:
						rsp = "Can\u2019t connect while UPStart is connected.";
						break;
					case 3:
						rsp = "Gateway firmware failure.\nContact technical support.";
						break;
					default:
						rsp = "Connection error.\nConnect technical support.";
						break;
					}
					PWXApplication.mErrorText = rsp;
					status = ConnectStatus.FAILED;
				} else if (svrResp[0].compareTo("PCS PIM-IP2") != 0) {
					PWXApplication.mErrorText = "Invalid Connection Response";
					status = ConnectStatus.FAILED;
				} else {
					PWXApplication.svrversion = svrResp[1];
					if (svrResp[3].compareTo("AUTH NOT NEEDED") == 0) {
						status = ConnectStatus.OK;
					} else if (svrResp[3].compareTo("AUTH REQUIRED") == 0) {
						PWXApplication.mAuthKey = svrResp[4];
						status = ConnectStatus.AUTH_REQUIRED;
					} else {
						PWXApplication.mErrorText = "Invalid Connection Response: " + svrResp[3];
						status = ConnectStatus.FAILED;
					}
				}
			}
			else {
				PWXApplication.mErrorText = "No Response from Gateway";
				status = ConnectStatus.FAILED;
			}
		} catch (Exception ex) {
			if (PWXApplication.devMode)
				Log.d("PWX", "getConnectResponse: exception " + ex.getMessage());
			ex.printStackTrace();
			PWXApplication.mErrorText = "Unexpected Connection Response: " + ex.getMessage();
			status = ConnectStatus.FAILED;
		}
		return status;
	}
	
	/**
	 * len is the number of bytes to produce from 2*len hex chars, and an odd len gives null.
	 * Upper-casing lets lowercase digits work: "1f" becomes 1*16 + 15 = 31. A string that is too
	 * short throws inside the try and gives null.
	 */
	byte[] hexToBytes(String hex, int len) {
	    int ix = 0;
	    if ((len & 1) != 0)
	    	return null;
	    byte[] data = new byte[len];
	    try {
	    	byte[] hexb = hex.toUpperCase().getBytes("UTF-8");
	    	for (int i = 0; i < len * 2; i += 2) {
	    		byte cu = hexb[i];
				if (cu >= 'A')
					cu = (byte) (cu - 'A' + 10);
				else
					cu -= '0';
	    		byte cl = hexb[i+1];
				if (cl >= 'A')
					cl = (byte) (cl - 'A' + 10);
				else
					cl -= '0';
	    		data[ix++] = (byte)(cu * 16 + cl);
	    	}
	    } catch (Exception ex) {
	    	return null;
	    }
	    return data;
	}
	
	/**
	 * Two upper-case digits per byte for the first len bytes: 0x1F gives "1F". The masks drop the
	 * sign of negative bytes.
	 */
	String bytesToHex(byte[] bytes, int len) {
	    final String h = "0123456789ABCDEF";
	    String hex = "";
	    for (int i = 0; i < len; i++) {
	    	char u = h.charAt((bytes[i] & 0xf0) >> 4);
	    	char l = h.charAt(bytes[i] & 0x0f);
	    	hex += String.format("%c%c", u, l);
	    }
	    return hex;
	}
	
	boolean loginToGatewayUsingKey(String user,String pwd, String key) {
		// The key is read as 64 bytes, from 128 hex chars.
		byte[] authData = hexToBytes(key, 32 * 2);
		byte[] hashResult = getPwxLib().MD5PIMIP2Challange(authData, pwd);
		// Sends "user/<32 hex chars>" built from the first 16 bytes of the hash.
		String msg = String.format("%s/%s", user, bytesToHex(hashResult, 16));
		sendMessage(msg);
		return processServerLogin();
	}
	
	/**
	 * Succeeds only if the reply splits into exactly two '/' fields and the first is "AUTH
	 * SUCCEEDED"; the buffer is not trimmed, so unused chars stay in the last field.
	 */
	boolean processServerLogin() {
		char[] buf = new char[100];
		boolean success = false;

		try {
			int n = reader.read(buf, 0, buf.length);
			if (n > 0) {
	            String rsp = String.valueOf(buf);
	            String[] svrResp = rsp.split("/");
	            if (svrResp.length != 2) {
	        		if (rsp.startsWith("AUTHENTICATION FAILED"))
	        			PWXApplication.mErrorText = "Login Failed. Please check username/password in settings.";
	        		else
	        			PWXApplication.mErrorText = "Login Failed: " + rsp;
	            } else {
	            	String response = svrResp[0];
	            	if (response.compareTo("AUTH SUCCEEDED") == 0) {
	            		success = true;
	            	} else {
	        			PWXApplication.mErrorText = "Unexpected login failure: " + svrResp[0];
	            	}
	            }
			} else 
				PWXApplication.mErrorText = "No response from Gateway";
		} catch (Exception ex) {
			PWXApplication.mErrorText = "Unexpected login failure: " + ex.getMessage();
		}
		return success;
	}
	
	boolean getConnected() {
		return connected;
	}
}
