// Stand-in for the shop server, for tests and tries: the stand-in's own small data (catalogue,
// presets, payment methods, field layouts, messages, semesters, ticket template) and JSON helpers.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

final class Catalogue {
	static final String CURRENCY = "EUR";
	static final String VU_NAME = "Stand-in Transit";

	/** Minutes a ticket of each product is valid from its purchase. */
	static final Map<Integer, Long> VALIDITY_MINUTES = Map.of(1, 90L, 2, 1440L, 3, 43200L, 4, 360L, 5, 1440L);

	/**
	 * Products whose tickets carry a return trip (meta "activation"): minutes after the outward validity in
	 * which it may be activated, and minutes it lasts once activated.
	 */
	static final Map<Integer, long[]> RETURN_TRIPS = Map.of(4, new long[] {720L, 120L});

	/** Seats of the products that need a contingent registration. */
	static final Map<Integer, Integer> CONTINGENTS = Map.of(4, 2);

	/** Entitlement numbers that can be linked to an account, with the product they give. */
	static final Map<String, Integer> ENTITLEMENTS = Map.of("EXT-1000", 3);

	/** Voucher codes, each good for one free ticket of a product (its price taken off the cart once). */
	static final Map<String, Integer> VOUCHERS = Map.of("FREERIDE", 1);

	/** Product presets a host app names by their identifier: identifier, product id, persons. */
	static final Object[][] PRESETS = {{"single", 1, 1}, {"day", 2, 1}, {"day-group", 2, 5}};

	/** Resource files the app downloads after the manifest (identifier: content). */
	static final Map<String, String> RESOURCES = Map.of("tariff_zones", "Zone A: city centre. Zone B: suburbs.");

	static final String PAYMENT_METHODS = """
		[{"id":"invoice","method":"invoice","type":"invoice","provider":"standin","name":"Invoice","storable":false,
		  "selectable":true,"layout_blocks":[]},
		 {"id":"paypage","method":"paypage","type":"paypage","provider":"standin","name":"Online payment","storable":false,
		  "selectable":true,"layout_blocks":[{"fields":[
		   {"type":"payment_property","name":"done_url","request_block":"payment_method","content":{"type":"text","visibleif":{"type":"never"}}},
		   {"type":"payment_property","name":"cancel_url","request_block":"payment_method","content":{"type":"text","visibleif":{"type":"never"}}}]}]},
		 {"id":"creditcard","method":"creditcard","type":"creditcard","provider":"standin","name":"Credit card","storable":true,
		  "storable_standalone":true,"default_settable":true,"selectable":true,"layout_blocks":[{"headline":"Credit card","fields":[
		   {"type":"payment_property","name":"card_number","label":"Card number","request_block":"payment_method","content":{"type":"number","required":true}},
		   {"type":"payment_property","name":"holder","label":"Card holder","request_block":"payment_method","content":{"type":"text","required":true}}]}]}]
		""";

	static final String PAGE = "<html><head><style>{css}</style></head><body><h1>%s</h1><p>%s</p>"
			+ "<p>Valid %s</p><p>Purchase %s, customer %s</p><img src=\"data:image/png;base64,{aztec_barcode}\"/></body></html>";

	private Catalogue() {
	}

	/** The stations the station search and "near me" answer from: id, name, latitude, longitude. */
	static final Object[][] STATIONS = {{"S1", "Central Station", 52.5251, 13.3694}, {"S2", "Market Square", 52.5163, 13.3777},
			{"S3", "Harbour", 52.5076, 13.4475}, {"S4", "University", 52.5180, 13.3934},
			{"S5", "Stadium", 52.5147, 13.2395}, {"S6", "Old Town Gate", 52.5306, 13.3847}};
	static final String REGION = "Stand-in City";

	/** Products and category tree as the app reads them (BaseProduct); the price is the starting_price. */
	static JsonObject products() {
		return products("");
	}

	/** As products(), the station field's search URLs on the given server base ("http://host:port"). */
	static JsonObject products(String base) {
		return o("products", a(
				product(1, "Single ticket", "single", "One ride, valid for 90 minutes.", "2.50", 5, true, false),
				product(2, "Day ticket", "day", "Unlimited rides for 24 hours.", "7.00", 5, true, false),
				product(3, "Monthly pass", "monthly", "Personal pass for 30 days.", "59.00", 0, false, false),
				product(4, "Concert shuttle", "shuttle", "Return ride to the concert, limited seats.", "4.00", 2, true, true),
				withStation(product(5, "Local day ticket", "local", "Unlimited rides around one station for a day.", "3.50", 0,
						true, false), base)),
				"categories", a(category("c1", "Tickets", 1, 2, 5), category("c2", "Passes and events", 3, 4),
						topSellers(1, 2)));
	}

	/** The presets as the app reads them: identifier to the cart product of its catalogue product and persons. */
	static JsonObject presets() {
		JsonObject presets = new JsonObject();
		for (Object[] preset : PRESETS) {
			presets.add((String) preset[0], o("identifier", identifier((Integer) preset[1]),
					"ticket_matching_name", product((Integer) preset[1]).get("ticket_matching_name"),
					"fields", o("quantity", preset[2].toString())));
		}
		return presets;
	}

	/** The products as storable ones (all can be stored): their next action stores them in the customer storage. */
	static JsonObject storableProducts() {
		JsonObject products = products();
		for (JsonElement p : products.getAsJsonArray("products")) {
			p.getAsJsonObject().add("next_action", o("action", "PRODUCT_STORAGE", "params", o()));
			p.getAsJsonObject().getAsJsonArray("layout_blocks").get(0).getAsJsonObject().getAsJsonArray("fields")
					.add(o("type", "fixed", "name", "season_ticket_name", "label", "Name", "request_block", "season_ticket",
							"content", o("type", "text", "required", true)));
		}
		return products;
	}

	/** seats: most persons per ticket (0: no choice); anonymous: sold without an account. */
	private static JsonObject product(int id, String name, String match, String description, String price, int seats,
			boolean anonymous, boolean contingent) {
		JsonArray fields = a(o("type", "display", "name", "info", "label", "Validity", "content",
				o("type", "display_text", "text", validity(VALIDITY_MINUTES.get(id)) + " from purchase")));
		if (seats > 0) {
			fields.add(o("type", "fixed", "name", "quantity", "label", "Persons", "request_block", "fields",
					"content", o("min", 1, "max", seats, "default", "1", "save_to_favourites", true)));
		}
		return o("identifier", identifier(id), "ticket_name", name, "ticket_matching_name", match,
				"ticket_description", description, "vu_name", VU_NAME, "sort_order", id, "anonymous", anonymous,
				"needs_authentication", !anonymous, "is_unsaleable", false, "storable_as_favorite", !contingent,
				"contingent_request_required", contingent, "purchasable_via_timetable", id <= 2, "top_seller", id <= 2, "top_seller_sort_order", id,
				"currency", CURRENCY, "starting_price", price, "params", o(), "process_change_relation", o(),
				"next_action", o("action", "PRODUCT_TICKEOS", "params", o()),
				"layout_blocks", a(o("headline", name, "fields", fields)));
	}

	/** Adds the station field (fixed, name "location") whose content names the station search and "near me" URLs. */
	private static JsonObject withStation(JsonObject product, String base) {
		product.getAsJsonArray("layout_blocks").get(0).getAsJsonObject().getAsJsonArray("fields").add(o("type", "fixed",
				"name", "location", "label", "Station", "request_block", "fields", "content",
				o("autocomplete_url", base + ShopServer.STATIONS + "search", "geo_url", base + ShopServer.STATIONS + "near",
						"save_to_favourites", true)));
		return product;
	}

	/** A station as the app reads it (BaseLocation). */
	static JsonObject station(Object[] s) {
		return o("type", 1, "id", s[0], "name", s[1], "region", REGION, "complete_name", s[1] + ", " + REGION,
				"lat", s[2], "lon", s[3]);
	}

	private static String validity(long minutes) {
		return minutes < 120 ? minutes + " minutes" : minutes < 2880 ? minutes / 60 + " hours" : minutes / 1440 + " days";
	}

	private static JsonObject identifier(int id) {
		return o("type", "TICKeos", "service", "tickeos", "id", id);
	}

	private static JsonObject category(String id, String name, int... products) {
		JsonArray items = new JsonArray();
		for (int p : products) {
			items.add(o("productIdentifier", identifier(p)));
		}
		return o("category", o("identifier", o("id", id, "type", "category"), "name", name, "description", ""), "items", items);
	}

	/** The top sellers (top_seller products) as the app finds them: category "topseller" of type "tickeos". */
	private static JsonObject topSellers(int... products) {
		JsonObject node = category("topseller", "Top sellers", products);
		node.getAsJsonObject("category").getAsJsonObject("identifier").addProperty("type", "tickeos");
		return node;
	}

	static JsonObject product(int id) {
		for (JsonElement p : products().getAsJsonArray("products")) {
			if (p.getAsJsonObject().getAsJsonObject("identifier").get("id").getAsInt() == id) {
				return p.getAsJsonObject();
			}
		}
		return null;
	}

	static BigDecimal price(JsonObject product) {
		return product.get("starting_price").getAsBigDecimal();
	}

	static JsonArray paymentMethods() {
		return JsonParser.parseString(PAYMENT_METHODS).getAsJsonArray();
	}

	static JsonObject messages(long from, long to) {
		return o("items", a(o("id", 1, "type", "inline_dashboard", "title", "Welcome",
				"content", "Tickets from the stand-in shop.", "interval", "once", "from", from, "to", to, "actions", a())));
	}

	/** Semester type 1: summer and winter terms around the given year (manifest dates are plain days). */
	static JsonObject semesters(int y) {
		return o("1", a(term("Summer term " + (y - 1), y - 1 + "-04-01", y - 1 + "-09-30"),
				term("Winter term " + (y - 1) + "/" + y, y - 1 + "-10-01", y + "-03-31"),
				term("Summer term " + y, y + "-04-01", y + "-09-30"),
				term("Winter term " + y + "/" + (y + 1), y + "-10-01", y + 1 + "-03-31")));
	}

	private static JsonObject term(String name, String begin, String end) {
		return o("name", name, "begin", begin, "end", end);
	}

	static JsonArray holidays(int year) {
		return a(year + "-01-01", year + "-12-25", year + "-12-26");
	}

	/** A layout field; value (if any) is shown as the field's current value. */
	static JsonObject field(String type, String name, String label, String block, String contentType, Object value) {
		JsonObject content = o("type", contentType, "required", true);
		if (value != null) {
			content.addProperty("default", value.toString());
		}
		return o("type", type, "name", name, "label", label, "request_block", block, "content", content, "value", value);
	}

	static JsonObject block(String headline, Object... fields) {
		return o("headline", headline, "fields", a(fields));
	}

	/** Customer data form: the account block, with a password only for a new registration. */
	static JsonArray customerFields(JsonObject data, boolean registration) {
		JsonObject block = block(registration ? "Your account" : "Your data",
				field("account_field", "first_name", "First name", "customer", "text", ShopServer.str(data, "first_name")),
				field("account_field", "last_name", "Last name", "customer", "text", ShopServer.str(data, "last_name")),
				field("account_field", "email", "E-mail", "customer", "text", ShopServer.str(data, "email")));
		if (registration) {
			block.getAsJsonArray("fields").add(field("account_field", "password", "Password", "customer", "password", null));
		}
		return a(block);
	}

	/** The guest's contact the summary asks for when no customer is signed in. */
	static JsonObject guestContact() {
		return block("Your contact", field("account_field", "email", "E-mail", "customer", "text", null));
	}

	/**
	 * The ticket's template: a page, a style per ticket state and a header naming the state; the day ticket
	 * (product 2) has the newer header kind (eos2.0, rows of columns), the others the first kind (areas).
	 */
	static JsonObject template(String purchaseId, String title, String description, String validity, String code,
			int productId) {
		return o("purchase_id", purchaseId, "content", o("type", "eos", "header", productId == 2 ? header2() : header(),
				"pages", a(String.format(PAGE, title, description, validity, purchaseId, code)),
				"images", o("aztec_barcode", codeImage(purchaseId + "|" + code)),
				"styles", o("global", "body{font-family:sans-serif;text-align:center}", "valid", "h1{color:#2e7d32}",
						"warn", "h1{color:#f9a825}", "future", "h1{color:#1565c0}", "invalid", "h1{color:#c62828}",
						"return_trip_activation_pending", "h1{color:#6a1b9a}", "return_trip_valid", "h1{color:#00838f}")));
	}

	/**
	 * The ticket's code image (Base64 PNG): not an Aztec code (the stand-in has no encoder) but the bits of
	 * SHA-1 of the ticket data as a 16 x 10 matrix, black on white, 8 px a bit.
	 */
	static String codeImage(String data) {
		String hex = ShopServer.sha1(data);
		BufferedImage image = new BufferedImage(128, 80, BufferedImage.TYPE_INT_RGB);
		for (int bit = 0; bit < 160; bit++) {
			boolean set = (Character.digit(hex.charAt(bit / 4), 16) >> (3 - bit % 4) & 1) == 1;
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					image.setRGB(bit % 16 * 8 + x, bit / 16 * 8 + y, set ? 0x000000 : 0xffffff);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	private static final String[][] STATES = {{"valid", "Valid", "#2e7d32"}, {"warn", "Just bought", "#f9a825"},
			{"future", "Not yet valid", "#1565c0"}, {"invalid", "Expired", "#c62828"}};

	private static JsonObject text(String text) {
		return o("type", "text", "text", text, "color", "#ffffff", "size", 18, "bold", true);
	}

	private static JsonObject header() {
		JsonObject header = o("warn_time", 120, "height", 50, "global", o("left", text(VU_NAME)));
		for (String[] state : STATES) {
			header.add(state[0], o("background", o("type", "color", "color", state[2]), "right", text(state[1])));
		}
		return header;
	}

	private static JsonObject header2() {
		JsonObject header = o("type", "eos2.0", "warn_time", 120, "global", o("background", o("type", "color",
				"color", "#424242"), "overlay", false, "rows", a(o("height", 50, "columns", a(text(VU_NAME))))));
		for (String[] state : STATES) {
			header.add(state[0], o("background", o("type", "color", "color", state[2]), "overlay", false,
					"rows", a(o("height", 50, "columns", a(text(VU_NAME), text(state[1]))))));
		}
		return header;
	}

	/** A JSON object from key, value pairs (values: JSON, String, Number, Boolean, Collection, null). */
	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], el(kv[i + 1]));
		}
		return o;
	}

	static JsonArray a(Object... items) {
		JsonArray a = new JsonArray();
		for (Object item : items) {
			a.add(el(item));
		}
		return a;
	}

	static JsonElement el(Object v) {
		if (v == null) {
			return JsonNull.INSTANCE;
		} else if (v instanceof JsonElement) {
			return (JsonElement) v;
		} else if (v instanceof Number) {
			return new JsonPrimitive((Number) v);
		} else if (v instanceof Boolean) {
			return new JsonPrimitive((Boolean) v);
		} else if (v instanceof Collection) {
			return a(((Collection<?>) v).toArray());
		}
		return new JsonPrimitive(v.toString());
	}
}
