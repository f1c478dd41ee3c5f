/* Part of the pay servers' stand-in (see PayServer): answers the paths that ValriZaService and CocosHttpClient call for the service. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class ServiceRoute implements PayServer.Route {

	@Override
	public boolean handle(HttpExchange ex, String path, Map<String, String> params, String body) throws IOException {
		return false;
	}
}
