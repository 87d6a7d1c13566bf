/*
 * A stand-in for the app's content server, which can't be had. It serves the feeds from the
 * plist data files in stubs/server/data and keeps what the app posts, so the app can run against
 * it on localhost. Plain Java (com.sun.net.httpserver); it is compiled as a test source, so it
 * uses no Android classes.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The content server on http://localhost:PORT.
 * <p>
 * Routing: the first path segment names the endpoint; it is the name of the URL resource without
 * "_url" (src/main/res/values/urls.xml), and news, videos and photos for the *_page_url ones. The
 * other segments are the arguments the ConfigurationManager getter appended, counted from 0. A
 * route is looked up as "segment/arg0" first (likes, favorites and menus pick by their first
 * argument), then as "segment". Unknown endpoints answer 404.
 * <ul>
 * <li>Feeds answer the data file &lt;file&gt;.plist from the data folder. Where the route names
 * an id argument, only the row whose guid or id equals it is kept (none if unknown); a category
 * argument other than "0", "null" or empty keeps the rows whose category_id is that category or
 * one under it in the tree of categories.plist (by parent_id), when the rows have that key; a page
 * number above 1 empties the list. A root "total" is set to the number of rows left before the
 * page is taken.</li>
 * <li>News and comments are paged 30 rows a page (0 or 1 is the first), and the news counts
 * (o_cnt, t_cnt, r_cnt, b_cnt) are counted from the rows of the category. Search keeps the rows
 * of the type argument ("all": every type) whose body contains the query, ignoring case.</li>
 * <li>Every POST, and every request to an action endpoint, is kept in memory per endpoint (see
 * {@link #posts(String)}). Actions answer the plain body {@code true}; a POST to a feed answers
 * the feed. The path of every request is kept too (see {@link #requests(String)}).</li>
 * <li>The comments feed lists the comments of the type and item asked for (type_id, ignoring case,
 * and item_id): the data file's and those posted to comments_post (with the picture, when one was
 * sent). Each row's replies counts the rows answering it, the comment a reply feed is for is
 * answered as "comment", and then only the rows of the parent asked for are kept. Flags are kept
 * as posts.</li>
 * <li>tours_going_users also lists the devices that posted to post_going for the show, and
 * show_photos the photos posted to post_show_photos for it.</li>
 * <li>The user's account is kept by {@link Account}: posts and actions that change it (status,
 * settings, follow, unfollow, block, unblock, messages, likes, favourites, check-ins) are applied to
 * it and answer "true", or "false" when there is nothing to change, and the feeds read later show
 * the changes.</li>
 * <li>locations_geo geocodes its address argument from its own address table (the rows of
 * locations_geo.plist whose "address" equals it, ignoring case); locations given a latitude and
 * longitude keeps the rows within {@link #NEAR_KM} km of it, nearest first.</li>
 * <li>A plain GET of mailing_list_post or push_service_save (no arguments, no fields) reads what
 * is kept: the sign-ups as "signups", or as "registrations" each device's latest push
 * registration that push_service_delete has not removed since.</li>
 * <li>The music feed the home player asks for (homePlayback "nolock") leaves out the locked
 * (hidden "1") tracks.</li>
 * <li>/img/... and application_image answer a small solid PNG; twitter, social_account and the
 * web logins answer a small HTML page. The Foursquare and Facebook logins first redirect to a page
 * whose URL carries what the service would hand back (access_token; fbuid and session).</li>
 * </ul>
 */
public class ContentServer {

	public static final String TAG = ContentServer.class.getName();

	public static final int PORT = 18080;

	/** System property naming the data folder; the default is relative to the working folder. */
	public static final String DATA_DIR_PROPERTY = "contentserver.data";

	public static final String DEFAULT_DATA_DIR = "stubs/server/data";

	/** How near, in km, a location must be to the point a locations request gives. */
	public static final double NEAR_KM = 50;

	private enum Kind { FEED, ACTION, PAGE, IMAGE }

	/** Turns one kept post into a feed row, or null when it does not belong to the requested feed. */
	private interface RowMaker {
		Map<String, Object> row(ContentServer server, Map<String, String> post, int index, List<String> args);
	}

	private static final class Route {
		final Kind kind;
		final String file;
		final String listKey;
		int idArg = -1;
		int catArg = -1;
		int pageArg = -1;
		int pageSize;
		boolean newsCounts;
		int searchTypeArg = -1;
		int searchQueryArg = -1;
		String matchKey;
		int matchArg = -1;
		final List<String> whereKeys = new ArrayList<String>();
		final List<Integer> whereArgs = new ArrayList<Integer>();
		String asDict;
		String appendFrom;
		RowMaker rowMaker;
		String threadKey;
		int addressArg = -1;
		int latArg = -1;

		Route(Kind kind, String file, String listKey) {
			this.kind = kind;
			this.file = file;
			this.listKey = listKey;
		}

		Route id(int arg) {
			idArg = arg;
			return this;
		}

		Route category(int arg) {
			catArg = arg;
			return this;
		}

		Route page(int arg) {
			pageArg = arg;
			return this;
		}

		/** Pages the rows size a page, instead of emptying the pages above 1. */
		Route pageSize(int size) {
			pageSize = size;
			return this;
		}

		/** Sets the news counts from the rows, before paging. */
		Route newsCounts() {
			newsCounts = true;
			return this;
		}

		/** Keeps the rows of the type argument ("all": any) whose body contains the query argument. */
		Route search(int typeArg, int queryArg) {
			searchTypeArg = typeArg;
			searchQueryArg = queryArg;
			return this;
		}

		/** Keeps the rows whose key equals the argument, when the row has the key. */
		Route match(String key, int arg) {
			matchKey = key;
			matchArg = arg;
			return this;
		}

		/** Keeps the rows whose key equals the argument, ignoring case, before they are threaded. */
		Route where(String key, int arg) {
			whereKeys.add(key);
			whereArgs.add(arg);
			return this;
		}

		/** Answers the first row left as the root dict entry named key, instead of the list. */
		Route asDict(String key) {
			asDict = key;
			return this;
		}

		/**
		 * Rows are threaded by parent_id: each row's replies counts the rows whose parent_id is its
		 * id, and the row whose id is the match argument is also answered as the root entry key.
		 */
		Route thread(String key) {
			threadKey = key;
			return this;
		}

		Route appendPosts(String endpoint, RowMaker maker) {
			appendFrom = endpoint;
			rowMaker = maker;
			return this;
		}

		/** Keeps the rows whose "address" equals the argument, ignoring case. */
		Route geocode(int arg) {
			addressArg = arg;
			return this;
		}

		/** Keeps the rows near the latitude argument and the longitude after it, when given. */
		Route near(int arg) {
			latArg = arg;
			return this;
		}

		boolean rewrites() {
			return idArg >= 0 || catArg >= 0 || pageArg >= 0 || matchArg >= 0 || appendFrom != null
					|| searchQueryArg >= 0 || addressArg >= 0 || latArg >= 0 || !whereKeys.isEmpty();
		}
	}

	private static final Map<String, Route> ROUTES = new HashMap<String, Route>();

	static {
		// Feeds. Argument indexes follow the getters in helpers/ConfigurationManager.java.
		feed("dynamic_config", "dynamic_config", null);
		feed("news", "news", "news").page(3).pageSize(30).newsCounts().category(4);
		feed("news_detail", "news", "news").id(2);
		feed("music", "music", "tracks").category(3);
		feed("music_detail", "music", "tracks").id(1);
		feed("videos", "videos", "videos").category(3);
		feed("videos_detail", "videos", "videos").id(1);
		feed("playlist", "playlist", null);
		// Brightcove's video look-up (the ReadAPI stand-in): find_video_by_id/{id}/{token}.
		feed("brightcove/find_video_by_id", "brightcove", "items").id(1).match("token", 2);
		feed("photos", "photos", "photos").category(3);
		feed("photos_detail", "photos", "photos").id(1);
		feed("discography", "discography", "albums").category(3);
		feed("discography_detail", "discography", "albums").id(1);
		feed("tours", "tours", "shows").page(3).category(4);
		feed("tours_detail", "tours", "shows").id(1);
		feed("tours_going_users", "tours_going_users", "going_users")
				.appendPosts("post_going", new RowMaker() {
					public Map<String, Object> row(ContentServer server, Map<String, String> post, int index,
							List<String> args) {
						return server.goingRow(post, index, args);
					}
				});
		feed("show_photos", "show_photos", "photos").match("show_id", 1)
				.appendPosts("post_show_photos", new RowMaker() {
					public Map<String, Object> row(ContentServer server, Map<String, String> post, int index,
							List<String> args) {
						return server.showPhotoRow(post, index, args);
					}
				});
		feed("items", "items", "items").match("type", 2).category(3);
		feed("items_detail", "items", "items").id(1);
		feed("extras", "extras", "extras").id(2);
		feed("categories", "categories", null);
		feed("links", "links", "profiles").category(3);
		feed("store", "store", null);
		feed("updates", "updates", "updates").page(2);
		feed("recent_activity", "recent_activity", null);
		feed("attendees", "attendees", null);
		feed("ustream", "ustream", null);
		feed("livestream_channel", "livestream_channel", null);
		feed("livestream", "livestream_channel", null);
		feed("home_pictures", "home_pictures", null);
		feed("features", "features", null);
		feed("features_detail", "features", "features").category(2);
		feed("top_users", "top_users", "users").page(2);
		feed("top_users_lookup", "top_users_lookup", null);
		feed("search", "search", "search").search(1, 2);
		feed("favorites/index", "favorites", null);
		feed("locations", "locations", "locations").near(2);
		feed("locations_geo", "locations_geo", "locations").geocode(2);
		feed("locations_detail", "locations", "locations").id(1);
		feed("menus/index", "menus", null);
		feed("menus/section", "menus_section", "items").match("section", 2);
		feed("menus/itemDetail", "menus_section", "items").id(2).asDict("item");
		feed("comments", "comments", "comments").page(4).pageSize(30).where("type_id", 1).where("item_id", 2)
				.match("parent_id", 3).thread("comment")
				.appendPosts("comments_post", new RowMaker() {
					public Map<String, Object> row(ContentServer server, Map<String, String> post, int index,
							List<String> args) {
						return server.commentRow(post, index, args);
					}
				});
		feed("likes/index", "likes", null);
		feed("badges", "badges", null);
		feed("badges_detail", "badges_detail", null);
		feed("account", "account", null);
		feed("profile", "profile", null);
		feed("friends_following", "friends_following", null);
		feed("friends_followers", "friends_followers", null);
		feed("friends_blocked", "friends_blocked", null);
		feed("messages_get", "messages", null);
		feed("messages_sent", "messages", null);
		// POSTs whose answer the app parses as a plist.
		feed("friends_find", "friends_find", null);
		feed("checkin_locations", "checkin_locations", null);
		feed("checkin_checkin", "checkin_checkin", null);

		// Actions: kept, answered with "true".
		for (String name : new String[] { "comments_post", "share", "likes", "favorites", "flag_comment",
				"status_post", "profile_update", "friends_add", "friends_delete", "friends_block",
				"friends_unblock", "friends_invite", "mailing_list_post", "push_service_save",
				"push_service_delete", "comments_login_twitter", "comments_login_twitter_reset",
				"foursquare_verify", "foursquare_reset", "foursquare_logout", "facebook_verify",
				"facebook_reset", "facebook_logout", "item_like", "music_like", "video_click", "post_going",
				"post_show_photos", "submit_email", "location_logger", "messages_post" }) {
			ROUTES.put(name, new Route(Kind.ACTION, null, null));
		}

		for (String name : new String[] { "twitter", "social_account", "foursquare_login", "facebook_login" }) {
			ROUTES.put(name, new Route(Kind.PAGE, null, null));
		}
		ROUTES.put("img", new Route(Kind.IMAGE, null, null));
		ROUTES.put("application_image", new Route(Kind.IMAGE, null, null));
	}

	private static Route feed(String name, String file, String listKey) {
		Route route = new Route(Kind.FEED, file, listKey);
		ROUTES.put(name, route);
		return route;
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final File dataDir;
	private final int port;
	private final Map<String, List<Map<String, String>>> posts = new HashMap<String, List<Map<String, String>>>();
	private final Account account;
	private final Map<String, List<String>> requests = new HashMap<String, List<String>>();
	/** The push registrations by device id (the path after push_service_save/_delete). */
	private final Map<String, Map<String, String>> registrations = new LinkedHashMap<String, Map<String, String>>();

	private ContentServer(int port) throws IOException {
		this.port = port;
		dataDir = new File(System.getProperty(DATA_DIR_PROPERTY, DEFAULT_DATA_DIR));
		account = new Account(dataDir, "http://localhost:" + port + "/img/");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on PORT. */
	public static ContentServer start() throws IOException {
		return start(PORT);
	}

	/** Waits up to two minutes for the port while another run's server holds it. */
	public static ContentServer start(int port) throws IOException {
		for (int tries = 600; ; tries--) {
			try {
				return new ContentServer(port);
			} catch (java.net.BindException e) {
				if (tries == 0) throw e;
				try {
					Thread.sleep(200);
				} catch (InterruptedException stop) {
					throw e;
				}
			}
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * @return a copy of what was sent to the endpoint (the first path segment, e.g. "comments_post"),
	 *         oldest first: the form fields and query parameters, "_path" (the segments after the
	 *         endpoint, "/"-joined) and, for a multipart file part, its name mapped to its size in
	 *         bytes.
	 */
	public List<Map<String, String>> posts(String endpoint) {
		synchronized (posts) {
			List<Map<String, String>> kept = posts.get(endpoint);
			return kept == null ? new ArrayList<Map<String, String>>()
					: new ArrayList<Map<String, String>>(kept);
		}
	}

	/**
	 * @return the paths (the segments after the endpoint, "/"-joined) of every request to the
	 *         endpoint, oldest first.
	 */
	public List<String> requests(String endpoint) {
		synchronized (requests) {
			List<String> kept = requests.get(endpoint);
			return kept == null ? new ArrayList<String>() : new ArrayList<String>(kept);
		}
	}

	/** Runs the server on PORT until killed. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Content server on http://localhost:" + PORT + ", data from "
				+ new File(System.getProperty(DATA_DIR_PROPERTY, DEFAULT_DATA_DIR)).getAbsolutePath());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			List<String> args = new ArrayList<String>(Arrays.asList(path.substring(1).split("/", -1)));
			String name = args.remove(0);
			synchronized (requests) {
				requests.computeIfAbsent(name, k -> new ArrayList<String>()).add(String.join("/", args));
			}
			Route route = args.isEmpty() ? null : ROUTES.get(name + "/" + args.get(0));
			if (route == null) {
				route = ROUTES.get(name);
			}
			if (route == null) {
				send(ex, 404, "text/plain", "no such endpoint: " + name);
				return;
			}
			Map<String, String> fields = readFields(ex);
			String answer = null;
			if ("GET".equals(ex.getRequestMethod()) && fields.isEmpty() && args.isEmpty()
					&& (name.equals("mailing_list_post") || name.equals("push_service_save"))) {
				// A plain GET reads the sign-ups or registrations kept (see the class Javadoc).
				Map<String, Object> root = new LinkedHashMap<String, Object>();
				synchronized (posts) {
					root.put(name.equals("mailing_list_post") ? "signups" : "registrations",
							new ArrayList<Object>(name.equals("mailing_list_post") ? posts(name) : registrations.values()));
				}
				send(ex, 200, "text/xml; charset=UTF-8", writePlist(root));
				return;
			}
			if ("POST".equals(ex.getRequestMethod()) || route.kind == Kind.ACTION) {
				fields.put("_path", String.join("/", args));
				synchronized (posts) {
					List<Map<String, String>> kept = posts.get(name);
					if (kept == null) {
						kept = new ArrayList<Map<String, String>>();
						posts.put(name, kept);
					}
					kept.add(Collections.unmodifiableMap(fields));
					if (name.equals("push_service_save")) {
						registrations.put(fields.get("_path"), fields);
					} else if (name.equals("push_service_delete")) {
						registrations.remove(fields.get("_path"));
					}
				}
				answer = account.act(name, args, fields);
			}
			switch (route.kind) {
			case FEED:
				byte[] body = feed(route, args);
				if (body != null) {
					body = account.feed(name, args, body);
				}
				if (body == null) {
					send(ex, 404, "text/plain", "no data file: " + route.file + ".plist");
				} else {
					send(ex, 200, "text/xml; charset=UTF-8", body);
				}
				break;
			case ACTION:
				send(ex, 200, "text/plain", answer == null ? "true" : answer);
				break;
			case PAGE:
				if (name.endsWith("_login") && !path.contains("/done")) {
					// The login web views wait for a URL carrying access_token (FoursquareLogin), or
					// fbuid and session (FacebookLogin).
					ex.getResponseHeaders().set("Location", name.equals("facebook_login")
							? "/facebook_login/done?fbuid=100001&session=standin-session"
							: "/foursquare_login/done?access_token=standin-token");
					send(ex, 302, "text/plain", "");
				} else {
					send(ex, 200, "text/html; charset=UTF-8", "<html><body><h1>" + escape(name) + "</h1><p>"
							+ escape(String.join("/", args)) + "</p></body></html>");
				}
				break;
			case IMAGE:
				send(ex, 200, "image/png", png(path.hashCode()));
				break;
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	@SuppressWarnings("unchecked")
	private byte[] feed(Route route, List<String> args) throws Exception {
		File file = new File(dataDir, route.file + ".plist");
		if (!file.isFile()) {
			return null;
		}
		byte[] raw = Files.readAllBytes(file.toPath());
		if (!route.rewrites()) {
			return raw;
		}
		Map<String, Object> root = (Map<String, Object>) readPlist(raw);
		List<Object> rows = new ArrayList<Object>();
		if (root.get(route.listKey) instanceof List) {
			rows.addAll((List<Object>) root.get(route.listKey));
		}
		if (route.appendFrom != null) {
			List<Map<String, String>> kept = posts(route.appendFrom);
			for (int i = 0; i < kept.size(); i++) {
				Map<String, Object> row = route.rowMaker.row(this, kept.get(i), i, args);
				if (row != null) {
					rows.add(row);
				}
			}
		}
		if (route.idArg >= 0) {
			String id = arg(args, route.idArg);
			rows.removeIf(row -> id == null || !(id.equals(value(row, "guid")) || id.equals(value(row, "id"))));
		}
		for (int i = 0; i < route.whereKeys.size(); i++) {
			String key = route.whereKeys.get(i);
			String want = arg(args, route.whereArgs.get(i));
			rows.removeIf(row -> want == null || !want.equalsIgnoreCase(value(row, key)));
		}
		if (route == ROUTES.get("music") && "nolock".equals(arg(args, 2))) {
			rows.removeIf(row -> "1".equals(value(row, "hidden")));
		}
		String category = arg(args, route.catArg);
		if (category != null && !category.isEmpty() && !category.equals("0") && !category.equals("null")
				&& rows.stream().anyMatch(row -> value(row, "category_id") != null)) {
			List<String> categories = categoryIds(category);
			rows.removeIf(row -> !categories.contains(value(row, "category_id")));
		}
		String query = arg(args, route.searchQueryArg);
		if (query != null) {
			String type = arg(args, route.searchTypeArg);
			rows.removeIf(row -> !("all".equals(type) || String.valueOf(type).equals(value(row, "type")))
					|| value(row, "body") == null || !value(row, "body").toLowerCase().contains(query.toLowerCase()));
		}
		if (route.newsCounts) {
			root.put("o_cnt", count(rows, "official", null));
			root.put("t_cnt", count(rows, "twitter", null));
			root.put("r_cnt", count(rows, "twitter", "reply"));
			root.put("b_cnt", count(rows, "buzz", null));
		}
		String match = arg(args, route.matchArg);
		if (route.threadKey != null) {
			for (Object row : rows) {
				String id = value(row, "id");
				((Map<String, Object>) row).put("replies",
						String.valueOf(rows.stream().filter(r -> id != null && id.equals(value(r, "parent_id"))).count()));
				if (id != null && id.equals(match)) {
					root.put(route.threadKey, row);
				}
			}
		}
		if (match != null) {
			rows.removeIf(row -> value(row, route.matchKey) != null && !match.equals(value(row, route.matchKey)));
		}
		String address = arg(args, route.addressArg);
		if (route.addressArg >= 0) {
			rows.removeIf(row -> address == null || !address.trim().equalsIgnoreCase(value(row, "address")));
		}
		String lat = arg(args, route.latArg);
		String lon = arg(args, route.latArg + 1);
		if (lat != null && lon != null && lat.matches(NUMBER) && lon.matches(NUMBER)) {
			Map<Object, Double> km = new IdentityHashMap<Object, Double>();
			for (Object row : rows) {
				String rowLat = value(row, "lat");
				String rowLon = value(row, "lon");
				km.put(row, rowLat != null && rowLon != null && rowLat.matches(NUMBER) && rowLon.matches(NUMBER)
						? distanceKm(Double.parseDouble(lat), Double.parseDouble(lon), Double.parseDouble(rowLat),
								Double.parseDouble(rowLon))
						: Double.MAX_VALUE);
			}
			rows.removeIf(row -> km.get(row) > NEAR_KM);
			rows.sort((a, b) -> Double.compare(km.get(a), km.get(b)));
		}
		int total = rows.size();
		String page = arg(args, route.pageArg);
		if (page != null && page.matches("\\d+") && route.pageSize > 0) {
			int from = Math.min(rows.size(), Math.max(0, (Integer.parseInt(page) - 1) * route.pageSize));
			rows = new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + route.pageSize)));
		} else if (page != null && page.matches("\\d+") && Integer.parseInt(page) > 1) {
			rows.clear();
		}
		if (route.asDict != null) {
			root = new LinkedHashMap<String, Object>();
			if (!rows.isEmpty()) {
				root.put(route.asDict, rows.get(0));
			}
		} else {
			root.put(route.listKey, rows);
			if (root.containsKey("total")) {
				root.put("total", String.valueOf(total));
			}
		}
		return writePlist(root);
	}

	/**
	 * The category id and the ids of the categories under it in categories.plist's tree (by
	 * parent_id).
	 */
	private List<String> categoryIds(String id) throws Exception {
		List<String> ids = new ArrayList<String>(Collections.singletonList(id));
		List<Object> tree = Account.list(account.file("categories"), "categories");
		for (int i = 0; i < ids.size(); i++) {
			for (Object row : tree) {
				if (ids.get(i).equals(value(row, "parent_id")) && !ids.contains(value(row, "id"))) {
					ids.add(value(row, "id"));
				}
			}
		}
		return ids;
	}

	/**
	 * A comment kept from comments_post, as a comments row (comments_post path:
	 * band/type/item/parent/device); the feed keeps it when it is of the requested type and item.
	 */
	private Map<String, Object> commentRow(Map<String, String> post, int index, List<String> args) {
		String[] postArgs = post.get("_path").split("/", -1);
		if (postArgs.length < 4) {
			return null;
		}
		String id = String.valueOf(1001 + index);
		String image = post.containsKey("image") ? imageUrl("comment-" + id) : "";
		String device = post.containsKey("device_id") ? post.get("device_id") : postArgs.length > 4 ? postArgs[4] : "";
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", id);
		row.put("type_id", postArgs[1]);
		row.put("body", orEmpty(post.get("body")));
		row.put("device_id", device);
		row.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		row.put("parent_id", postArgs[3]);
		row.put("item_id", postArgs[2]);
		row.put("app_id", postArgs[0]);
		row.put("imgpath", image);
		row.put("lat", orEmpty(post.get("lat")));
		row.put("lon", orEmpty(post.get("lon")));
		row.put("replies", "0");
		row.put("timeago", "just now");
		row.put("nickname", "Fan");
		row.put("user_id", device);
		row.put("guid", id);
		row.put("profile_image", imageUrl("fan"));
		row.put("thumbnail", image);
		row.put("fullsize", image);
		return row;
	}

	/**
	 * A going user kept from post_going (path: device/show), when it is for the requested show
	 * (tours_going_users path: band/show) and the device did not post it before.
	 */
	private Map<String, Object> goingRow(Map<String, String> post, int index, List<String> args) {
		String[] postArgs = post.get("_path").split("/", -1);
		if (postArgs.length < 2 || args.size() < 2 || !postArgs[1].equals(args.get(1))) {
			return null;
		}
		List<Map<String, String>> kept = posts("post_going");
		for (int i = 0; i < index; i++) {
			if (post.get("_path").equals(kept.get(i).get("_path"))) {
				return null;
			}
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("nickname", "Fan");
		row.put("id", postArgs[0]);
		row.put("tw_image", "");
		row.put("fb_image", "");
		row.put("profile_image", imageUrl("fan"));
		return row;
	}

	/**
	 * A photo kept from post_show_photos (path: band/show/device) with its image part, as a
	 * show_photos row when it is for the requested show (show_photos path: band/show/device).
	 */
	private Map<String, Object> showPhotoRow(Map<String, String> post, int index, List<String> args) {
		String[] postArgs = post.get("_path").split("/", -1);
		if (postArgs.length < 3 || args.size() < 2 || !postArgs[1].equals(args.get(1)) || !post.containsKey("image")) {
			return null;
		}
		String id = String.valueOf(1001 + index);
		String image = imageUrl("showphoto-" + id);
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", id);
		row.put("guid", "showphoto-" + id);
		row.put("entity_id", postArgs[1]);
		row.put("show_id", postArgs[1]);
		row.put("imgpath", image);
		row.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		row.put("caption", "");
		row.put("device_id", postArgs[2]);
		row.put("width", "32");
		row.put("height", "32");
		row.put("comments", "0");
		row.put("thumbnail", image);
		row.put("fullsize", image);
		return row;
	}

	private static final String NUMBER = "-?\\d+(\\.\\d+)?";

	/** Great-circle distance in km. */
	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The number of rows of the type (and twitter_type, when given), as a string. */
	private static String count(List<Object> rows, String type, String twitterType) {
		return String.valueOf(rows.stream().filter(row -> type.equals(value(row, "type"))
				&& (twitterType == null || twitterType.equals(value(row, "twitter_type")))).count());
	}

	private String imageUrl(String name) {
		return "http://localhost:" + port + "/img/" + name + ".png";
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private static String arg(List<String> args, int index) {
		return index >= 0 && index < args.size() ? args.get(index) : null;
	}

	@SuppressWarnings("unchecked")
	private static String value(Object row, String key) {
		Object v = row instanceof Map ? ((Map<String, Object>) row).get(key) : null;
		return v instanceof String ? (String) v : null;
	}

	/** Query parameters, then the form-urlencoded or multipart body. */
	private static Map<String, String> readFields(HttpExchange ex) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), fields);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type, fields);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), fields);
		}
		return fields;
	}

	private static void parseForm(String form, Map<String, String> fields) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** Text parts become fields; a file part maps its name to its size in bytes. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> fields) {
		String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		// ISO-8859-1 keeps one char per byte, so file bytes survive the split.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String value = part.substring(headerEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			Matcher name = NAME.matcher(headers);
			if (!name.find()) {
				continue;
			}
			if (FILENAME.matcher(headers).find()) {
				fields.put(name.group(1), String.valueOf(value.length()));
			} else {
				fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	/** Reads an XML plist into Map (dict), List (array) and String (every other value). */
	static Object readPlist(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element plist = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		return plistValue(children(plist).get(0));
	}

	private static Object plistValue(Element e) {
		String tag = e.getTagName();
		if (tag.equals("dict")) {
			Map<String, Object> dict = new LinkedHashMap<String, Object>();
			List<Element> items = children(e);
			for (int i = 0; i + 1 < items.size(); i += 2) {
				dict.put(items.get(i).getTextContent(), plistValue(items.get(i + 1)));
			}
			return dict;
		}
		if (tag.equals("array")) {
			List<Object> array = new ArrayList<Object>();
			for (Element item : children(e)) {
				array.add(plistValue(item));
			}
			return array;
		}
		if (tag.equals("true") || tag.equals("false")) {
			return tag;
		}
		return e.getTextContent();
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** Writes an XML plist; every leaf becomes a string. */
	static byte[] writePlist(Object root) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		sb.append("<plist version=\"1.0\">\n");
		writeValue(sb, root, "");
		sb.append("</plist>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private static void writeValue(StringBuilder sb, Object value, String indent) {
		if (value instanceof Map) {
			sb.append(indent).append("<dict>\n");
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				sb.append(indent).append("\t<key>").append(escape(entry.getKey())).append("</key>\n");
				writeValue(sb, entry.getValue(), indent + "\t");
			}
			sb.append(indent).append("</dict>\n");
		} else if (value instanceof List) {
			sb.append(indent).append("<array>\n");
			for (Object item : (List<Object>) value) {
				writeValue(sb, item, indent + "\t");
			}
			sb.append(indent).append("</array>\n");
		} else {
			sb.append(indent).append("<string>").append(escape(String.valueOf(value))).append("</string>\n");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A 32x32 PNG of one colour taken from seed. */
	private static byte[] png(int seed) throws IOException {
		int size = 32;
		byte[] pixels = new byte[size * (1 + size * 3)];
		for (int y = 0; y < size; y++) {
			int row = y * (1 + size * 3);
			for (int x = 0; x < size; x++) {
				pixels[row + 1 + x * 3] = (byte) (seed >> 16);
				pixels[row + 2 + x * 3] = (byte) (seed >> 8);
				pixels[row + 3 + x * 3] = (byte) seed;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(pixels);
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] header = { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 };
		chunk(out, "IHDR", header);
		chunk(out, "IDAT", compressed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.write(intBytes(data.length));
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.write(intBytes((int) crc.getValue()));
	}

	private static byte[] intBytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
