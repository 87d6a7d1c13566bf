/*
 * Part of the stand-in content server (see ContentServer): the app user's account, kept in memory
 * so that what the user changes shows in the feeds read later.
 */
package contentserver;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The one account of the stand-in server. It starts from the data files (account, friends_*,
 * messages, badges, likes, favorites, checkin_*) and keeps the user's changes: the status and
 * settings, who the user follows and blocks, the messages sent, the badges earned, likes,
 * favourites and check-ins.
 * <p>
 * {@link #act} applies a post or action and gives its answer: "true", or "false" when there is
 * nothing to change (following someone followed or blocked already, unfollowing or unblocking
 * someone who isn't, an empty message or one to a blocked user, a second like).
 * {@link #feed} puts the kept state into a feed before it is served: account (status, settings,
 * counts, following list, earned badges: those whose earned, the date, is not empty), profile
 * (is_friend, is_blocked and the user's name for the requested id, and the user in its followers
 * only while following it), friends_following,
 * friends_blocked, messages_sent, badges and badges_detail, likes/index (the item's count in
 * likes.plist by guid and controller, 0 when it has none, plus the user's like), favorites/index,
 * and the answer of checkin_checkin (the venue's name; the check-in badge, earned now, only on the
 * first check-in).
 */
final class Account {

	private static final String[] SETTINGS = { "direct_messaging", "save_location", "email_updates" };

	private final File dataDir;
	private final String imageBase;
	private boolean loaded;

	private Map<String, Object> user;
	private List<Object> following;
	private List<Object> blocked;
	private List<Object> badges;
	private final List<Object> sent = new ArrayList<Object>();
	private final List<Object> favorites = new ArrayList<Object>();
	private final Set<String> liked = new HashSet<String>();
	private int checkins;
	/** Everyone the data files name, by device id. */
	private final Map<String, Map<String, Object>> people = new LinkedHashMap<String, Map<String, Object>>();

	Account(File dataDir, String imageBase) {
		this.dataDir = dataDir;
		this.imageBase = imageBase;
	}

	/**
	 * Applies what was sent to the endpoint.
	 *
	 * @return the answer of an action, or null when the endpoint answers as before
	 */
	synchronized String act(String name, List<String> args, Map<String, String> fields) throws Exception {
		load();
		String to = arg(args, 2);
		switch (name) {
		case "status_post":
			user.put("status", orEmpty(fields.get("status")));
			return "true";
		case "profile_update":
			if (fields.containsKey("email")) {
				user.put("email", fields.get("email"));
			}
			for (String key : SETTINGS) {
				if (fields.containsKey(key)) {
					user.put(key, "true".equals(fields.get(key)) ? "1" : "0");
				}
			}
			return "true";
		case "friends_add":
			if (find(following, to) != null || find(blocked, to) != null) {
				return "false";
			}
			following.add(person(to));
			return "true";
		case "friends_delete":
			// one user in the path (UserProfile), or the form's delete_ids (FriendsList)
			boolean removed = false;
			for (String id : (to != null ? to : orEmpty(fields.get("delete_ids"))).split(",")) {
				removed |= following.remove(find(following, id));
			}
			return removed ? "true" : "false";
		case "friends_block":
			if (find(blocked, to) != null) {
				return "false";
			}
			following.remove(find(following, to));
			blocked.add(person(to));
			return "true";
		case "friends_unblock":
			return blocked.remove(find(blocked, to)) ? "true" : "false";
		case "messages_post":
			String body = orEmpty(fields.get("body")).trim();
			if (body.isEmpty() || to == null || to.isEmpty() || find(blocked, to) != null) {
				return "false";
			}
			Map<String, Object> message = new LinkedHashMap<String, Object>();
			message.put("id", String.valueOf(1001 + sent.size()));
			message.put("parent_id", orEmpty(arg(args, 3)));
			message.put("device_id", to);
			message.put("nickname", person(to).get("nickname"));
			message.put("profile_image", person(to).get("profile_image"));
			message.put("body", body);
			message.put("created", now());
			message.put("timeago", "just now");
			sent.add(message);
			return "true";
		case "likes":
			// likes/add/band/device/guid/controller
			if (!"add".equals(arg(args, 0))) {
				return null;
			}
			return liked.add(orEmpty(arg(args, 3)) + "/" + orEmpty(arg(args, 4))) ? "true" : "false";
		case "favorites":
			// favorites/add/band/device, with the form's guid and controller
			if (!"add".equals(arg(args, 0))) {
				return null;
			}
			Map<String, Object> favorite = new LinkedHashMap<String, Object>();
			favorite.put("content_guid", orEmpty(fields.get("guid")));
			favorite.put("id", String.valueOf(1001 + favorites.size()));
			favorite.put("created", now());
			favorite.put("controller", orEmpty(fields.get("controller")));
			favorite.put("type", "");
			favorite.put("imgurl", "");
			favorite.put("body", "");
			favorites.add(favorite);
			return "true";
		case "checkin_checkin":
			// checkin_checkin/band/device/service/venue
			checkins++;
			user.put("activity", "Checked in at " + venueName(arg(args, 3)));
			if (checkins == 1) {
				for (Object b : list(file("checkin_checkin"), "badges")) {
					badges.add(badge(map(b)));
				}
			}
			return null;
		default:
			return null;
		}
	}

	/**
	 * @return the feed body with the kept state put in, or the body itself for other feeds
	 */
	synchronized byte[] feed(String name, List<String> args, byte[] body) throws Exception {
		load();
		Map<String, Object> root;
		switch (name) {
		case "account":
			root = map(ContentServer.readPlist(body));
			Map<String, Object> u = new LinkedHashMap<String, Object>(user);
			u.put("following", String.valueOf(following.size()));
			u.put("blocked", String.valueOf(blocked.size()));
			u.put("total_sent", String.valueOf(number(user.get("total_sent")) + sent.size()));
			List<Object> earned = new ArrayList<Object>();
			for (Object b : badges) {
				if (!orEmpty((String) map(b).get("earned")).isEmpty()) {
					earned.add(b);
				}
			}
			u.put("badges_count", String.valueOf(earned.size()));
			u.put("total_badges", String.valueOf(badges.size()));
			u.put("badges", earned);
			root.put("user", u);
			root.put("following_list", following);
			break;
		case "profile":
			root = map(ContentServer.readPlist(body));
			String id = arg(args, 2);
			Map<String, Object> p = map(root.get("user"));
			if (people.containsKey(id)) {
				p.put("device_id", id);
				p.put("guid", id);
				p.put("nickname", people.get(id).get("nickname"));
				p.put("profile_image", people.get(id).get("profile_image"));
			}
			p.put("is_friend", find(following, id) != null ? "1" : "0");
			p.put("is_blocked", find(blocked, id) != null ? "1" : "0");
			if (find(following, id) == null) {
				list(root, "followers_list").remove(find(list(root, "followers_list"), (String) user.get("device_id")));
			}
			break;
		case "friends_following":
		case "friends_blocked":
			root = new LinkedHashMap<String, Object>();
			root.put("friends", name.equals("friends_following") ? following : blocked);
			break;
		case "messages_sent":
			root = new LinkedHashMap<String, Object>();
			root.put("messages", sent);
			break;
		case "badges":
			root = map(ContentServer.readPlist(body));
			map(root.get("user")).put("badges", badges);
			break;
		case "badges_detail":
			root = map(ContentServer.readPlist(body));
			for (Object b : badges) {
				if (String.valueOf(arg(args, 2)).equals(map(b).get("badge_id"))) {
					map(root.get("badge")).put("description", b);
				}
			}
			break;
		case "likes":
			// likes/index/band/device/guid/controller
			String item = orEmpty(arg(args, 3)) + "/" + orEmpty(arg(args, 4));
			int likes = 0;
			for (Object row : list(map(ContentServer.readPlist(body)), "likes")) {
				if (item.equals(map(row).get("guid") + "/" + map(row).get("controller"))) {
					likes = number(map(row).get("likes"));
				}
			}
			root = new LinkedHashMap<String, Object>();
			root.put("likes", String.valueOf(likes + (liked.contains(item) ? 1 : 0)));
			root.put("liked", liked.contains(item) ? "1" : "0");
			break;
		case "favorites":
			root = map(ContentServer.readPlist(body));
			list(root, "favorites").addAll(favorites);
			break;
		case "checkin_checkin":
			root = map(ContentServer.readPlist(body));
			root.put("message", "You checked in at " + venueName(arg(args, 3)) + ".");
			if (checkins != 1) {
				root.put("badges", new ArrayList<Object>());
			}
			break;
		default:
			return body;
		}
		return ContentServer.writePlist(root);
	}

	private void load() throws Exception {
		if (loaded) {
			return;
		}
		loaded = true;
		Map<String, Object> account = file("account");
		user = account.containsKey("user") ? map(account.get("user")) : new LinkedHashMap<String, Object>();
		following = list(file("friends_following"), "friends");
		blocked = list(file("friends_blocked"), "friends");
		Map<String, Object> badgesFile = file("badges");
		badges = list(badgesFile.containsKey("user") ? map(badgesFile.get("user")) : badgesFile, "badges");
		for (String source : new String[] { "friends_followers", "friends_following", "friends_blocked" }) {
			for (Object row : list(file(source), "friends")) {
				people.put(String.valueOf(map(row).get("device_id")), map(row));
			}
		}
		for (Object row : list(file("messages"), "messages")) {
			if (!people.containsKey(map(row).get("device_id"))) {
				people.put(String.valueOf(map(row).get("device_id")), map(row));
			}
		}
	}

	/** A friends row for the device id: the one the data files give, or a plain one. */
	private Map<String, Object> person(String deviceId) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("device_id", deviceId);
		row.put("nickname", deviceId);
		row.put("name", deviceId);
		row.put("profile_image", imageBase + deviceId + ".png");
		row.put("since", now().substring(0, 10));
		if (people.containsKey(deviceId)) {
			for (String key : new String[] { "nickname", "name", "profile_image" }) {
				if (people.get(deviceId).containsKey(key)) {
					row.put(key, people.get(deviceId).get(key));
				}
			}
		}
		return row;
	}

	/** A badges row for a badge a check-in answer gave (name, description, icon). */
	private Map<String, Object> badge(Map<String, Object> given) {
		String id = String.valueOf(badges.size() + 1);
		String icon = orEmpty((String) given.get("icon"));
		Map<String, Object> urls = new LinkedHashMap<String, Object>();
		urls.put("@1x", icon);
		urls.put("@2x", icon);
		Map<String, Object> image = new LinkedHashMap<String, Object>();
		image.put("width", "60");
		image.put("height", "60");
		image.put("urls", urls);
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", id);
		row.put("title", given.get("name"));
		row.put("description", given.get("description"));
		row.put("threshold", "1");
		row.put("imgurl", icon);
		row.put("rule", "checkins");
		row.put("grouping", "fan");
		row.put("url", "");
		row.put("created", now());
		row.put("app_id", "1");
		row.put("badge_id", id);
		row.put("unlocked", "1");
		row.put("permission", "all");
		row.put("earned", now());
		row.put("thumbnail_img", image);
		row.put("large_img", image);
		return row;
	}

	private String venueName(String venueId) throws Exception {
		for (Object venue : list(file("checkin_locations"), "venues")) {
			if (String.valueOf(venueId).equals(map(venue).get("id"))) {
				return String.valueOf(map(venue).get("name"));
			}
		}
		return orEmpty(venueId);
	}

	/** The row of the list whose device_id is the id, or null. */
	private static Object find(List<Object> rows, String id) {
		for (Object row : rows) {
			if (String.valueOf(id).equals(map(row).get("device_id"))) {
				return row;
			}
		}
		return null;
	}

	Map<String, Object> file(String name) throws Exception {
		File f = new File(dataDir, name + ".plist");
		return f.isFile() ? map(ContentServer.readPlist(Files.readAllBytes(f.toPath())))
				: new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	/** The list at the key, put there when missing. */
	@SuppressWarnings("unchecked")
	static List<Object> list(Map<String, Object> dict, String key) {
		if (!(dict.get(key) instanceof List)) {
			dict.put(key, new ArrayList<Object>());
		}
		return (List<Object>) dict.get(key);
	}

	private static int number(Object o) {
		return o instanceof String && ((String) o).matches("\\d+") ? Integer.parseInt((String) o) : 0;
	}

	private static String arg(List<String> args, int index) {
		return index < args.size() ? args.get(index) : null;
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
