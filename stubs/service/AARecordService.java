package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the app's web service (services/AARecord.asmx), in memory, over HTTP: it answers
 * each method that NetClient posts to. Requests are form-encoded, replies are one URL-encoded value
 * a line, as the Connect2CS stand-in reads them. Calls with a wrong uid/pwd pair get an empty reply.
 */
public class AARecordService {
	public static class User {
		public int id, limits = -1, groupID = -1, notifyType;
		public String nick, password, name, email, room, phone, expiryDate, comment;
	}

	public static class Group {
		public int id, billBuildDay;
		public String name, addr, buildDate, lastBillDate, comment;
	}

	public static class Record {
		public int id, num, inputDataUserID, payUserID, isBuildBill, groupID;
		public double singlePrice, totalValue;
		public String name, buildTime, comment, sharePeople;
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	public final Map<Integer, Record> records = new LinkedHashMap<Integer, Record>();
	private int nextId = 1;
	private HttpServer server;

	public static AARecordService start(int port) throws IOException {
		AARecordService s = new AARecordService();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/services/AARecord.asmx/", s::handle);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = new HashMap<String, List<String>>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<String>())
						.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String path = ex.getRequestURI().getPath();
		List<Object> out = new ArrayList<Object>();
		try {
			call(path.substring(path.lastIndexOf('/') + 1), p, out);
		} catch (RuntimeException e) {
			out.clear();
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : out)
			sb.append(URLEncoder.encode(o == null ? "" : String.valueOf(o), StandardCharsets.UTF_8)).append('\n');
		byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String str(Map<String, List<String>> p, String k) {
		List<String> v = p.get(k);
		return v == null ? "" : v.get(0);
	}

	private static int num(Map<String, List<String>> p, String k) {
		String v = str(p, k);
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	private User byNick(String nick) {
		for (User u : users.values())
			if (u.nick.equals(nick))
				return u;
		return null;
	}

	private static boolean isManager(User u, int gid) {
		return u.groupID == gid && gid > 0 && (u.limits == 0 || u.limits == 1);
	}

	private static boolean isMember(User u, int gid) {
		return u.groupID == gid && gid > 0 && u.limits >= 0 && u.limits <= 2;
	}

	private synchronized void call(String m, Map<String, List<String>> p, List<Object> out) {
		if (m.equals("login")) {
			User u = byNick(str(p, "nick"));
			if (u == null || !u.password.equals(str(p, "pwd"))) {
				out.add(0);
				return;
			}
			out.add(u.id);
			Group g = groups.get(u.groupID);
			if (u.groupID > 0 && g != null) {
				writeGroup(out, g);
				List<User> list = new ArrayList<User>();
				for (User o : users.values())
					if (o.groupID == g.id)
						list.add(o);
				out.add(list.size());
				for (User o : list)
					writeUser(out, o);
			}
			return;
		}
		if (m.equals("search_user")) {
			User u = byNick(str(p, "nick"));
			out.add(u == null ? 0 : u.id);
			return;
		}
		if (m.equals("regist")) {
			if (str(p, "_nick").isEmpty() || byNick(str(p, "_nick")) != null) {
				out.add(0);
				return;
			}
			User u = new User();
			u.id = nextId++;
			u.nick = str(p, "_nick");
			readUser(p, u);
			users.put(u.id, u);
			out.add(u.id);
			return;
		}
		User caller = users.get(num(p, "uid"));
		if (caller == null || !caller.password.equals(str(p, "pwd")))
			return;
		if (m.equals("select_user")) {
			User u = byNick(str(p, "nick"));
			if (u != null)
				writeUser(out, u);
		} else if (m.equals("update_user")) {
			if (byNick(str(p, "_nick")) == caller) {
				readUser(p, caller);
				out.add(1);
			}
		} else if (m.equals("update_user_groupid")) {
			User u = byNick(str(p, "nick"));
			if (u != null && (u == caller || isManager(caller, u.groupID))) {
				u.groupID = num(p, "gid");
				u.limits = num(p, "limit");
				out.add(1);
			}
		} else if (m.equals("insert_group")) {
			Group g = new Group();
			g.id = nextId++;
			readGroup(p, g);
			groups.put(g.id, g);
			caller.groupID = g.id;
			caller.limits = 1;
			out.add(g.id);
		} else if (m.equals("update_group")) {
			Group g = groups.get(num(p, "_id"));
			if (g != null && isManager(caller, g.id)) {
				readGroup(p, g);
				out.add(1);
			}
		} else if (m.equals("delete_group")) {
			if (groups.containsKey(num(p, "id")) && isManager(caller, num(p, "id"))) {
				groups.remove(num(p, "id"));
				out.add(1);
			}
		} else if (m.equals("select_group")) {
			Group g = groups.get(num(p, "id"));
			if (g != null)
				writeGroup(out, g);
		} else if (m.equals("insert_record")) {
			if (isMember(caller, num(p, "_groupID"))) {
				Record r = new Record();
				r.id = nextId++;
				readRecord(p, r);
				records.put(r.id, r);
				out.add(r.id);
			}
		} else if (m.equals("update_record")) {
			Record r = records.get(num(p, "_id"));
			if (r != null && isMember(caller, r.groupID) && isMember(caller, num(p, "_groupID"))) {
				readRecord(p, r);
				out.add(1);
			}
		} else if (m.equals("delete_records")) {
			int n = 0;
			for (String id : p.getOrDefault("ids", new ArrayList<String>())) {
				Record r = records.get(Integer.parseInt(id));
				if (r != null && isMember(caller, r.groupID)) {
					records.remove(r.id);
					n++;
				}
			}
			out.add(n);
		} else if (m.equals("select_records")) {
			int gid = num(p, "groupid");
			if (!isMember(caller, gid))
				return;
			String month = String.format("%d/%02d/", num(p, "year"), num(p, "month"));
			List<Record> list = new ArrayList<Record>();
			for (Record r : records.values())
				if (r.groupID == gid && r.buildTime.startsWith(month))
					list.add(r);
			list.sort((a, b) -> a.buildTime.equals(b.buildTime) ? b.id - a.id : b.buildTime.compareTo(a.buildTime));
			out.add(list.size());
			for (Record r : list) {
				User payer = users.get(r.payUserID);
				out.add(r.id);
				out.add(r.name);
				out.add(r.num);
				out.add(r.singlePrice);
				out.add(r.totalValue);
				out.add(r.buildTime);
				out.add(r.inputDataUserID);
				out.add(r.payUserID);
				out.add(r.comment);
				out.add(r.sharePeople);
				out.add(r.isBuildBill);
				out.add(r.groupID);
				out.add(1);
				out.add(payer == null ? "" : payer.name);
			}
		}
	}

	private static void readUser(Map<String, List<String>> p, User u) {
		u.password = str(p, "_password");
		u.name = str(p, "_name");
		u.email = str(p, "_email");
		u.room = str(p, "_room");
		u.phone = str(p, "_phone");
		u.notifyType = num(p, "_notifyType");
		u.comment = str(p, "_comment");
		if (u.expiryDate == null)
			u.expiryDate = str(p, "_expiryDate");
	}

	private static void writeUser(List<Object> out, User u) {
		out.add(u.id);
		out.add(u.nick);
		out.add("");
		out.add(u.name);
		out.add(u.email);
		out.add(u.room);
		out.add(u.phone);
		out.add(u.limits);
		out.add(u.groupID);
		out.add(u.expiryDate);
		out.add(u.notifyType);
		out.add(u.comment);
	}

	private static void readGroup(Map<String, List<String>> p, Group g) {
		g.name = str(p, "_name");
		g.addr = str(p, "_addr");
		if (g.buildDate == null)
			g.buildDate = str(p, "_buildDate");
		g.lastBillDate = str(p, "_lastBillDate");
		g.billBuildDay = num(p, "_billBuildDay");
		g.comment = str(p, "_comment");
	}

	private static void writeGroup(List<Object> out, Group g) {
		out.add(g.id);
		out.add(g.name);
		out.add(g.addr);
		out.add(g.buildDate);
		out.add(g.lastBillDate);
		out.add(g.billBuildDay);
		out.add(g.comment);
	}

	private static void readRecord(Map<String, List<String>> p, Record r) {
		r.name = str(p, "_name");
		r.num = num(p, "_num");
		r.singlePrice = Double.parseDouble(str(p, "_singlePrice"));
		r.totalValue = Double.parseDouble(str(p, "_totalValue"));
		r.buildTime = str(p, "_buildTime").replace('-', '/');
		r.inputDataUserID = num(p, "_inputDataUserID");
		r.payUserID = num(p, "_payUserID");
		r.comment = str(p, "_comment");
		r.sharePeople = str(p, "_sharePeople");
		r.isBuildBill = num(p, "_isBuildBill");
		r.groupID = num(p, "_groupID");
	}
}
