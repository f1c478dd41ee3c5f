/* Part of the pay servers' stand-in (see PayServer): answers the payment flow's paths (prepayment, billing syncs, monthly confirm). */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class PaymentRoute implements PayServer.Route {

	@Override
	public boolean handle(HttpExchange ex, String path, Map<String, String> params, String body) throws IOException {
		return false;
	}
}
