package com.e1c.link.common.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec factory of the tunnel protocol: the encoder and decoder keep no state of their own, so
 * one instance of each serves every session.
 */
public class TunnelProtocolCodecFactory implements ProtocolCodecFactory {

	/**
	 * One encoder and one decoder are built per factory, and every session receives the same pair.
	 */
	private final ProtocolEncoder encoder = new TunnelProtocolEncoder();
	private final ProtocolDecoder decoder = new TunnelProtocolDecoder();

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
