/* Part of the pay servers' stand-in (see PayServer): answers the event requests and the custom theme file. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class EventRoute implements PayServer.Route {

	@Override
	public boolean handle(HttpExchange ex, String path, Map<String, String> params, String body) throws IOException {
		return false;
	}
}
