package com.dorrobex.huaweiObs;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;

/**
 * Keeps the local OBS server (S3Mock) on loopback, since its HTTP connector would listen on every
 * address. S3Mock takes it with --spring.main.sources=com.dorrobex.huaweiObs.Loopback.
 */
public class Loopback implements WebServerFactoryCustomizer<JettyServletWebServerFactory> {

	@Override
	public void customize(JettyServletWebServerFactory factory) {
		factory.addServerCustomizers(server -> {
			for (Connector connector : server.getConnectors()) {
				((ServerConnector) connector).setHost("127.0.0.1");
			}
		});
	}
}
