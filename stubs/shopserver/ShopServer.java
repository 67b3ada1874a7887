// Stand-in for the shop server, for tests and tries. The real shop server can't be had, so this
// small replacement answers the endpoints the app calls, from its own catalogue (Catalogue) and
// what it is sent. Sign-in is a plain stand-in; payments are refused unless a test sets them paid.
// Tests start it in-process with ShopServer.start(); main() starts it by hand.
package shopserver;

import static shopserver.Catalogue.a;
import static shopserver.Catalogue.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class ShopServer {
	public static final String DEFAULT_CLIENT_NAME = "test";
	public static final String DEFAULT_API_KEY = "test-api-key";
	public static final String API_VERSION = "2021.01";
	public static final String ROUTE = "/index.php/mobileService/";
	public static final String STATIC_ROUTE = "/uploads/mobile/";
	private static final String RECEIPTS = "/uploads/receipts/";
	private static final String RESOURCES = "/uploads/resources/";
	private static final String CONNECT_LOGIN = "/connect/login";
	/** The station search (search?q=) and "near me" (near?lat=&lon=) that the station field's content names. */
	static final String STATIONS = "/stations/";
	/** The pay page of the "paypage" payment: paying there sends the browser on to the order's done_url. */
	private static final String PAY_PAGE = "/pay";
	private static final String JSON = "application/json; charset=utf-8";
	/** The endpoints only a signed-in customer may call (more check it themselves). */
	private static final List<String> SIGNED_IN = List.of("GET customer/current", "POST customer/credit",
			"POST customer/login/credentials/fields", "POST customer/login/credentials/save",
			"POST customer/external_entitlement/fields", "POST customer/external_entitlement/link", "POST claimTicket",
			"POST payment_method/list", "POST payment_method/add", "POST payment_method/remove",
			"POST payment_method/set_default", "POST connect/create_access_token", "POST connect/list", "POST connect/revoke");

	/** One request as received, for test assertions; header names are case-insensitive. */
	public record Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
		public String header(String name) {
			return ((Headers) headers).getFirst(name);
		}

		/** The body as JSON object; an empty or non-object body gives an empty object. */
		public JsonObject json() {
			try {
				JsonElement e = JsonParser.parseString(body);
				return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
			} catch (RuntimeException e) {
				return new JsonObject();
			}
		}

		/** The path below the dynamic route, e.g. "cartPrice"; other paths whole. */
		public String endpoint() {
			return path.startsWith(ROUTE) ? path.substring(ROUTE.length()) : path;
		}
	}

	private record Reply(int status, String type, byte[] body, String location) {
	}

	private static final class Customer {
		String username, password;
		final String code;
		final JsonObject data = new JsonObject();
		final List<String> tickets = new ArrayList<>();
		final Map<String, JsonObject> payments = new LinkedHashMap<>();
		String defaultPayment = "invoice";
		boolean confirmed = true;
		int confirmationMails;
		final Map<String, Map<String, String>> storages = new LinkedHashMap<>();
		final List<String> clients = new ArrayList<>();
		final JsonArray receipts = new JsonArray(), logs = new JsonArray(), contingents = new JsonArray();
		final Map<String, JsonObject> orders = new HashMap<>();
		/** Prepaid rides left per product id. */
		final Map<Integer, Integer> credits = new LinkedHashMap<>();

		Customer(String username, String password, String code) {
			this.username = username;
			this.password = password;
			this.code = code;
		}
	}

	private static final class Ticket {
		String id, owner, code, device, order;
		JsonObject product;
		BigDecimal price;
		long begin, end, bought;
	}

	private final String mClientName;
	private final String mApiKey;
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final List<Request> mRequests = new CopyOnWriteArrayList<>();
	private final long mStarted = System.currentTimeMillis();
	private final Map<String, Customer> mCustomers = new LinkedHashMap<>();
	private final Map<String, String> mTokens = new HashMap<>();
	/** The device (Device-Identifier at login) each token was issued to. */
	private final Map<String, String> mTokenDevices = new HashMap<>();
	private final Map<String, String> mConnectCodes = new HashMap<>();
	private final Map<String, Ticket> mTickets = new LinkedHashMap<>();
	private final Map<String, byte[]> mReceiptFiles = new HashMap<>();
	private final Map<Integer, Integer> mContingents = new HashMap<>(Catalogue.CONTINGENTS);
	/** What devices without an account sent (orders, receipts, logs, contingents). */
	private final Customer mDevices = new Customer(null, null, null);
	private final byte[] mSecret = ("stand-in-" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
	private boolean mPaymentsSucceed = false;
	/** Open pay pages: page id to the order's transaction key and done_url. */
	private final Map<String, String[]> mPayPages = new HashMap<>();
	/** Transaction keys of the orders paid on the pay page. */
	private final List<String> mPaidOnPage = new ArrayList<>();
	private long mTokenLifetime = 90L * 24 * 3600;
	/** Catalogue products the host app sells itself (filter strings). */
	private final List<Integer> mHostProducts = new ArrayList<>();
	private final Map<Integer, Integer> mRideCards = new HashMap<>();
	private int mSeq = 1000;

	private ShopServer(String clientName, String apiKey, int port) throws IOException {
		mClientName = clientName;
		mApiKey = apiKey;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	/** Starts on a free loopback port with the default client name and API key. */
	public static ShopServer start() {
		return start(DEFAULT_CLIENT_NAME, DEFAULT_API_KEY, 0);
	}

	/** The client name names the static files and the API key encrypts them, as the app's backend has them. */
	public static ShopServer start(String clientName, String apiKey, int port) {
		try {
			return new ShopServer(clientName, apiKey, port);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in shop server could not start", e);
		}
	}

	/** Arguments: [port [clientName [apiKey]]]. */
	public static void main(String[] args) {
		ShopServer server = start(args.length > 1 ? args[1] : DEFAULT_CLIENT_NAME,
				args.length > 2 ? args[2] : DEFAULT_API_KEY, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.addCustomer("demo@example.org", "demo");
		System.out.println("Stand-in shop server on http://127.0.0.1:" + server.port() + ROUTE
				+ " (customer demo@example.org, password demo)");
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Every request received so far, oldest first. */
	public List<Request> requests() {
		return Collections.unmodifiableList(mRequests);
	}

	/** Test hook: billing answers paid (true) or unpaid (false, the default). */
	public synchronized void setPaymentsSucceed(boolean paid) {
		mPaymentsSucceed = paid;
	}

	/** Test hook: lifetime of the tokens issued from now on. */
	public synchronized void setTokenLifetimeSeconds(long seconds) {
		mTokenLifetime = seconds;
	}

	/** Test hook: a registered customer with these credentials. */
	public synchronized void addCustomer(String username, String password) {
		Customer c = new Customer(username, password, "C" + (++mSeq));
		c.data.addProperty("email", username);
		mCustomers.put(username, c);
	}

	/** Test hook: the customer has not confirmed the e-mail address yet; login is refused until then. */
	public synchronized void setUnconfirmed(String username) {
		mCustomers.get(username).confirmed = false;
	}

	/** Test hook: prepaid rides of a catalogue product on the customer's account (credits). */
	public synchronized void addCredit(String username, int productId, int rides) {
		mCustomers.get(username).credits.merge(productId, rides, Integer::sum);
	}

	/** Test hook: a customer who buys this catalogue product gets its rides as credits instead of a ticket. */
	public synchronized void sellAsRideCard(int productId, int rides) {
		mRideCards.put(productId, rides);
	}

	/** Test hook: the host app sells this catalogue product itself: its next action hands the product's filter string over. */
	public synchronized void sellThroughHost(int productId) {
		mHostProducts.add(productId);
	}

	/** The customer's credits as the app reads them (CreditInfo). */
	private static JsonArray credits(Customer c) {
		JsonArray credits = new JsonArray();
		if (c != null) {
			c.credits.forEach((id, rides) -> credits.add(o("identifier", Catalogue.product(id).get("identifier"),
					"name", str(Catalogue.product(id), "ticket_name"), "description", "Prepaid rides",
					"credit_text", rides + " rides left")));
		}
		return credits;
	}

	/** Test hook: the purchase ids of the customer's tickets, or null for an unknown customer. */
	public synchronized List<String> ticketsOf(String username) {
		Customer c = mCustomers.get(username);
		return c == null ? null : new ArrayList<>(c.tickets);
	}

	/** Test hook: a one-time code that connect/authorize exchanges for this customer's token. */
	public synchronized String connectCode(String username) {
		String code = "code" + (++mSeq);
		mConnectCodes.put(code, username);
		return code;
	}

	/** Test hook: what the server holds for a customer (data, payments, storages, receipts, logs, ...). */
	public synchronized JsonObject customerState(String username) {
		Customer c = mCustomers.get(username);
		return c == null ? null : o("username", c.username, "password", c.password, "customer_code", c.code,
				"data", c.data.deepCopy(), "tickets", c.tickets, "payment_methods", paymentMethods(c),
				"default_payment", c.defaultPayment, "confirmed", c.confirmed, "confirmation_mails", c.confirmationMails, "storages", storages(c, null), "connect_clients", c.clients,
				"receipts", c.receipts.deepCopy(), "logs", c.logs.deepCopy(), "contingents", c.contingents.deepCopy());
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Headers headers = new Headers();
			headers.putAll(ex.getRequestHeaders());
			Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
					headers, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			mRequests.add(r);
			synchronized (this) {
				reply = route(r);
			}
		} catch (RuntimeException e) {
			reply = error(500, "Stand-in server error: " + e);
		}
		if (reply.type() != null) {
			ex.getResponseHeaders().set("Content-Type", reply.type());
		}
		if (reply.location() != null) {
			ex.getResponseHeaders().set("Location", reply.location());
		}
		ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		ex.getResponseBody().write(reply.body());
		ex.close();
	}

	private static Reply json(JsonElement body) {
		return json(200, body);
	}

	private static Reply json(int status, JsonElement body) {
		return new Reply(status, JSON, body.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	private static Reply error(int status, String message) {
		return json(status, o("message", message));
	}

	private Reply route(Request r) {
		if (r.path().startsWith(STATIC_ROUTE)) {
			return staticFile(r);
		} else if (r.path().startsWith(RESOURCES)) {
			return resourceFile(r);
		} else if (mReceiptFiles.containsKey(r.path())) {
			return new Reply(200, "application/pdf", mReceiptFiles.get(r.path()), null);
		} else if (r.path().equals(CONNECT_LOGIN)) {
			return connectLogin(r);
		} else if (r.path().startsWith(STATIONS) && r.method().equals("GET")) {
			return stations(r);
		} else if (r.path().equals(PAY_PAGE)) {
			return payPage(r);
		}
		String ep = r.endpoint();
		if (ep.startsWith("customer/storages")) {
			return storage(r, ep);
		}
		switch (r.method() + " " + ep) {
			case "POST manifest": return json(manifest(r));
			case "POST product": return json("storable=true".equals(r.query()) ? Catalogue.storableProducts() : products(r));
			case "POST messages": return json(messages());
			case "POST productPresets": return json(Catalogue.presets());
			case "POST resource_list": return json(resources(r));
			case "POST product/external": return productRelation(r);
			case "POST login": return login(r);
			case "POST logout": return logout(r);
			case "POST customer/password/reset": return passwordReset(r);
			case "POST customer/confirmation/email/send": return confirmationMail(r);
			case "POST customer/fields": return customerFields(r);
			case "POST customer/save": return customerSave(r);
			case "POST cartPrice": return cartPrice(r);
			case "POST contingent": return contingent(r);
			case "POST buy": return buy(r);
			case "POST sync": return sync(r);
			case "POST ticket": return ticket(r);
			case "POST requestReceipt": return receipt(r);
			case "POST log": return log(r);
			case "POST connect/authorize": return connectAuthorize(r);
			default:
		}
		Customer c = customer(r);
		if (!SIGNED_IN.contains(r.method() + " " + ep)) {
			return error(404, "Unknown endpoint " + r.method() + " " + r.path());
		} else if (c == null) {
			return error(401, "Please log in.");
		}
		switch (r.method() + " " + ep) {
			case "GET customer/current": return customerCurrent(c);
			case "POST customer/credit": return customerCredit(c);
			case "POST customer/login/credentials/fields": return json(o("layout_blocks", a(Catalogue.block("Login data",
					Catalogue.field("account_field", "username", "Username", "credentials", "text", c.username),
					Catalogue.field("account_field", "password", "New password", "credentials", "password", null)))));
			case "POST customer/login/credentials/save": return credentialsSave(r, c);
			case "POST customer/external_entitlement/fields": return json(o("layout_blocks", a(Catalogue.block("Entitlement",
					Catalogue.field("customer", "entitlement_number", "Entitlement number", "entitlement", "text", null)))));
			case "POST customer/external_entitlement/link": return entitlementLink(r, c);
			case "POST claimTicket": return claim(r, c);
			case "POST payment_method/list": return json(o("methods", paymentMethods(c)));
			case "POST payment_method/add": return paymentAdd(r, c);
			case "POST payment_method/remove": return paymentRemove(r, c);
			case "POST payment_method/set_default": return paymentDefault(r, c);
			case "POST connect/create_access_token": return connectAccessToken(r, c);
			case "POST connect/list": return json(connectBlocks(c));
			case "POST connect/revoke": return connectRevoke(r, c);
			default: throw new IllegalStateException(ep);
		}
	}

	private String base(Request r) {
		return "http://" + (r.header("Host") != null ? r.header("Host") : "127.0.0.1:" + port());
	}

	/** The customer whose unexpired token (anywhere in a header) or Basic credentials the request carries. */
	private Customer customer(Request r) {
		for (List<String> values : r.headers().values()) {
			for (String value : values) {
				if (value.startsWith("Basic ")) {
					String[] up = new String(Base64.getMimeDecoder().decode(value.substring(6)), StandardCharsets.UTF_8).split(":", 2);
					Customer c = mCustomers.get(up[0]);
					if (c != null && up.length == 2 && up[1].equals(c.password)) {
						return c;
					}
				}
				for (Map.Entry<String, String> token : mTokens.entrySet()) {
					String payload = new String(Base64.getDecoder().decode(token.getKey().split("\\.")[1]), StandardCharsets.UTF_8);
					if (value.contains(token.getKey())
							&& JsonParser.parseString(payload).getAsJsonObject().get("exp").getAsLong() > System.currentTimeMillis() / 1000) {
						return mCustomers.get(token.getValue());
					}
				}
			}
		}
		return null;
	}

	/** The asking device: its Device-Identifier header, else the device its token was issued to. */
	private String device(Request r) {
		String device = r.header("Device-Identifier");
		for (Map.Entry<String, String> token : mTokenDevices.entrySet()) {
			if (device == null && r.headers().values().stream().flatMap(List::stream).anyMatch(v -> v.contains(token.getKey()))) {
				device = token.getValue();
			}
		}
		return device;
	}

	/** The buyer: the customer, the anonymous device (anonymous header) or null (not signed in). */
	private Customer buyer(Request r, Customer c) {
		return c != null ? c : "1".equals(r.header("X-TICKeos-Anonymous")) ? mDevices : null;
	}

	/** A JWT whose payload segment is plain Base64 as well (no '+', '/', '-', '_' or '='). */
	private String token(String username, String device) {
		Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
		String head = url.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		long now = System.currentTimeMillis() / 1000;
		String claims = o("sub", username, "iat", now, "exp", now + mTokenLifetime, "jti", ++mSeq).toString();
		String payload;
		do {
			payload = Base64.getEncoder().encodeToString(claims.getBytes(StandardCharsets.UTF_8));
			claims = claims.substring(0, claims.length() - 1) + " }";
		} while (payload.contains("+") || payload.contains("/") || payload.contains("="));
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(mSecret, "HmacSHA256"));
			String token = head + "." + payload + "." + url.encodeToString(mac.doFinal((head + "." + payload).getBytes(StandardCharsets.UTF_8)));
			mTokens.put(token, username);
			if (device != null) {
				mTokenDevices.put(token, device);
			}
			return token;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Reply login(Request r) {
		JsonObject b = r.json();
		Customer c = mCustomers.get(str(b, "username"));
		if (c == null || !c.password.equals(str(b, "password"))) {
			return error(401, "Wrong username or password.");
		}
		if (!c.confirmed) {
			return json(403, o("message", "Please confirm your e-mail address first.", "actions", a(
					o("type", "action", "label", "Send the e-mail again", "content", o("identifier", "resubmit-registration-mail")),
					o("type", "cancel", "label", "Close"))));
		}
		return json(o("authorizations", a(o("header", o("type", "TICKeos", "value", token(c.username, r.header("Device-Identifier")))))));
	}

	/** Sends (counts) the confirmation e-mail of an unconfirmed customer. */
	private Reply confirmationMail(Request r) {
		Customer c = mCustomers.get(str(r.json(), "username"));
		if (c != null && !c.confirmed) {
			c.confirmationMails++;
		}
		return new Reply(204, null, new byte[0], null);
	}

	private Reply logout(Request r) {
		for (List<String> values : r.headers().values()) {
			for (String value : values) {
				mTokens.keySet().removeIf(value::contains);
				mTokenDevices.keySet().removeIf(value::contains);
			}
		}
		return new Reply(204, null, new byte[0], null);
	}

	private static Map<String, String> query(Request r) {
		Map<String, String> q = new HashMap<>();
		for (String pair : r.query() == null ? new String[0] : r.query().split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	/**
	 * Station search: the stations whose name holds every word of q (any case); "near me": the three stations
	 * nearest to lat/lon, nearest first.
	 */
	private static Reply stations(Request r) {
		Map<String, String> q = query(r);
		List<Object[]> found = new ArrayList<>();
		if (r.path().equals(STATIONS + "search") && q.get("q") != null) {
			String[] words = q.get("q").trim().toLowerCase(java.util.Locale.ROOT).split("\\s+");
			for (Object[] s : Catalogue.STATIONS) {
				if (Arrays.stream(words).allMatch(((String) s[1]).toLowerCase(java.util.Locale.ROOT)::contains)) {
					found.add(s);
				}
			}
		} else if (r.path().equals(STATIONS + "near") && q.get("lat") != null && q.get("lon") != null) {
			double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
			found.addAll(Arrays.asList(Catalogue.STATIONS));
			found.sort(java.util.Comparator.comparingDouble(s -> distance(lat, lon, (Double) s[2], (Double) s[3])));
			found = found.subList(0, 3);
		} else {
			return error(400, "Search with ?q= or ?lat=&lon=.");
		}
		JsonArray list = new JsonArray();
		found.forEach(s -> list.add(Catalogue.station(s)));
		return json(list);
	}

	/** Distance in metres between two points (equirectangular, close enough within a city). */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		return Math.hypot(x, Math.toRadians(lat2 - lat1)) * 6371000;
	}

	/** The connect login page (auth_uri): valid credentials redirect to done_uri with a code. */
	private Reply connectLogin(Request r) {
		Map<String, String> q = query(r);
		Customer c = mCustomers.get(q.get("username"));
		if (c != null && c.password.equals(q.get("password"))) {
			return new Reply(302, null, new byte[0], base(r) + "/connect/done?code=" + connectCode(c.username));
		}
		return error(401, "Log in with ?username=...&password=...");
	}

	private Reply connectAuthorize(Request r) {
		Customer c = mCustomers.get(mConnectCodes.remove(str(r.json(), "code")));
		if (c == null) {
			return error(400, "The login code is not valid.");
		}
		return json(o("access_token", token(c.username, null), "email", str(c.data, "email"),
				"first_name", str(c.data, "first_name"), "last_name", str(c.data, "last_name")));
	}

	private Reply connectAccessToken(Request r, Customer c) {
		String client = str(r.json(), "client_id");
		if (client == null || client.isEmpty()) {
			return error(400, "client_id is missing.");
		}
		if (!c.clients.contains(client)) {
			c.clients.add(client);
		}
		return json(o("access_token", token(c.username, null)));
	}

	private JsonObject connectBlocks(Customer c) {
		JsonArray fields = new JsonArray();
		for (String client : c.clients) {
			JsonObject f = Catalogue.field("tickeos_connect_client_authorized", client, client, "clients", "display_icon", null);
			f.getAsJsonObject("content").addProperty("text", client);
			fields.add(f);
		}
		return o("layout_blocks", fields.isEmpty() ? a() : a(o("headline", "Authorized apps", "fields", fields)));
	}

	/** The body holds {block: {client id: "revoke"}} for each client to revoke. */
	private Reply connectRevoke(Request r, Customer c) {
		int revoked = 0;
		for (JsonElement block : r.json().asMap().values()) {
			for (Map.Entry<String, JsonElement> f : block.isJsonObject() ? block.getAsJsonObject().entrySet() : new JsonObject().entrySet()) {
				if ("\"revoke\"".equals(f.getValue().toString()) && c.clients.remove(f.getKey())) {
					revoked++;
				}
			}
		}
		JsonObject reply = connectBlocks(c);
		reply.add("errors", a());
		reply.addProperty("message", revoked + " app(s) no longer have access.");
		return json(reply);
	}

	private Reply passwordReset(Request r) {
		Customer c = mCustomers.get(str(r.json(), "username"));
		if (c != null) {
			c.data.addProperty("password_reset_requested", true);
		}
		return json(o("message", "If the account exists, an e-mail to reset the password is on its way."));
	}

	private Reply customerFields(Request r) {
		Customer c = customer(r);
		return json(o("layout_blocks", Catalogue.customerFields(c == null ? null : c.data, c == null)));
	}

	/** Registers a new customer (no sign-in) or changes the signed-in customer's data. */
	private Reply customerSave(Request r) {
		Customer c = customer(r);
		JsonObject data = obj(r.json(), "customer");
		JsonArray errors = new JsonArray();
		for (String key : new String[] {"first_name", "last_name", "email", "password"}) {
			if ((c == null || !key.equals("password")) && (str(data, key) == null || str(data, key).trim().isEmpty())) {
				errors.add(validationError(null, key, "customer", "Please fill in this field.", "required"));
			}
		}
		String email = str(data, "email");
		if (email != null && !email.contains("@")) {
			errors.add(validationError(null, "email", "customer", "Please enter a valid e-mail address.", "invalid"));
		} else if (email != null && mCustomers.containsKey(email) && (c == null || !email.equals(c.username))) {
			errors.add(validationError(null, "email", "customer", "This e-mail address is already registered.", "taken"));
		}
		JsonObject reply = o("errors", errors);
		if (errors.isEmpty()) {
			if (c == null) {
				addCustomer(email, str(data, "password"));
				c = mCustomers.get(email);
				reply.addProperty("username", c.username);
				reply.addProperty("password", c.password);
			}
			for (String key : new String[] {"first_name", "last_name", "email"}) {
				c.data.addProperty(key, str(data, key));
			}
		}
		return json(reply);
	}

	private Reply customerCurrent(Customer c) {
		JsonObject reply = c.data.deepCopy();
		reply.addProperty("username", c.username);
		reply.addProperty("customer_code", c.code);
		return json(reply);
	}

	/** The account balance (the stand-in keeps no money on accounts) and the prepaid rides. */
	private Reply customerCredit(Customer c) {
		JsonObject block = Catalogue.block("Credit", o("type", "customer_credit", "name", "credit", "label", "Balance",
				"content", o("type", "customer_credit", "value", "0.00 EUR")));
		for (JsonElement credit : credits(c)) {
			block.getAsJsonArray("fields").add(o("type", "customer_credit", "name", "credit_" + str(credit.getAsJsonObject(), "name"),
					"label", str(credit.getAsJsonObject(), "name"), "content", o("type", "customer_credit",
					"value", str(credit.getAsJsonObject(), "credit_text"))));
		}
		return json(o("layout_blocks", a(block)));
	}

	private Reply credentialsSave(Request r, Customer c) {
		JsonObject data = obj(r.json(), "credentials");
		String username = str(data, "username");
		String password = str(data, "password");
		JsonArray errors = new JsonArray();
		if (username == null || username.trim().isEmpty()) {
			errors.add(validationError(null, "username", "credentials", "Please fill in this field.", "required"));
		} else if (!username.equals(c.username) && mCustomers.containsKey(username)) {
			errors.add(validationError(null, "username", "credentials", "This username is taken.", "taken"));
		}
		if (password == null || password.length() < 4) {
			errors.add(validationError(null, "password", "credentials", "At least 4 characters, please.", "too_short"));
		}
		if (!errors.isEmpty()) {
			return json(o("errors", errors));
		}
		mCustomers.remove(c.username);
		mTokens.replaceAll((t, u) -> u.equals(c.username) ? username : u);
		mTickets.values().stream().filter(t -> c.username.equals(t.owner)).forEach(t -> t.owner = username);
		c.username = username;
		c.password = password;
		mCustomers.put(username, c);
		return json(o("errors", errors, "message", "Your login data was changed.", "username", username, "password", password));
	}

	/** Links an entitlement number: the customer gets its product as a ticket. */
	private Reply entitlementLink(Request r, Customer c) {
		String number = str(obj(r.json(), "entitlement"), "entitlement_number");
		Integer productId = number == null ? null : Catalogue.ENTITLEMENTS.get(number.trim());
		JsonArray errors = new JsonArray();
		if (productId == null) {
			errors.add(validationError(null, "entitlement_number", "entitlement", "Unknown entitlement number.", "unknown"));
		} else {
			issue(c, null, o("identifier", Catalogue.product(productId).get("identifier")), BigDecimal.ZERO.setScale(2),
					"E" + (++mSeq), device(r));
		}
		return json(o("errors", errors));
	}

	private JsonObject manifest(Request r) {
		int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
		JsonObject server = o("id", "standin", "label", "Stand-in account", "auth_uri", base(r) + CONNECT_LOGIN,
				"done_uri", base(r) + "/connect/done", "registration_done_uri", base(r) + "/connect/registered",
				"request_code_parameter", "code", "request_error_parameter", "error",
				"request_error_description_parameter", "error_description");
		return o("semester", Catalogue.semesters(year), "holidays", Catalogue.holidays(year), "htaccess_storage", a(),
				"tconnect_servers", a(server), "anonymous_type", "active_remember",
				"messages_hash", sha1(messages().toString()), "product_hash", sha1(products(r).toString()),
				"product_presets_hash", sha1(Catalogue.presets().toString()), "resource_hash", sha1(resources(r).toString()));
	}

	private JsonObject messages() {
		long day = 24L * 3600 * 1000;
		long from = mStarted / day * day - day;
		return Catalogue.messages(from, from + 366 * day);
	}

	/** The catalogue's resource files, each named and checked by the SHA-1 of its content. */
	private JsonObject resources(Request r) {
		JsonArray list = new JsonArray();
		for (Map.Entry<String, String> e : Catalogue.RESOURCES.entrySet()) {
			list.add(o("identifier", e.getKey(), "hash", sha1(e.getValue()), "mime_type", "text/plain",
					"size", e.getValue().getBytes(StandardCharsets.UTF_8).length, "url", base(r) + RESOURCES + sha1(e.getValue())));
		}
		return o("hash", sha1(list.toString()), "resources", list);
	}

	private static Reply resourceFile(Request r) {
		for (String content : Catalogue.RESOURCES.values()) {
			if (r.path().equals(RESOURCES + sha1(content)) && r.method().equals("GET")) {
				return new Reply(200, "text/plain", content.getBytes(StandardCharsets.UTF_8), null);
			}
		}
		return error(404, "Not found");
	}

	/** GET {static route}{lang}/{sha1(client|version|name)}: the file gzipped and AES encrypted with the API key. */
	private Reply staticFile(Request r) {
		String hash = r.path().substring(r.path().lastIndexOf('/') + 1);
		JsonElement content = hash.equalsIgnoreCase(staticName("manifest")) ? manifest(r)
				: hash.equalsIgnoreCase(staticName("product")) ? products(r)
				: hash.equalsIgnoreCase(staticName("messages")) ? messages() : null;
		if (content == null || !r.method().equals("GET")) {
			return error(404, "Not found");
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
				zip.write(content.toString().getBytes(StandardCharsets.UTF_8));
			}
			byte[] plain = Arrays.copyOf(bytes.toByteArray(), (bytes.size() + 15) / 16 * 16);
			byte[] key = mApiKey.getBytes(StandardCharsets.UTF_8);
			key = Arrays.copyOf(key, key.length <= 16 ? 16 : key.length <= 24 ? 24 : 32);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return new Reply(200, "application/octet-stream", cipher.doFinal(plain), null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String staticName(String name) {
		return sha1(mClientName + "|" + API_VERSION + "|" + name);
	}

	/** The catalogue; a product the host sells has the next action PRODUCT_EXTERNAL_HAFAS with its filter string. */
	private JsonObject products(Request r) {
		JsonObject products = Catalogue.products(base(r));
		for (JsonElement p : products.getAsJsonArray("products")) {
			if (mHostProducts.contains(p.getAsJsonObject().getAsJsonObject("identifier").get("id").getAsInt())) {
				p.getAsJsonObject().add("next_action", o("action", "PRODUCT_EXTERNAL_HAFAS", "params",
						o("service", "hafas", "path", "product=" + str(p.getAsJsonObject(), "ticket_matching_name"))));
			}
		}
		return products;
	}

	/** An external connection (params.ref) is sold as the product of that matching name. */
	private Reply productRelation(Request r) {
		String ref = str(obj(r.json(), "params"), "ref");
		for (JsonElement p : Catalogue.products(base(r)).getAsJsonArray("products")) {
			if (str(p.getAsJsonObject(), "ticket_matching_name").equals(ref)) {
				return json(o("product", p, "layout_blocks", p.getAsJsonObject().get("layout_blocks"), "errors", a()));
			}
		}
		return json(o("layout_blocks", a(), "errors",
				a(validationError(null, null, null, "No ticket is sold for this connection.", "unknown_ref"))));
	}

	private static JsonObject productOf(JsonObject cartProduct) {
		JsonObject id = obj(cartProduct, "identifier");
		return id == null || !"TICKeos".equals(str(id, "type")) || !id.has("id") ? null : Catalogue.product(id.get("id").getAsInt());
	}

	private static int quantity(JsonObject cartProduct) {
		try {
			String q = str(obj(cartProduct, "fields"), "quantity");
			return q == null ? 1 : Math.max(1, new BigDecimal(q).intValue());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private static BigDecimal priceOf(JsonObject cartProduct) {
		return Catalogue.price(productOf(cartProduct)).multiply(BigDecimal.valueOf(quantity(cartProduct)));
	}

	/** The catalogue's methods and the customer's stored ones; the customer's default is marked. */
	private JsonArray paymentMethods(Customer c) {
		JsonArray methods = Catalogue.paymentMethods();
		if (c != null) {
			c.payments.values().forEach(p -> methods.add(p.deepCopy()));
		}
		for (JsonElement m : methods) {
			m.getAsJsonObject().addProperty("customer_default", str(m.getAsJsonObject(), "id").equals(c != null ? c.defaultPayment : "invoice"));
		}
		return methods;
	}

	private JsonObject paymentMethod(Customer c, String id) {
		return paymentMethods(c).asList().stream().map(JsonElement::getAsJsonObject)
				.filter(m -> str(m, "id").equals(id)).findFirst().orElse(null);
	}

	/** Prices the cart sent from the catalogue: each product echoed (same guid) with its price; a guest is asked for a contact. */
	private Reply cartPrice(Request r) {
		JsonObject b = r.json();
		JsonObject cart = obj(b, "cart") != null ? obj(b, "cart") : o();
		JsonArray products = new JsonArray();
		JsonArray cartErrors = new JsonArray();
		JsonArray lines = new JsonArray();
		BigDecimal total = BigDecimal.ZERO.setScale(2);
		for (JsonElement e : array(cart, "products")) {
			JsonObject p = e.getAsJsonObject().deepCopy();
			JsonObject product = productOf(p);
			JsonArray errors = new JsonArray();
			if (product == null) {
				errors.add(validationError(p.get("identifier"), null, null, "This product is not sold.", "unknown_product"));
				cartErrors.addAll(errors);
			} else {
				BigDecimal price = priceOf(p);
				total = total.add(price);
				p.addProperty("price", price);
				p.addProperty("currency", Catalogue.CURRENCY);
				lines.add(o("type", "product", "name", str(p, "guid"), "label", str(product, "ticket_name"), "content",
						o("identifier", product.get("identifier"), "price", price, "currency", Catalogue.CURRENCY)));
			}
			p.add("errors", errors);
			products.add(p);
		}
		JsonArray vouchers = new JsonArray();
		JsonArray summaryErrors = new JsonArray();
		for (JsonElement v : array(cart, "vouchers")) {
			String code = str(v.getAsJsonObject(), "code");
			Integer productId = code == null ? null : Catalogue.VOUCHERS.get(code.trim().toUpperCase());
			if (productId == null) {
				summaryErrors.add(validationError(null, "voucher", "voucher", "Unknown voucher code " + code + ".", "voucher_invalid"));
				continue;
			}
			vouchers.add(o("code", code, "type", "product", "products", a(o("identifier", Catalogue.product(productId).get("identifier")))));
			BigDecimal off = voucherDiscount(code, array(cart, "products"));
			if (off.signum() > 0) {
				total = total.subtract(off);
				lines.add(o("type", "voucher", "name", code, "label", "Voucher " + code,
						"content", o("price", off.negate(), "currency", Catalogue.CURRENCY)));
			}
		}
		JsonArray blocks = a(o("headline", "Cart", "fields", lines),
				Catalogue.block("Payment", o("type", "fixed", "name", "payment_choice", "label", "Payment",
						"request_block", "payment_method", "content", o())),
				Catalogue.block(null, o("type", "display", "name", "total", "label", "Total",
						"content", o("type", "summary_item", "price", total, "currency", Catalogue.CURRENCY))));
		if (customer(r) == null) {
			blocks.add(Catalogue.guestContact());
		}
		return json(o("transaction_key", str(b, "transaction_key") != null ? str(b, "transaction_key") : "TX" + (++mSeq),
				"errors", a(), "payment_methods", paymentMethods(customer(r)), "payment_errors", a(), "account_errors", a(),
				"cart", o("total_price", total, "currency", Catalogue.CURRENCY, "errors", cartErrors,
						"vouchers", vouchers, "products", products,
						"summary", o("layout_blocks", blocks, "errors", summaryErrors))));
	}

	/** What a known voucher takes off: one ticket of its product, if the cart holds that product (else 0). */
	private static BigDecimal voucherDiscount(String code, Iterable<JsonElement> cartProducts) {
		Integer productId = code == null ? null : Catalogue.VOUCHERS.get(code.trim().toUpperCase());
		for (JsonElement p : cartProducts) {
			JsonObject product = productOf(p.getAsJsonObject());
			if (productId != null && product != null && product.getAsJsonObject("identifier").get("id").getAsInt() == productId) {
				return Catalogue.price(product);
			}
		}
		return BigDecimal.ZERO;
	}

	/** GET /pay?page=...: pays the order of an open pay page and sends the browser on to its done_url. */
	private Reply payPage(Request r) {
		String page = r.query() != null && r.query().startsWith("page=") ? r.query().substring(5) : null;
		String[] order = mPayPages.remove(page);
		if (order == null || !r.method().equals("GET")) {
			return error(404, "Unknown pay page.");
		}
		mPaidOnPage.add(order[0]);
		return new Reply(302, null, new byte[0], order[1]);
	}

	/** Reserves seats of a product with a contingent; the reservation goes back in the product's params. */
	private Reply contingent(Request r) {
		JsonObject p = r.json();
		JsonObject product = productOf(p);
		Integer left = product == null ? null : mContingents.get(product.getAsJsonObject("identifier").get("id").getAsInt());
		if (left == null) {
			return error(400, "This product has no contingent.");
		} else if (left < quantity(p)) {
			return error(400, "Sorry, all seats are taken.");
		}
		mContingents.put(product.getAsJsonObject("identifier").get("id").getAsInt(), left - quantity(p));
		String reservation = "R" + (++mSeq);
		JsonObject params = obj(p, "params") != null ? obj(p, "params") : o();
		params.addProperty("contingent_reservation", reservation);
		p.add("params", params);
		Customer c = customer(r);
		(c != null ? c : mDevices).contingents.add(reservation);
		return json(o("product", p));
	}

	/** Creates the order and its tickets, if the cart, the price and the payment hold. */
	private Reply buy(Request r) {
		Customer c = customer(r);
		Customer buyer = buyer(r, c);
		if (buyer == null) {
			return error(401, "Please log in.");
		}
		JsonObject b = r.json();
		String tx = str(b, "transaction_key");
		if (tx != null && buyer.orders.containsKey(tx)) {
			JsonObject repeated = buyer.orders.get(tx).deepCopy();
			repeated.addProperty("transaction_repeated", true);
			return json(repeated);
		}
		JsonArray productErrors = new JsonArray();
		JsonArray paymentErrors = new JsonArray();
		JsonArray errors = new JsonArray();
		JsonObject products = obj(b, "products") != null ? obj(b, "products") : o();
		BigDecimal total = BigDecimal.ZERO.setScale(2);
		for (JsonElement e : products.asMap().values()) {
			JsonObject p = e.getAsJsonObject();
			JsonObject product = productOf(p);
			if (product == null) {
				productErrors.add(validationError(p.get("identifier"), null, null, "This product is not sold.", "unknown_product"));
			} else if (c == null && !product.get("anonymous").getAsBoolean()) {
				productErrors.add(validationError(p.get("identifier"), null, null, "Please log in to buy this product.", "login_required"));
			} else {
				total = total.add(priceOf(p));
			}
		}
		for (JsonElement v : array(b, "vouchers")) {
			total = total.subtract(voucherDiscount(str(v.getAsJsonObject(), "code"), products.asMap().values()));
		}
		if (products.size() == 0) {
			errors.add(validationError(null, null, null, "The cart is empty.", "empty_cart"));
		}
		if (str(b, "total_price") != null && new BigDecimal(str(b, "total_price")).compareTo(total) != 0) {
			errors.add(validationError(null, null, null, "The price has changed. Please check your cart.", "price_changed"));
		}
		JsonObject payment = obj(b, "payment_method");
		String paymentId = str(payment, "payment_choice") != null ? str(payment, "payment_choice") : str(payment, "id");
		if (paymentId == null || !paymentId.equals("invoice") && !paymentId.equals("paypage") && !buyer.payments.containsKey(paymentId)
				&& !(paymentId.equals("creditcard") && str(payment, "card_number") != null)) {
			paymentErrors.add(validationError(null, "payment_choice", "payment_method", "Please choose a payment method.", "payment_missing"));
		} else if (!paymentId.equals("paypage") && !mPaymentsSucceed) {
			paymentErrors.add(validationError(null, "payment_choice", "payment_method", "The payment was declined.", "payment_declined"));
		}
		JsonObject reply = o("errors", errors, "product_errors", productErrors, "payment_errors", paymentErrors,
				"customer_consent_errors", a(), "account_errors", a(), "credits", credits(c), "transaction_repeated", false);
		if (errors.size() + productErrors.size() + paymentErrors.size() > 0) {
			return json(reply);
		}
		if (paymentId.equals("paypage") && !mPaidOnPage.contains(tx)) {
			String page = "pay" + (++mSeq);
			mPayPages.put(page, new String[] {tx, str(payment, "done_url")});
			reply.add("browser", o("type", "webview", "redirect_url", base(r) + PAY_PAGE, "redirect_parameters", o("page", page),
					"done_url", str(payment, "done_url"), "cancel_url", str(payment, "cancel_url")));
			return json(reply);
		}
		String order = "O" + (++mSeq);
		String code = c != null ? c.code : "A" + Long.toHexString(System.nanoTime()) + (++mSeq);
		JsonObject tickets = new JsonObject();
		for (JsonElement p : products.asMap().values()) {
			int id = p.getAsJsonObject().getAsJsonObject("identifier").get("id").getAsInt();
			if (c != null && mRideCards.containsKey(id)) {
				c.credits.merge(id, mRideCards.get(id), Integer::sum);
				continue;
			}
			Ticket t = issue(c, code, p.getAsJsonObject(), priceOf(p.getAsJsonObject()), order, device(r));
			tickets.add(t.id, ticketJson(t, true));
		}
		// a purchase of ride cards alone answers with the credits and no order
		reply.add("credits", credits(c));
		if (tickets.size() > 0) {
			reply.add("order", o("customer_code", code, "number", order, "tickets", tickets));
		}
		if (tx != null) {
			buyer.orders.put(tx, reply.deepCopy());
		}
		return json(reply);
	}

	/** A new ticket for the customer, or an anonymous one under the given customer code. */
	private Ticket issue(Customer c, String code, JsonObject cartProduct, BigDecimal price, String order, String device) {
		Ticket t = new Ticket();
		t.id = "P" + (++mSeq);
		t.owner = c != null ? c.username : null;
		t.code = c != null ? c.code : code;
		t.device = device;
		t.order = order;
		t.product = cartProduct.deepCopy();
		t.price = price;
		t.bought = System.currentTimeMillis() / 1000 * 1000; // whole seconds, as the Date header the app's clock follows
		t.begin = t.bought;
		t.end = t.begin + Catalogue.VALIDITY_MINUTES.get(productOf(cartProduct).getAsJsonObject("identifier").get("id").getAsInt()) * 60000L;
		mTickets.put(t.id, t);
		if (c != null) {
			c.tickets.add(t.id);
		}
		return t;
	}

	/** BaseTicket: meta (and with details the template), each a JSON string. */
	private static JsonObject ticketJson(Ticket t, boolean details) {
		return ticketJson(t, details, false);
	}

	/** With aztec content (secure ticketing): the data the device draws its barcode from. */
	private static JsonObject ticketJson(Ticket t, boolean details, boolean aztec) {
		String title = str(productOf(t.product), "ticket_name");
		String description = "Quantity: " + quantity(t.product);
		JsonObject meta = o("purchase_id", t.id, "title", title, "description", description, "customer_code", t.code,
				"vu_name", Catalogue.VU_NAME, "distribution_method", "app", "price", t.price, "currency", Catalogue.CURRENCY,
				"device_identifier", t.device != null ? t.device : "", "anonymous", t.owner == null,
				"validity_begin", t.begin, "validity_end", t.end, "purchase_datetime", t.bought, "parameters", t.product);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String validity = f.format(new Date(t.begin)) + " - " + f.format(new Date(t.end)) + " UTC";
		meta.addProperty("valid_datetime_string", validity);
		long[] returnTrip = Catalogue.RETURN_TRIPS.get(productOf(t.product).getAsJsonObject("identifier").get("id").getAsInt());
		if (returnTrip != null) {
			long last = t.end + returnTrip[0] * 60000L;
			meta.addProperty("display_valid_end", last);
			meta.add("activation", o("return_trip", o("button_text", "Activate return trip", "duration", returnTrip[1] * 60,
					"max_validity_end", last)));
		}
		JsonObject ticket = o("meta", meta.toString());
		if (aztec) {
			ticket.addProperty("aztec_content", Base64.getEncoder().encodeToString((t.id + "|" + t.code + "|" + t.device)
					.getBytes(StandardCharsets.UTF_8)));
		}
		if (details) {
			ticket.addProperty("template", Catalogue.template(t.id, title, description, validity, t.code,
					productOf(t.product).getAsJsonObject("identifier").get("id").getAsInt()).toString());
		}
		return ticket;
	}

	/** Asked for the parameters, the meta also gets what the app can do with the ticket: buy again, save, top seller. */
	private static JsonObject nextActions(JsonObject meta) {
		JsonObject product = meta.getAsJsonObject("parameters");
		String hash = sha1(str(product, "identifier") + "|" + str(product, "fields"));
		meta.add("next_actions", a(o("action", "PRODUCT_TICKEOS_REBUY", "request_blocks", product),
				o("action", "PRODUCT_TICKEOS_CREATE_FAVORITE", "request_blocks", product),
				o("action", "PRODUCT_TICKEOS_PERSONAL_TOPSELLER", "request_blocks", product, "personal_topseller_hash", hash)));
		return meta;
	}

	private static boolean canSee(Customer c, Ticket t, String code) {
		return t != null && (c != null && c.username.equals(t.owner) || code != null && code.equals(t.code));
	}

	/** The customer's tickets plus the anonymous ones sent whose customer code matches. */
	private Reply sync(Request r) {
		Customer c = customer(r);
		if (buyer(r, c) == null) {
			return error(401, "Please log in.");
		}
		List<String> ids = new ArrayList<>(c != null ? c.tickets : List.of());
		for (JsonElement e : array(r.json(), "anonymous_tickets")) {
			String id = str(e.getAsJsonObject(), "ticket_id");
			if (!ids.contains(id) && canSee(null, mTickets.get(id), str(e.getAsJsonObject(), "customer_code"))) {
				ids.add(id);
			}
		}
		return json(o("tickets", ids, "credits", credits(c)));
	}

	private Reply ticket(Request r) {
		Customer c = customer(r);
		if (buyer(r, c) == null) {
			return error(401, "Please log in.");
		}
		JsonObject b = r.json();
		JsonObject tickets = new JsonObject();
		for (JsonElement e : array(b, "tickets")) {
			String id = e.isJsonObject() ? str(e.getAsJsonObject(), "ticket_id") : e.getAsString();
			if (canSee(c, mTickets.get(id), e.isJsonObject() ? str(e.getAsJsonObject(), "customer_code") : null)) {
				JsonObject ticket = ticketJson(mTickets.get(id), "true".equals(str(b, "details")),
						"true".equals(str(b, "details")) && "true".equals(str(b, "provide_aztec_content")));
				if ("true".equals(str(b, "parameters"))) {
					ticket.addProperty("meta", nextActions(JsonParser.parseString(str(ticket, "meta")).getAsJsonObject()).toString());
				}
				tickets.add(id, ticket);
			}
		}
		return json(o("tickets", tickets));
	}

	/** Moves a ticket to the asking device: issued anew there (new purchase id), the old one is gone. */
	private Reply claim(Request r, Customer c) {
		Ticket old = mTickets.get(str(r.json(), "ticket_id"));
		if (!canSee(c, old, null)) {
			return error(404, "This ticket is not in your account.");
		}
		mTickets.remove(old.id);
		c.tickets.remove(old.id);
		Ticket moved = issue(c, null, old.product, old.price, old.order, device(r));
		moved.begin = old.begin;
		moved.end = old.end;
		moved.bought = old.bought;
		return json(o("tickets", o(moved.id, ticketJson(moved, true)), "message", "The ticket is now on this device."));
	}

	/** One receipt per order of the tickets (or order numbers) sent: e-mailed, or a PDF to download. */
	private Reply receipt(Request r) {
		Customer c = customer(r);
		Customer buyer = buyer(r, c);
		if (buyer == null) {
			return error(401, "Please log in.");
		}
		JsonObject b = r.json();
		Map<String, List<String>> orders = new LinkedHashMap<>();
		for (JsonElement e : array(b, "tickets")) {
			Ticket t = mTickets.get(str(e.getAsJsonObject(), "purchase_id"));
			if (!canSee(c, t, str(e.getAsJsonObject(), "customer_code"))) {
				return error(404, "Unknown ticket.");
			}
			orders.computeIfAbsent(t.order, k -> new ArrayList<>()).add(str(productOf(t.product), "ticket_name"));
		}
		for (JsonElement e : array(b, "order_number")) {
			mTickets.values().stream().filter(t -> t.order.equals(e.getAsString()) && canSee(c, t, null)).forEach(t ->
					orders.computeIfAbsent(t.order, k -> new ArrayList<>()).add(str(productOf(t.product), "ticket_name")));
		}
		String email = str(b, "email") != null ? str(b, "email") : c != null ? str(c.data, "email") : null;
		JsonArray receipts = new JsonArray();
		for (Map.Entry<String, List<String>> order : orders.entrySet()) {
			JsonObject receipt = o("ordering", order.getKey(), "order_products", order.getValue());
			if ("email".equals(str(b, "delivery_method"))) {
				receipt.addProperty("message", "The receipt for order " + order.getKey() + " was sent to " + email + ".");
			} else {
				String file = RECEIPTS + order.getKey() + "-" + (++mSeq) + ".pdf";
				mReceiptFiles.put(file, ("%PDF-1.4\n% Receipt " + order.getKey() + ": " + order.getValue() + "\n%%EOF\n")
						.getBytes(StandardCharsets.UTF_8));
				receipt.addProperty("url", base(r) + file);
			}
			receipts.add(receipt);
			buyer.receipts.add(receipt.deepCopy());
		}
		return json(o("receipt", receipts));
	}

	/** Stores the sent logs; a batch with a log lacking its message_code or message is refused whole. */
	private Reply log(Request r) {
		Customer c = customer(r);
		JsonArray logs = array(r.json(), "logs");
		for (JsonElement e : logs) {
			if (!e.isJsonObject() || str(e.getAsJsonObject(), "message_code") == null || str(e.getAsJsonObject(), "message") == null) {
				return error(400, "Every log needs a message_code and a message.");
			}
		}
		(c != null ? c : mDevices).logs.addAll(logs);
		return json(o());
	}

	/** Stores a credit card for the customer; the first one stored becomes the default. */
	private Reply paymentAdd(Request r, Customer c) {
		JsonObject b = r.json();
		String number = str(obj(b, "payment_method"), "card_number");
		number = number == null ? "" : number.replace(" ", "");
		JsonObject reply = o();
		if (!"creditcard".equals(str(b, "id"))) {
			reply.add("errors", a(validationError(null, null, null, "This payment method can't be stored.", "not_storable")));
		} else if (!number.matches("\\d{12,19}")) {
			reply.add("errors", a(validationError(null, "card_number", "payment_method", "Please enter a valid card number.", "invalid")));
		} else {
			String id = "creditcard-" + (++mSeq);
			c.payments.put(id, o("id", id, "method", "creditcard", "type", "creditcard", "provider", "standin",
					"name", "Credit card ending " + number.substring(number.length() - 4), "stored", true, "deletable", true,
					"default_settable", true, "selectable", true, "layout_blocks", a()));
			if (c.payments.size() == 1) {
				c.defaultPayment = id;
			}
			reply.add("errors", a());
			reply.add("method", paymentMethod(c, id));
		}
		reply.add("methods", paymentMethods(c));
		return json(reply);
	}

	private Reply paymentRemove(Request r, Customer c) {
		String id = str(r.json(), "id");
		JsonObject removed = c.payments.remove(id);
		if (removed == null) {
			return error(404, "Unknown payment method.");
		}
		if (id.equals(c.defaultPayment)) {
			c.defaultPayment = "invoice";
		}
		return json(o("method", removed, "methods", paymentMethods(c)));
	}

	private Reply paymentDefault(Request r, Customer c) {
		String id = str(r.json(), "id");
		if (!c.payments.containsKey(id) && !"invoice".equals(id)) {
			return error(404, "Unknown payment method.");
		}
		c.defaultPayment = id;
		return json(o("method", paymentMethod(c, id), "methods", paymentMethods(c)));
	}

	private static JsonArray storages(Customer c, String only) {
		JsonArray storages = new JsonArray();
		c.storages.forEach((name, items) -> {
			if (only == null || only.equals(name)) {
				JsonArray values = new JsonArray();
				items.forEach((key, value) -> values.add(o("key", key, "value", value)));
				storages.add(o("name", name, "values", values));
			}
		});
		return storages;
	}

	/** customer/storages[/name[/keys/key | /values/key]] with GET, PUT and DELETE. */
	private Reply storage(Request r, String ep) {
		Customer c = customer(r);
		if (c == null) {
			return error(401, "Please log in.");
		}
		String[] parts = ep.split("/");
		String name = parts.length > 2 ? parts[2] : null;
		String key = parts.length > 4 ? parts[4] : null;
		if (name != null && !c.storages.containsKey(name)) {
			return json(404, o("message", "Unknown storage " + name + ".", "errors", a(o("errorUid",
					Long.toHexString(System.nanoTime()), "errorCode", "storage_not_found", "ref", name))));
		}
		switch (r.method()) {
			case "GET":
				return json(o("storages", storages(c, name)));
			case "PUT":
				if (key != null) {
					c.storages.get(name).put(key, str(r.json(), "value"));
					return json(o("storages", storages(c, name)));
				}
				JsonArray changed = new JsonArray();
				for (JsonElement e : array(r.json(), "storages")) {
					String storage = str(e.getAsJsonObject(), "name");
					Map<String, String> items = c.storages.computeIfAbsent(storage, k -> new LinkedHashMap<>());
					array(e.getAsJsonObject(), "values").forEach(v -> items.put(str(v.getAsJsonObject(), "key"), str(v.getAsJsonObject(), "value")));
					changed.addAll(storages(c, storage));
				}
				return json(o("storages", changed));
			case "DELETE":
				if (name == null) {
					return error(400, "Name the storage to delete.");
				} else if (key != null) {
					c.storages.get(name).remove(key);
					return json(o("storages", storages(c, name)));
				}
				c.storages.remove(name);
				return json(o("storages", a()));
			default:
				return error(405, "Method not allowed.");
		}
	}

	private static JsonObject validationError(JsonElement identifier, String field, String block, String message, String code) {
		return o("identifier", identifier, "field_name", field, "field_request_block", block, "error_message", message, "error_code", code);
	}

	/** A member as string (JSON text for non-primitives), or null. */
	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static JsonObject obj(JsonObject o, String key) {
		return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
	}

	private static JsonArray array(JsonObject o, String key) {
		return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
	}

	static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
