/*
 * Keeps a local message-protocol connection to the url and dispatches what it receives. The
 * constructor connects, sends a Common/ProtocolVersion event and reads one reply on the calling
 * thread. A background thread then retries the connection every 100 ms while not connected and
 * running is set. After that it receives messages until the connection drops or no protocol
 * version has arrived, and finally closes.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

import javax.microedition.io.Connector;

public abstract class MessageProtocolClient {
	
	private String url;
	private String versions;
	/**
	 * Set only by the constructor. When false, a failed first connect is not retried.
	 */
	private boolean running = false;
	public boolean connected = false;
	public String protocolVersion;
	public LocalMessageProtocolConnection connection;
	
	public MessageProtocolClient(String url_,String versions_, boolean status_){
		url = url_;
		versions = versions_;
		running = status_;
		// Runs from the constructor, so the first connect and version exchange happen before any
		// subclass constructor body.
		startReceiving(); 
	}
	
	public final void send(byte[] byte_message){
		try {
			connection.send(byte_message, 0, byte_message.length);
		}catch (Exception e) {
		}
	}
	
	public void close(){
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ioexception) {
		}
		connected = false;
	}
	
	public abstract void onMessage(DataDecoder buffer);
	
	public final void startReceiving(){
		connect();
			new Thread() { 
				public final void run() { 
					// keep retrying until connected or no longer running
					while (!MessageProtocolClient.this.connected && MessageProtocolClient.this.running) {
						try {
							Thread.sleep(100);
						} catch(InterruptedException e) { e.printStackTrace(); }
						MessageProtocolClient.this.connect();
					}	
									
					// If the version reply never set protocolVersion, this loop does not run and
					// the thread closes the connection at once.
					while (MessageProtocolClient.this.connected && (MessageProtocolClient.this.protocolVersion != null)) {
						MessageProtocolClient.this.receiveMessage();
					}
					MessageProtocolClient.this.close();
				}
			}.start();
	}
	
	/********************Private Methods********************/
	private void connect(){
		// Drops any earlier connection, so every retry starts from a fresh Connector.open.
		close();
		try {
			connection = (LocalMessageProtocolConnection) Connector.open(url);
			connected = true;
			sendProtocolVersion(versions);
		} catch (IOException e) {
			connected = false;
		}	
	}
	private void receiveMessage() { 
		LocalMessageProtocolMessage incoming = connection.newMessage(null);
		try { 
			connection.receive(incoming); 
			byte[] flow = incoming.getData();
			if (incoming != null) {
				handleMessage(flow);
			}
		} catch (IOException e) { //Remote side closed.
			connected = false;
		}
	}
	
	/**
	 * Encodes event{name="Common", message{name="ProtocolVersion", versions}} and reads the reply
	 * synchronously. Any failure marks the client as disconnected so the thread retries.
	 */
	private void sendProtocolVersion(String versions) { 
		try{
			DataEncoder ver = new DataEncoder("Conv-BEB"); 
			ver.putStart(14, "event");
				ver.put(13, "name", "Common"); 
				ver.putStart(14, "message"); 
					ver.put(13, "name", "ProtocolVersion"); 
					ver.put(10, "versions", versions); 
				ver.putEnd(14, "message");
			ver.putEnd(14, "event"); 
			byte[] flow = ver.getData();
			connection.send(flow, 0, flow.length);
			receiveMessage();
		}catch(Exception e){
			connected = false;
		}
		
	}
	
	private void handleMessage(byte[] data) {
		try{
			// Common events are handled here: ProtocolVersion stores the agreed version, and Error
			// ends the session.
			DataDecoder message = new DataDecoder("Conv-BEB", data, 0, data.length);
			message.getStart(14);
			String messageName = message.getString(13);
			if ("Common".equals(messageName)) {
				message.getStart(14);
				messageName = message.getString(13);
				if ("ProtocolVersion".equals(messageName)) {
					protocolVersion = message.getString(10);
				} else if ("Error".equals(messageName)) {
					message.getString(10);
					connected = false;
				}
				message.getEnd(14);
				message.getEnd(14);
			} else if (protocolVersion != null) {
				// only after the version's answer: before it the subclass may not be made yet
				message = new DataDecoder("Conv-BEB", data, 0, data.length);
				onMessage(message);
			}
		}catch(Exception e){
			// Any decoding or handler exception ends the connection, which stops the receive loop.
			close();
		}	
	}
}
