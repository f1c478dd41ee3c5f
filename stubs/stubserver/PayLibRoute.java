/* Part of the pay servers' stand-in (see PayServer): answers the pay library's /v5/<mod>/<op> paths on u.pay.sdk-host.example. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class PayLibRoute implements PayServer.Route {

	@Override
	public boolean handle(HttpExchange ex, String path, Map<String, String> params, String body) throws IOException {
		return false;
	}
}
