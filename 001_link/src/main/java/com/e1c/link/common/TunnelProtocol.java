/*
 * Defines the framing shared by agent and tunnel server: a one-byte message type, a type-specific
 * info block and a body. HeaderType maps each type to its wire id and header size. Header holds
 * the type and info buffer, and Message pairs a header with a body and writes the body length back
 * into the header. As a result, getDataSize reports the full frame length only once the Message
 * exists. UTF-8 charset objects are shared for text.
 */
package com.e1c.link.common;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Protocol of information exchanging between agent and tunnel server
 *
 */
public interface TunnelProtocol {
    
	
	static final Charset TEXT_CHARSET = Charset.forName("UTF-8");
	static final CharsetEncoder TEXT_ENCODER = TEXT_CHARSET.newEncoder();
	static final CharsetDecoder TEXT_DECODER = TEXT_CHARSET.newDecoder();
	
	public final static String version = "1.0";
	
	public static class Header{
		
		/**
		 * The three-argument HeaderType constructor checks sizes against these bounds; types
		 * declared without a size use the minimum.
		 */
		public final static int HEADER_MIN_SIZE = 9; 
		public final static int HEADER_MAX_SIZE = 20; 
		
		private TunnelProtocol.HeaderType type;
	    private int bodySize;
	    private IoBuffer infoBuffer;
	    
	    /**
	     * A null info buffer becomes an empty one, so getDataSize adds zero for it instead of
	     * failing.
	     */
	    public Header(TunnelProtocol.HeaderType type, IoBuffer buf){
	    	this.type=type;
	    	if(buf==null){
	    		infoBuffer=IoBuffer.allocate(0);
	    	}else{
	    		infoBuffer=buf;
	    	}
	    }
	    
		public TunnelProtocol.HeaderType getHeaderType(){
			return type;
		}
		
		/**
		 * Returns full size of sending data, on noher words, 
		 * returns full length of header with body.
		 * @return
		 */
		public int getDataSize(){
			// One type byte plus info bytes plus body bytes. For SLOT_DATA with a 12-byte info
			// block and a 100-byte body this gives 1+12+100=113. bodySize stays 0 until a Message
			// sets it.
			return 1+infoBuffer.limit()+bodySize;
		}
		
		/**
		 * @return информация сопутсвующая вместе с заголовком типа сообщения
		 */
		public IoBuffer getInfo(){
			return infoBuffer;
		}
		
		void setBodySize(int bodySize){
			this.bodySize=bodySize;
		}
	}
	
	public static class Message{
		
		private Header header;
		private IoBuffer body;

		/**
		 * 
		 * @param header
		 * @param body
		 */
		public Message(Header header, IoBuffer body) {
			// A header is required. A null body becomes an empty buffer and leaves the header's
			// body size unchanged, which is 0 for a fresh header.
			if(header==null){
				throw new IllegalArgumentException("Message header cannot be NULL");
			}
			this.header = header;
			if(body==null){
				this.body=IoBuffer.allocate(0);
			}else{
				this.body = body;
				// The body's limit, not its remaining bytes, is taken as the size, so the body
				// must start at position 0 when passed in.
				header.setBodySize(this.body.limit());
			}
		}
		/**
		 * @return the header
		 */
		public Header getHeader(){
			return header;
		}
		/**
		 * @return the body
		 */
		public IoBuffer getBody(){
			return body;
		}
		
		/*
		 * @see java.lang.Object#toString()
		 */
		public String toString(){
			return new StringBuilder("TunnelProtocol.Message ")
				.append(header.getHeaderType().getName())
				.append(" dataLength: ")
				.append(header.getDataSize()).toString();
		}
	}
	
	static enum HeaderType{
		SSH_MSG_DISCONNECT( 1, "SSH_MSG_DISCONNECT"),
		SSH_MSG_IGNORE(	   2, "SSH_MSG_IGNORE" ),
		SSH_MSG_UNIMPLEMENTED( 3, "SSH_MSG_UNIMPLEMENTED" ),
		SSH_MSG_DEBUG(		4, "SSH_MSG_DEBUG" ),
		SSH_MSG_SERVICE_REQUEST(	5, "SSH_MSG_SERVICE_REQUST" ),
		SSH_MSG_SERVICE_ACCEPT ( 6, "empty_msg" ),
		UNKNOWN ( 11, "UKNOWN" ),
		SSH_MSG_KEXINIT ( 20, "empty_msg" ),
		SSH_MSG_NEWKEYS	( 21, "empty_msg" ),	
		SSH_MSG_KEXDH_INIT( 30, "empty_msg" ),
		SSH_MSG_KEXDH_REPLY_KEX_DH_GEX_GROUP( 31, "empty_msg" ),//TODO SSH_MSG_KEXDH_REPLY/SSH_MSG_KEX_DH_GEX_GROUP
		TEST(35, "TEST"), 					
		TEST_OK (36, "TEST_OK"), 
		PING (41, "PING"), 									
		PONG (42, "PONG"), 
		USERAUTH_REQUEST( 50, "USERAUTH_REQUEST" ),
		USERAUTH_FAILURE( 51, "USERAUTH_FAILURE" ),
		USERAUTH_SUCCESS( 52, "USERAUTH_SUCCESS" ),
		USERAUTH_BANNER( 53, "empty_msg" ),
		USERAUTH_DEMAND( 54, "USERAUTH_DEMAND" ),
		USERAUTH_INFO_REQUEST( 60, "USERAUTH_INFO_REQUEST" ),
		USERAUTH_INFO_RESPONSE( 61, "USERAUTH_INFO_RESPONSE" ),
		/**
		 * This constant shares id 60 with USERAUTH_INFO_REQUEST, so fromByteId(60) returns
		 * USERAUTH_INFO_REQUEST, never this constant.
		 */
		USERAUTH_PK_OK ( 60, "empty_msg" ),
		CERT_INSTALLED( 70, "CERT_INSTALLED" ),
		CERT_CSR_RENEW( 71, "CERT_CSR_RENEW" ),
		CERT_CSR_SUCCESS( 75, "CERT_CSR_SUCCESS" ),
		CERT_CSR_FAILURE( 76, "CERT_CSR_FAILURE" ),
		SSH_MSG_GLOBAL_REQUEST ( 80, "empty_msg" ),
		SSH_MSG_REQUEST_SUCCESS ( 81, "empty_msg" ),
		SSH_MSG_REQUEST_FAILURE ( 82, "empty_msg" ),
		SSH_MSG_USERAUTH_GSSAPI_MIC( 66, "empty_msg" ),
		SLOT_OPEN(		   90, "SLOT_OPEN" ),
		SLOT_OPEN_CONFIRMATION(  91, "SLOT_OPEN_CONFIRMATION" ),
		SLOT_OPEN_FAILURE(	   92, "SLOT_OPEN_FAILURE" ),
		SLOT_WINDOW_ADJUST(	  93, "SLOT_WINDOW_ADJUST" ),
		/**
		 * Header size 17 leaves a 12-byte info block: an 8-byte slot id followed by a 4-byte
		 * service number, as TunnelSlot writes them.
		 */
		SLOT_DATA(			   94, "SLOT_DATA", 9+2*4),
		SLOT_EXTENDED_DATA(	  95, "SLOT_EXTENDED_DATA" ),
		SLOT_EOF(				  96, "SLOT_EOF" ),
		/**
		 * Header size 13 leaves an 8-byte info block.
		 */
		SLOT_CLOSE(			   97, "SLOT_CLOSE", 9+4),
		CHANNEL_REQUEST(		  98, "CHANNEL_REQUEST" ),
		CHANNEL_SUCCESS(		  99, "CHANNEL_SUCCESS" ),
		CHANNEL_FAILURE(		  100, "CHANNEL_FAILURE" ),
		FORWARD_TCPIP_AVAILABLE( 101, "FORWARD_TCPIP_AVAILABLE" ),
		FORWARD_TCPIP_NOT_AVAILABLE(102, "FORWARD_TCPIP_NOT_AVAILABLE" ),
		
		FORWARD_TCPIP_REQUEST( 110, "FORWRD_TCPIP_REQUEST" ),
		FORWARD_TCPIP_CANCEL( 111, "FORWARD_TCPIP_CANCEL" ),
		FORWARD_TCPIP_SUCCESS( 115, "FORWARD_TCPIP_SUCCESS" ),
		FORWARD_TCPIP_FAILURE( 116, "FORWARD_TCPIP_FAILURE" )
		;
		
		private byte id;
		private String name;
		/**
		 * Types declared without a size get 9, which leaves a 4-byte info block.
		 */
		private int headerSize = Header.HEADER_MIN_SIZE;
		HeaderType(int id, String name){
			// Ids are stored as bytes. Every id declared here is below 128, so the byte is
			// non-negative and indexes the lookup table directly.
			this.id=(byte)id;
			this.name=name;
		}
		HeaderType(int id, String name, int headerSize){
			this.id=(byte)id;
			this.name=name;
			// An out-of-range size throws while the enum class initializes, so the whole enum
			// fails to load.
			if(headerSize<Header.HEADER_MIN_SIZE || headerSize>Header.HEADER_MAX_SIZE){
				throw new IllegalArgumentException("Header size "+headerSize+" is invalied. It should be from "+Header.HEADER_MIN_SIZE+" to "+Header.HEADER_MAX_SIZE);
			}
			this.headerSize=headerSize;
		}
		public byte toByteId(){
			return id;
		}
		public int getHeaderSize(){
			return headerSize;
		}
		public int getInfoSize(){
			// Info size is header size minus 5: 17-5=12 for SLOT_DATA, 13-5=8 for SLOT_CLOSE,
			// 9-5=4 by default.
			return getHeaderSize()-5;
		}
		public String getName(){
			return name;
		}
		public String toString(){
			return new StringBuilder(name)
				.append("[")
				.append(id)
				.append("]").toString();
		}

		
		// the first constant declared for an id wins the lookup
		static HeaderType[] headers = new HeaderType[256];
        static {
            for (HeaderType t : HeaderType.values()) {
                if(headers[t.toByteId()]==null){
                	headers[t.toByteId()] = t;
                }
            }
        }

        public static HeaderType fromByteId(byte b) {
            // The byte is read unsigned; ids with no constant return null.
            return headers[b & 0xFF];
        }
	};
	
	
	
}
