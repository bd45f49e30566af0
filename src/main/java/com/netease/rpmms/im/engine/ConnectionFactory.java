package com.netease.rpmms.im.engine;

import com.netease.rpmms.im.service.RpmmsConnection;
import com.netease.rpmms.im.service.RpmmsConnectionConfig;

/**
 * Creates the connection for a protocol configuration. RPMMS is the only protocol there is.
 */
public class ConnectionFactory {
	private static ConnectionFactory sInstance;

	private ConnectionFactory() {
	}

	public static synchronized ConnectionFactory getInstance() {
		if (sInstance == null) {
			sInstance = new ConnectionFactory();
		}
		return sInstance;
	}

	/**
	 * @throws ImException
	 *             if the configuration is not for the RPMMS protocol
	 */
	public ImConnection createConnection(ConnectionConfig config) throws ImException {
		if (config instanceof RpmmsConnectionConfig
				&& RpmmsConnectionConfig.RPMMS_PROTOCOL_NAME.equals(config.getProtocolName())) {
			return new RpmmsConnection((RpmmsConnectionConfig) config);
		}
		throw new ImException("Unsupported protocol: "
				+ (config == null ? null : config.getProtocolName()));
	}
}
