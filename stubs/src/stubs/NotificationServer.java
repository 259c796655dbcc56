/*
 * Stands in for the messenger notification server (plain TCP, messenger.hotmail.com:1863): VER,
 * CVR, USR SSO (policy and nonce, then OK for a live messenger ticket, 911 otherwise), the profile
 * and mail-data MSG, ADL/RML, presence PUT with NFY to watchers and to every endpoint of the
 * account (the one that sent it included), SDG relayed byte for byte, PNG/QNG, DEL of an endpoint
 * and OUT. One thread per connection; every signed-in connection is one endpoint (account plus
 * machine GUID).
 * Controls (through StandInServers): dropConnections() resets every connection; newMail(...) lets
 * mail arrive in a folder of an account and readMail(...) has mail read or moved elsewhere, each
 * sent as a mail MSG to the account's endpoints.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class NotificationServer implements Runnable {

	/** Client commands whose last token is the byte length of a payload that follows the line. */
	private static final List<String> PAYLOAD_COMMANDS = Arrays.asList("ADL", "RML", "PUT", "SDG", "DEL", "QRY", "UUX");
	private static final Pattern ELEMENT = Pattern.compile("<(s|sep) n=\"(\\w+)\".*?</\\1>", Pattern.DOTALL);
	private static final Pattern STATUS = Pattern.compile("<Status>(\\w+)</Status>");
	private static final Pattern ADDRESS = Pattern.compile("(\\d+):([^;]+)(?:;epid=\\{([0-9a-zA-Z-]+)\\})?");
	private static final int FL = 1;
	private static final int BL = 4;
	private static final int HI = 64;

	private final Accounts accounts;
	private final ServerSocket serverSocket;
	private final List<Endpoint> connections = new ArrayList<Endpoint>();
	/** Signed-in endpoints. Guarded by this. */
	private final List<Endpoint> endpoints = new ArrayList<Endpoint>();
	/** Multi-party conversations ("<guid>@live.com"): member id to Active or Pending. Guarded by this. */
	private final Map<String, Map<String, String>> conversations = new HashMap<String, Map<String, String>>();

	NotificationServer(Accounts accounts, int port) throws IOException {
		this.accounts = accounts;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "stand-in NS");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Endpoint endpoint = new Endpoint(serverSocket.accept());
				synchronized (this) {
					connections.add(endpoint);
				}
				Thread thread = new Thread(endpoint, "stand-in NS connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	void close() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		synchronized (this) {
			for (Endpoint endpoint : connections) {
				endpoint.closeSocket();
			}
		}
	}

	/** Resets every connection, as a failing network would; the server goes on listening. */
	synchronized void dropConnections() {
		for (Endpoint endpoint : connections) {
			try {
				endpoint.socket.setSoLinger(true, 0);
			} catch (IOException ignored) {
			}
			endpoint.closeSocket();
		}
	}

	/** Mail arrives in a folder of the account (ACTIVE is the inbox): a new-mail MSG to each of its endpoints. */
	synchronized void newMail(String id, String fromName, String fromAddress, String subject, String folder) {
		Accounts.Account account = accounts.get(id);
		if ("ACTIVE".equals(folder)) {
			account.unread++;
		}
		mail(account, "text/x-msmsgsemailnotification", "From: " + fromName + "\r\nFrom-Addr: " + fromAddress + "\r\nSubject: " + subject
				+ "\r\nDest-Folder: " + folder + "\r\n");
	}

	/** Mails of a folder are read, or moved out of it, elsewhere: an active-mail MSG with the count to each endpoint. */
	synchronized void readMail(String id, String folder, int count) {
		Accounts.Account account = accounts.get(id);
		if ("ACTIVE".equals(folder)) {
			account.unread = Math.max(0, account.unread - count);
		}
		mail(account, "text/x-msmsgsactivemailnotification", "Src-Folder: " + folder + "\r\nMessage-Delta: " + count + "\r\n");
	}

	private void mail(Accounts.Account account, String contentType, String fields) {
		for (Endpoint e : endpointsOf(account.id)) {
			e.sendPayload("MSG Hotmail Hotmail", ("MIME-Version: 1.0\r\nContent-Type: " + contentType + "; charset=UTF-8\r\n\r\n" + fields)
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Signed-in endpoints of an account. */
	private List<Endpoint> endpointsOf(String id) {
		List<Endpoint> result = new ArrayList<Endpoint>();
		for (Endpoint e : endpoints) {
			if (e.account.id.equals(id)) {
				result.add(e);
			}
		}
		return result;
	}

	/** Endpoints of other accounts that listed this one in their FL and are not blocked by it. */
	private List<Endpoint> watchers(Endpoint of) {
		List<Endpoint> result = new ArrayList<Endpoint>();
		for (Endpoint e : endpoints) {
			if (!e.account.id.equals(of.account.id) && (e.lists.getOrDefault(of.account.id, 0) & FL) != 0
					&& !blocks(of.account.id, e.account.id)) {
				result.add(e);
			}
		}
		return result;
	}

	/** The account's Block or Hide role, or a BL or HI bit that one of its endpoints sent in ADL. */
	private boolean blocks(String id, String other) {
		if (accounts.blocks(id, other)) {
			return true;
		}
		for (Endpoint e : endpointsOf(id)) {
			if ((e.lists.getOrDefault(other, 0) & (BL | HI)) != 0) {
				return true;
			}
		}
		return false;
	}

	/** UBN to the account's endpoints (but one): sync the address book ("ab") or the membership again. */
	synchronized void resync(String id, String type, Endpoint except) {
		for (Endpoint e : endpointsOf(id)) {
			if (e != except) {
				e.sendPayload("UBN " + id + " 1", ("<State><Service type=\"" + type + "\"/></State>").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private boolean othersVisible(Endpoint of) {
		for (Endpoint e : endpointsOf(of.account.id)) {
			if (e != of && e.visible()) {
				return true;
			}
		}
		return false;
	}

	/** NFY PUT or DEL about endpoint from, to endpoint to. */
	private void nfy(Endpoint to, String verb, Endpoint from, String userXml) {
		nfy(to, verb, "1:" + from.account.id + ";epid={" + from.epid + "}", "/user", "application/user+xml", userXml);
	}

	private void nfy(Endpoint to, String verb, String from, String uri, String contentType, String xml) {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		String head = "Routing: 1.0\r\nTo: 1:" + to.account.id + ";epid={" + to.epid + "}\r\nFrom: " + from
				+ "\r\n\r\nReliability: 1.0\r\n\r\nNotification: 1.0\r\nUri: " + uri + "\r\nContent-Type: " + contentType
				+ "\r\nContent-Length: " + body.length + "\r\n\r\n";
		to.sendPayload("NFY " + verb, concat(head.getBytes(StandardCharsets.UTF_8), body));
	}

	/**
	 * NFY PUT of a conversation's roster to every endpoint of one member: the active members, the
	 * recipient last (the client adds unknown users only before its own entry); a pending
	 * recipient is marked Pending.
	 */
	private void roster(String conversation, String recipient) {
		Map<String, String> members = conversations.get(conversation);
		StringBuilder sb = new StringBuilder("<circle><roster><id>IM</id>");
		for (Map.Entry<String, String> m : members.entrySet()) {
			if (!m.getKey().equals(recipient) && "Active".equals(m.getValue())) {
				sb.append("<user><id>1:").append(m.getKey()).append("</id></user>");
			}
		}
		sb.append("<user><id>1:").append(recipient).append("</id>")
				.append("Pending".equals(members.get(recipient)) ? "<state>Pending</state>" : "").append("</user></roster></circle>");
		for (Endpoint e : endpointsOf(recipient)) {
			nfy(e, "PUT", "10:" + conversation, "/circle", "application/circles+xml", sb.toString());
		}
	}

	/** A member leaves a conversation: NFY DEL to the members left; a conversation without members ends. */
	private void leave(String conversation, String member) {
		Map<String, String> members = conversations.get(conversation);
		if (members == null || members.remove(member) == null) {
			return;
		}
		for (String m : members.keySet()) {
			for (Endpoint e : endpointsOf(m)) {
				nfy(e, "DEL", "10:" + conversation, "/circle/roster(IM)/user(1:" + member + ")", "application/circles+xml", "");
			}
		}
		if (members.isEmpty()) {
			conversations.remove(conversation);
		}
	}

	/** The endpoint's presence to its watchers (PUT, or DEL when it is hidden) and to all its account's endpoints, itself included. */
	private void publish(Endpoint from) {
		for (Endpoint w : watchers(from)) {
			if (from.visible()) {
				nfy(w, "PUT", from, from.presence(false));
			} else {
				nfy(w, "DEL", from, from.offline(!othersVisible(from)));
			}
		}
		for (Endpoint o : endpointsOf(from.account.id)) {
			nfy(o, "PUT", from, from.presence(true));
		}
	}

	/** The endpoint leaves: NFY DEL to watchers and to its own other endpoints. */
	private void unpublish(Endpoint from) {
		endpoints.remove(from);
		for (Endpoint w : watchers(from)) {
			nfy(w, "DEL", from, from.offline(!othersVisible(from)));
		}
		for (Endpoint o : endpointsOf(from.account.id)) {
			nfy(o, "DEL", from, from.offline(false));
		}
		if (endpointsOf(from.account.id).isEmpty()) {
			for (String conversation : new ArrayList<String>(conversations.keySet())) {
				leave(conversation, from.account.id);
			}
		}
	}

	private static Map<String, String> headers(String block) {
		Map<String, String> result = new HashMap<String, String>();
		for (String line : block.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				result.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		return result;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** One connection; after USR OK, one endpoint of an account. */
	private final class Endpoint implements Runnable {
		private final Socket socket;
		private final OutputStream out;
		private String user;
		Accounts.Account account;
		String epid;
		/** The IM list bits this endpoint sent in ADL/RML, by contact id. */
		final Map<String, Integer> lists = new HashMap<String, Integer>();
		/** The last s and sep elements of its presence PUT, by n (IM, PE, PD, ...), as sent. */
		private final Map<String, String> services = new LinkedHashMap<String, String>();
		private final Map<String, String> endpointServices = new LinkedHashMap<String, String>();
		private String status;

		Endpoint(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new BufferedOutputStream(socket.getOutputStream());
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				String line;
				while ((line = readLine(in)) != null) {
					String[] tokens = line.split(" ");
					byte[] payload = null;
					if (PAYLOAD_COMMANDS.contains(tokens[0])) {
						payload = new byte[Integer.parseInt(tokens[tokens.length - 1])];
						in.readFully(payload);
					}
					StandInServers.log("NS " + (account == null ? "?" : account.id) + " > " + line);
					if (!handle(tokens, payload)) {
						break;
					}
				}
			} catch (IOException e) {
				StandInServers.log("NS connection ended: " + e);
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				synchronized (NotificationServer.this) {
					connections.remove(this);
					if (endpoints.contains(this)) {
						unpublish(this);
					}
				}
				closeSocket();
			}
		}

		/** False to close the connection. */
		private boolean handle(String[] tokens, byte[] payload) {
			String trId = tokens.length > 1 ? tokens[1] : "0";
			switch (tokens[0]) {
			case "VER":
				List<String> offered = Arrays.asList(tokens).subList(Math.min(2, tokens.length), tokens.length);
				String protocol = offered.contains("MSNP21") ? "MSNP21" : null;
				for (int i = 0; protocol == null && i < offered.size(); i++) {
					protocol = offered.get(i).startsWith("MSNP") ? offered.get(i) : null;
				}
				if (protocol == null) {
					return false;
				}
				send("VER " + trId + " " + protocol);
				return true;
			case "CVR":
				// The same version numbers and loopback addresses are sent whatever client version
				// the CVR line names. The real server answers with values that depend on the
				// client's version.
				send("CVR " + trId + " 15.4.3502.0922 15.4.3502.0922 15.4.3502.0922 http://127.0.0.1/ http://127.0.0.1/");
				return true;
			case "USR":
				return usr(trId, tokens);
			case "PNG":
				// The reply is always a fixed 50 seconds. This stub never sends a CHL challenge,
				// unlike the real server, which does.
				send("QNG 50");
				return true;
			case "OUT":
				return false;
			default:
				break;
			}
			synchronized (NotificationServer.this) {
				if (!endpoints.contains(this)) {
					send("911 " + trId);
					return false;
				}
				String text = new String(payload == null ? new byte[0] : payload, StandardCharsets.UTF_8);
				switch (tokens[0]) {
				case "ADL":
					send("ADL " + trId + " OK");
					changeLists(text, true);
					break;
				case "RML":
					send("RML " + trId + " OK");
					changeLists(text, false);
					break;
				case "PUT":
					put(trId, text);
					break;
				case "SDG":
					if (text.contains("Signal/ForceAbchSync")) {
						resync(account.id, "membership", this);
					}
					relay(payload);
					break;
				case "DEL":
					del(trId, text);
					break;
				case "QRY":
					// The challenge answer in the QRY payload is never checked, and the reply is
					// always success. The real server verifies the answer and drops a client that
					// gets it wrong.
					send("QRY " + trId);
					break;
				// UUX is read with its payload but then falls through to this branch, so it gets
				// no reply at all. The real server acknowledges UUX.
				default:
					StandInServers.log("NS ignores " + tokens[0]);
				}
				return true;
			}
		}

		/** USR SSO I: policy and nonce. USR SSO S ticket response {guid}: OK, profile and mail data; or 911. */
		private boolean usr(String trId, String[] tokens) {
			if (tokens.length == 5 && "I".equals(tokens[3])) {
				user = tokens[4].toLowerCase();
				send("USR " + trId + " SSO S MBI_KEY_OLD " + accounts.randomBase64(48));
				return true;
			}
			Accounts.Account ticketAccount = tokens.length >= 7 && "S".equals(tokens[3]) ? accounts.byMessengerTicket(tokens[4]) : null;
			if (ticketAccount == null || !ticketAccount.id.equals(user) || account != null) {
				send("911 " + trId);
				return false;
			}
			synchronized (NotificationServer.this) {
				account = ticketAccount;
				epid = tokens[tokens.length - 1].replace("{", "").replace("}", "").toLowerCase();
				for (Endpoint old : endpointsOf(account.id)) {
					if (old.epid.equals(epid)) {
						// the same machine signs in again: the new connection replaces the old one
						endpoints.remove(old);
						old.closeSocket();
					}
				}
				endpoints.add(this);
			}
			send("USR " + trId + " OK " + account.id + " 1 0");
			sendPayload("MSG Hotmail Hotmail", ("MIME-Version: 1.0\r\nContent-Type: text/x-msmsgsprofile; charset=UTF-8\r\n"
					+ "Inbox-Unread: " + account.unread + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			sendPayload("MSG Hotmail Hotmail", ("MIME-Version: 1.0\r\nContent-Type: text/x-msmsgsinitialmdatanotification; charset=UTF-8\r\n\r\n"
					+ "Mail-Data: <MD><E><I>" + account.unread + "</I><IU>" + account.unread + "</IU><O>0</O><OU>0</OU></E></MD>\r\n")
					.getBytes(StandardCharsets.UTF_8));
			return true;
		}

		/**
		 * ADL adds list bits, RML removes them (IM service, passport ids). A contact newly in FL gets
		 * the presence of that contact's visible endpoints; one taken out of FL goes offline here.
		 * The owner's own entry asks for the presence of its other endpoints.
		 */
		private void changeLists(String ml, boolean add) {
			NodeList domains;
			try {
				domains = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new java.io.ByteArrayInputStream(ml.getBytes(StandardCharsets.UTF_8)))
						.getElementsByTagName("d");
			} catch (Exception e) {
				StandInServers.log("NS unreadable list: " + ml);
				return;
			}
			if (ml.contains("<c n=\"fb\"")) {
				// the Facebook network: signed in on ADL, out on RML; type 0, as a Facebook (13) sender would be taken for a contact
				nfy(this, "PUT", "0:fb", "/network", "application/network+xml",
						"<network><status>" + (add ? "SignedIn" : "SignedOut") + "</status></network>");
			}
			for (int i = 0; i < domains.getLength(); i++) {
				Element d = (Element) domains.item(i);
				NodeList contacts = d.getElementsByTagName("c");
				for (int j = 0; j < contacts.getLength(); j++) {
					Element c = (Element) contacts.item(j);
					String id = (c.getAttribute("n") + "@" + d.getAttribute("n")).toLowerCase();
					int bits = 0;
					NodeList services = c.getElementsByTagName("s");
					for (int k = 0; k < services.getLength(); k++) {
						Element s = (Element) services.item(k);
						if ("IM".equals(s.getAttribute("n"))) {
							bits = Integer.parseInt(s.getAttribute("l"));
						}
					}
					if (id.equals(account.id)) {
						for (Endpoint o : endpointsOf(id)) {
							if (add && o != this && o.visible()) {
								nfy(this, "PUT", o, o.presence(true));
							}
						}
						continue;
					}
					int old = lists.getOrDefault(id, 0);
					int now = add ? old | bits : old & ~bits;
					lists.put(id, now);
					if ((bits & (BL | HI)) != 0) {
						// blocked or unblocked: the contact's watching endpoints lose or get this account's presence
						boolean blocked = blocks(account.id, id);
						for (Endpoint w : endpointsOf(id)) {
							for (Endpoint mine : (w.lists.getOrDefault(account.id, 0) & FL) != 0 ? endpointsOf(account.id) : new ArrayList<Endpoint>()) {
								if (mine.visible()) {
									nfy(w, blocked ? "DEL" : "PUT", mine, blocked ? mine.offline(true) : mine.presence(false));
								}
							}
						}
					}
					if ((old & FL) == 0 && (now & FL) != 0 && !blocks(id, account.id)) {
						for (Endpoint e : endpointsOf(id)) {
							if (e.visible()) {
								nfy(this, "PUT", e, e.presence(false));
							}
						}
					} else if ((old & FL) != 0 && (now & FL) == 0) {
						for (Endpoint e : endpointsOf(id)) {
							nfy(this, "DEL", e, e.offline(true));
						}
					}
				}
			}
		}

		/** Presence PUT (Uri /user): keeps the s and sep elements as sent and publishes them. */
		private void put(String trId, String text) {
			String[] blocks = text.split("\r\n\r\n", 4);
			String body = blocks.length == 4 ? blocks[3] : "";
			String to = String.valueOf(headers(blocks[0]).get("To"));
			if (to.startsWith("10:")) {
				conversation(trId, to, body);
				return;
			}
			Matcher m = ELEMENT.matcher(body);
			while (m.find()) {
				(m.group(1).equals("s") ? services : endpointServices).put(m.group(2), m.group());
			}
			Matcher s = STATUS.matcher(services.getOrDefault("IM", ""));
			if (s.find()) {
				status = s.group(1);
			}
			send("PUT " + trId + " OK 0");
			publish(this);
		}

		/**
		 * Multi-party PUT: create (the all-zero id) answers with the new id in From and the
		 * roster; invite (;path=IM) marks users pending and sends them the roster; join makes the
		 * user active and sends every member the roster.
		 */
		private void conversation(String trId, String to, String body) {
			String id = to.substring(3).split(";")[0].toLowerCase();
			if (id.startsWith("00000000-0000-0000-0000-000000000000@")) {
				String created = java.util.UUID.randomUUID() + "@live.com";
				conversations.put(created, new LinkedHashMap<String, String>());
				conversations.get(created).put(account.id, "Active");
				sendPayload("PUT " + trId + " OK", ("Routing: 1.0\r\nTo: 1:" + account.id + ";epid={" + epid + "}\r\nFrom: 10:" + created
						+ "\r\n\r\nReliability: 1.0\r\n\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				roster(created, account.id);
				return;
			}
			send("PUT " + trId + " OK 0");
			Map<String, String> members = conversations.get(id);
			if (members == null) {
				return;
			}
			Matcher user = Pattern.compile("<id>\\d+:([^<]+)</id>").matcher(body);
			while (user.find()) {
				String member = user.group(1).toLowerCase();
				if (to.contains(";path=IM")) {
					members.putIfAbsent(member, "Pending");
					roster(id, member);
				} else {
					members.put(member, "Active");
					for (Map.Entry<String, String> m : members.entrySet()) {
						if ("Active".equals(m.getValue())) {
							roster(id, m.getKey());
						}
					}
				}
			}
		}

		/** SDG: the same bytes to the To user's endpoints (only the one named by epid, if any), never to the sender; no reply. */
		private void relay(byte[] payload) {
			String routing = new String(payload, StandardCharsets.ISO_8859_1).split("\r\n\r\n", 2)[0];
			Matcher to = ADDRESS.matcher(String.valueOf(headers(routing).get("To")));
			if (!to.lookingAt()) {
				return;
			}
			List<String> users = new ArrayList<String>();
			Map<String, String> members = conversations.get(to.group(2).toLowerCase());
			if ("10".equals(to.group(1)) && members != null) {
				for (Map.Entry<String, String> m : members.entrySet()) {
					if ("Active".equals(m.getValue())) {
						users.add(m.getKey());
					}
				}
			} else {
				users.add(to.group(2).toLowerCase());
			}
			for (String user : users) {
				for (Endpoint e : endpointsOf(user)) {
					if (e != this && (to.group(3) == null || to.group(3).equalsIgnoreCase(e.epid))) {
						e.sendPayload("SDG 0", payload);
					}
				}
			}
		}

		/** DEL of an endpoint: its own (OUT follows) or another endpoint of the same account; or leaving a conversation. */
		private void del(String trId, String text) {
			send("DEL " + trId + " OK");
			String[] blocks = text.split("\r\n\r\n", 4);
			Matcher leaving = Pattern.compile("^/circle/roster\\(IM\\)/user\\(\\d+:([^)]+)\\)")
					.matcher(blocks.length > 2 ? String.valueOf(headers(blocks[2]).get("Uri")) : "");
			if (leaving.find()) {
				leave(String.valueOf(headers(blocks[0]).get("To")).substring(3).split(";")[0].toLowerCase(), leaving.group(1).toLowerCase());
				return;
			}
			Matcher m = Pattern.compile("epid=\"\\{([0-9a-zA-Z-]+)\\}\"").matcher(text);
			if (!m.find()) {
				return;
			}
			String target = m.group(1).toLowerCase();
			if (target.equals(epid)) {
				unpublish(this);
				return;
			}
			for (Endpoint o : endpointsOf(account.id)) {
				if (o.epid.equals(target)) {
					// it signs itself out on this; its connection is dropped soon after in any case
					nfy(o, "DEL", this, "<user><sep n=\"IM\" epid=\"{" + target + "}\"/></user>");
					Thread drop = new Thread(() -> {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ignored) {
						}
						o.closeSocket();
					});
					drop.setDaemon(true);
					drop.start();
				}
			}
		}

		boolean visible() {
			return status != null && !"HDN".equals(status);
		}

		/** The user document for NFY PUT: IM first, PD only for the account's own endpoints. */
		String presence(boolean withPD) {
			StringBuilder sb = new StringBuilder("<user>").append(services.getOrDefault("IM", ""));
			sb.append(services.getOrDefault("PE", "<s n=\"PE\"><FriendlyName>" + Soap.escape(account.name) + "</FriendlyName><PSM></PSM></s>"));
			for (Map.Entry<String, String> e : services.entrySet()) {
				if (!"IM".equals(e.getKey()) && !"PE".equals(e.getKey())) {
					sb.append(e.getValue());
				}
			}
			for (Map.Entry<String, String> e : endpointServices.entrySet()) {
				if (withPD || !"PD".equals(e.getKey())) {
					sb.append(e.getValue().replaceFirst("^<sep n=\"(\\w+)\"", "<sep n=\"$1\" epid=\"{" + epid + "}\""));
				}
			}
			return sb.append("</user>").toString();
		}

		/** The user document for NFY DEL; with the IM status only when the user has no endpoint left. */
		String offline(boolean withStatus) {
			return "<user>" + (withStatus ? "<s n=\"IM\"><Status>FLN</Status></s>" : "") + "<sep n=\"IM\" epid=\"{" + epid
					+ "}\"/><sep n=\"PE\" epid=\"{" + epid + "}\"/></user>";
		}

		void send(String line) {
			write(line, null);
		}

		/** "<command> <length>" and the payload. */
		void sendPayload(String command, byte[] payload) {
			write(command + " " + payload.length, payload);
		}

		private synchronized void write(String line, byte[] payload) {
			StandInServers.log("NS " + (account == null ? "?" : account.id) + " < " + line);
			try {
				out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
				if (payload != null) {
					out.write(payload);
				}
				out.flush();
			} catch (IOException e) {
				closeSocket();
			}
		}

		void closeSocket() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		/** A line up to CRLF, without it; null at the end of the stream. */
		private String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int previous = -1;
			int b;
			while ((b = in.read()) != -1) {
				if (previous == '\r' && b == '\n') {
					byte[] bytes = line.toByteArray();
					return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
				}
				line.write(b);
				previous = b;
			}
			return null;
		}
	}
}
