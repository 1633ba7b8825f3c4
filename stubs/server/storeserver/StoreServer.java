/*
 * A small working replacement for the store server that the catalit client talks to (JDK only). It answers the
 * paths, form fields, XML roots, attributes, error codes and download headers that CatalitClient, ReadCatalitClient
 * and LoadPartnersAsyncTask use, from its own data (data/catalog.xml, data/partners.json) and in-memory state:
 * users and sessions, purchases, folders, reviews, bookmarks with locks, devices and push events, orders.
 * Everything that pays (cards, mobile commerce, in-app purchases, coupons) is declined or unknown unless a test's
 * own call sets otherwise (setNextPaymentAccepted, addCoupon, setBalance, setSubscription).
 * http and https share one 127.0.0.1 port: a front reads the first byte and pipes the connection to an internal
 * HttpsServer when it is 0x16 (a TLS handshake), else to an internal HttpServer.
 */
package storeserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import storeserver.Catalog.Author;
import storeserver.Catalog.Book;

public class StoreServer {

	private static final String AUTH_FAIL = "<catalit-authorization-failed/>";
	private static final String REPEAT_PURCHASE = "Вы пытаетесь повторно приобрести книгу";
	private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	static class User {
		int id;
		String login, password, mail = "", first = "", middle = "", last = "", phone = "", www = "", city = "", birthDay = "", male = "";
		double balance;
		boolean canRebill;
		Date subscription;
		final Map<Long, Integer> books = new LinkedHashMap<>(); // hub -> folder (-1 shelf, 0 archive)
		final Map<Integer, Integer> taken = new HashMap<>(); // collection -> books taken from it
	}

	static class Order {
		User user;
		int sum;
		String state = "pending";
	}

	static class Marks {
		String lock = "";
		final List<Element> selections = new ArrayList<>();
	}

	static class Review {
		int id, user;
		String art, person, login, added, caption, text;
	}

	private final Catalog catalog;
	private final File keyStore;
	private final SecureRandom random = new SecureRandom();
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final Map<String, Order> orders = new HashMap<>();
	private final Map<String, Marks> marks = new HashMap<>();
	private final List<Review> reviews = new ArrayList<>();
	private final Map<String, Double> coupons = new HashMap<>();
	private final Map<String, Set<Integer>> couponUsers = new HashMap<>();
	private final List<String> devices = Collections.synchronizedList(new ArrayList<>());
	private final List<String> pushEvents = Collections.synchronizedList(new ArrayList<>());
	private final List<String> recoveryMails = Collections.synchronizedList(new ArrayList<>());
	private boolean nextPaymentAccepted;
	private String nextFileType;
	private Date serverTime;
	private int nextId = 5100;

	private HttpServer http;
	private HttpsServer https;
	private ServerSocket front;
	private ExecutorService pool;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();

	public StoreServer(File dataDir, File keyStore) throws Exception {
		this.catalog = new Catalog(dataDir);
		this.keyStore = keyStore;
		for (Element e : Catalog.all(catalog.dataRoot, "user")) {
			User u = new User();
			u.id = Integer.parseInt(e.getAttribute("id"));
			u.login = e.getAttribute("login");
			u.password = e.getAttribute("password");
			u.mail = e.getAttribute("mail");
			u.first = e.getAttribute("first");
			u.last = e.getAttribute("last");
			u.city = e.getAttribute("city");
			u.balance = Double.parseDouble(e.getAttribute("balance"));
			for (String h : e.getAttribute("books").split(",")) if (!h.isEmpty()) u.books.put(Long.parseLong(h), -1);
			users.add(u);
		}
		for (Element e : Catalog.all(catalog.dataRoot, "review")) {
			Review r = new Review();
			r.id = Integer.parseInt(e.getAttribute("id"));
			r.user = Integer.parseInt(e.getAttribute("user"));
			r.art = e.getAttribute("art");
			r.person = e.getAttribute("person");
			r.login = e.getAttribute("login");
			r.added = e.getAttribute("added");
			r.caption = e.getAttribute("caption");
			r.text = e.getTextContent().trim();
			reviews.add(r);
		}
	}

	/* ---------------- life cycle ---------------- */

	public void start(int port) throws Exception {
		// without it the internal servers' small writes wait for delayed acknowledgements (tens of ms a request)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "store-server");
			t.setDaemon(true);
			return t;
		});
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
		http.createContext("/", ex -> handle(ex, false));
		http.setExecutor(pool);
		http.start();
		if (keyStore != null && keyStore.isFile()) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				ks.load(in, "changeit".toCharArray());
			}
			// the JDK's own provider, whatever provider a test host (Robolectric: Conscrypt) has put first
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			// sets up the JDK's TLS tables now, before a test host puts its provider first
			ssl.createSSLEngine();
			https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", ex -> handle(ex, true));
			https.setExecutor(pool);
			https.start();
		}
		front = new ServerSocket(port, 50, lo);
		pool.execute(() -> {
			while (!front.isClosed()) {
				try {
					Socket s = front.accept();
					pool.execute(() -> pipe(s));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	/** Sends the connection on to the internal https server if it starts a TLS handshake, else to the http one. */
	private void pipe(Socket s) {
		try {
			open.add(s);
			s.setTcpNoDelay(true);
			int b = s.getInputStream().read();
			if (b < 0 || (b == 0x16 && https == null)) {
				s.close();
				return;
			}
			Socket to = new Socket(InetAddress.getLoopbackAddress(), (b == 0x16 ? https : http).getAddress().getPort());
			open.add(to);
			to.setTcpNoDelay(true);
			to.getOutputStream().write(b);
			pool.execute(() -> copy(to, s));
			copy(s, to);
		} catch (IOException e) {
			close(s);
		}
	}

	private void copy(Socket from, Socket to) {
		byte[] buf = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			for (int n; (n = in.read(buf)) >= 0; ) {
				out.write(buf, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			close(to);
		}
		if (from.isOutputShutdown() || to.isClosed()) {
			close(from);
			close(to);
		}
	}

	private void close(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
		open.remove(s);
	}

	public int getPort() {
		return front.getLocalPort();
	}

	/** The host string the client is given for both schemes. */
	public String getHost() {
		return "127.0.0.1:" + getPort();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException ignored) {
		}
		for (Socket s : open) close(s);
		http.stop(0);
		if (https != null) https.stop(0);
		pool.shutdownNow();
	}

	/** Usage: StoreServer [port [dataDir [keyStore]]]; prints the port it listens on. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		File ks = new File(args.length > 2 ? args[2] : "target/generated-test-resources/server.p12");
		StoreServer server = new StoreServer(data, ks);
		server.start(port);
		System.out.println(server.getPort());
		if (!ks.isFile()) System.err.println("no key store at " + ks + ": https is off");
		Thread.currentThread().join();
	}

	/* ---------------- hooks for tests ---------------- */

	public synchronized void setBalance(String login, double sum) {
		user(login).balance = sum;
	}

	public synchronized double getBalance(String login) {
		return user(login).balance;
	}

	/** The next card payment, mobile top-up or in-app purchase is accepted (once); otherwise all are declined. */
	public synchronized void setNextPaymentAccepted(boolean accepted) {
		nextPaymentAccepted = accepted;
	}

	/** The next book download is sent with this content type and no file name (once); null: as usual. */
	public synchronized void setNextFileType(String type) {
		nextFileType = type;
	}

	/** A coupon that adds sum to the balance of each user who activates it (once per user). */
	public synchronized void addCoupon(String code, double sum) {
		coupons.put(code, sum);
	}

	/** A reader subscription valid until the date (null: none). */
	public synchronized void setSubscription(String login, Date till) {
		user(login).subscription = till;
	}

	/** A fixed server time (null: the clock). */
	public synchronized void setServerTime(Date time) {
		serverTime = time;
	}

	public synchronized void addUser(String login, String password, String mail, double balance) {
		User u = new User();
		u.id = ++nextId;
		u.login = login;
		u.password = password;
		u.mail = mail == null ? "" : mail;
		u.balance = balance;
		users.add(u);
	}

	public synchronized boolean ownsBook(String login, long hub) {
		User u = user(login);
		return u != null && u.books.containsKey(hub);
	}

	/** Registered devices, each "token|app|user id|mac|lang". */
	public List<String> getDevices() {
		return new ArrayList<>(devices);
	}

	/** Push events, each "push id|event|user id". */
	public List<String> getPushEvents() {
		return new ArrayList<>(pushEvents);
	}

	/** Mails a password reminder went to. */
	public List<String> getRecoveryMails() {
		return new ArrayList<>(recoveryMails);
	}

	/** The document-info id of a book of the catalogue. */
	public static String uuidOf(long hub) {
		return Catalog.uuidOf(hub);
	}

	private User user(String login) {
		for (User u : users) if (u.login.equalsIgnoreCase(login)) return u;
		return null;
	}

	/* ---------------- requests ---------------- */

	private void handle(HttpExchange ex, boolean secure) throws IOException {
		try {
			Map<String, List<String>> p = new LinkedHashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
			String host = ex.getRequestHeaders().getFirst("Host");
			String path = ex.getRequestURI().getPath();
			synchronized (this) {
				route(ex, path, p, host == null ? getHost() : host);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null);
		} finally {
			ex.close();
		}
	}

	private static void form(String s, Map<String, List<String>> p) {
		if (s == null) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			p.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
	}

	private void route(HttpExchange ex, String path, Map<String, List<String>> p, String host) throws IOException {
		User u = sessions.get(String.valueOf(one(p, "sid")));
		switch (path) {
			case "/pages/catalit_genres/":
				StringBuilder g = new StringBuilder("<catalit-genres>");
				for (org.w3c.dom.Node n = catalog.genresEl.getFirstChild(); n != null; n = n.getNextSibling()) g.append(Catalog.xml(n));
				xml(ex, g.append("</catalit-genres>").toString());
				return;
			case "/pages/catalit_browser/":
				xml(ex, books(p, u, host));
				return;
			case "/pages/catalit_persons/":
				Author a = catalog.authors.get(String.valueOf(one(p, "person")));
				xml(ex, "<catalit-persons>" + (a == null ? "" : catalog.authorXml(a, host)) + "</catalit-persons>");
				return;
			case "/pages/catalit_get_recenses/":
				StringBuilder r = new StringBuilder("<catalit-recenses>");
				for (Review v : reviews)
					if (p.containsKey("art") ? one(p, "art").equals(v.art) : String.valueOf(one(p, "person")).equals(v.person))
						r.append("<recense id=\"").append(v.id).append("\" user=\"").append(v.user).append("\" answer_to=\"0\" added=\"")
								.append(v.added).append("\" login=\"").append(esc(v.login)).append("\" caption=\"").append(esc(v.caption))
								.append("\"><hidden>").append(esc(v.text)).append("</hidden></recense>");
				xml(ex, r.append("</catalit-recenses>").toString());
				return;
			case "/pages/catalit_collections/":
				String[] c = catalog.collections.get(Catalog.intOf(String.valueOf(one(p, "id"))));
				xml(ex, "<catalit-collections>" + (c == null ? "" : "<collection id=\"" + one(p, "id") + "\" name=\"" + esc(c[0])
						+ "\" items_left=\"" + itemsLeft(Catalog.intOf(one(p, "id")), u) + "\"/>") + "</catalit-collections>");
				return;
			case "/pages/sms_billing_publ_info/":
				xml(ex, Catalog.xml(catalog.smsEl));
				return;
			case "/pages/catalit_server_time/":
				xml(ex, "<catalit-server-time now=\"" + now().getTime() / 1000 + "\"/>");
				return;
			case "/pages/catalit_partners/":
				send(ex, 200, "application/json; charset=utf-8", catalog.partnersJson.replace("{host}", host).getBytes(StandardCharsets.UTF_8), null);
				return;
			case "/pages/catalit_register_user/":
				xml(ex, register(p));
				return;
			case "/pages/catalit_authorise/":
				xml(ex, login(p, u));
				return;
			case "/pages/catalit_recover_pass/":
				String mail = one(p, "mail");
				if (mail == null || !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) xml(ex, "<catalit-pass-recover-failed error=\"2\"/>");
				else if (byMail(mail) == null) xml(ex, "<catalit-pass-recover-failed error=\"1\"/>");
				else {
					recoveryMails.add(mail);
					xml(ex, "<catalit-pass-recover-ok/>");
				}
				return;
			case "/pages/catalit_unite_user/":
				xml(ex, merge(p, u));
				return;
			case "/pages/fake/":
				String uid = u == null ? "" : String.valueOf(u.id);
				if ("store_device_key".equals(one(p, "action")))
					devices.add(one(p, "token") + "|" + one(p, "app") + "|" + uid + "|" + s(one(p, "mac")) + "|" + s(one(p, "lang")));
				else if ("user_spam".equals(one(p, "action"))) pushEvents.add(one(p, "id") + "|" + one(p, "event") + "|" + uid);
				xml(ex, "<catalit-fake-ok/>");
				return;
			case "/pages/download_prew/":
				for (Book b : catalog.books)
					if (b.type == 4 && b.trial && String.valueOf(b.trialFileId()).equals(one(p, "file"))) {
						send(ex, 200, "application/pdf", catalog.pdf(b, true), b.hub + "_trial.pdf");
						return;
					}
				send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8), null);
				return;
			case "/pages/card_processing/":
				xml(ex, cardPayment(p));
				return;
			case "/pages/catalit_payorder_check_state/":
				Order o = orders.get(String.valueOf(one(p, "order_id")));
				if (o != null && o.state.equals("pending")) o.state = pay(o) ? "closed_ok" : "failed";
				xml(ex, "<catalit-payorder-processing-check state=\"" + (o == null ? "unknown" : o.state) + "\""
						+ (o == null ? "" : " account=\"" + money(o.user.balance) + "\"") + "/>");
				return;
		}
		if (path.startsWith("/static/")) {
			statics(ex, path);
			return;
		}
		if (!known(path)) {
			send(ex, 404, "text/plain", ("no such page: " + path).getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		if (u == null) {
			xml(ex, AUTH_FAIL);
			return;
		}
		String reply = account(ex, path, p, u, host);
		if (reply != null) xml(ex, reply);
	}

	private static boolean known(String path) {
		return path.startsWith("/download_my_book/") || List.of("/pages/catalit_download_book/", "/pages/catalit_get_collection_book/",
				"/pages/purchase_book/", "/pages/purchase_book_inapp/", "/pages/catalit_add_recense/", "/pages/catalit_update_user/",
				"/pages/catalit_load_bookmarks/", "/pages/catalit_store_bookmarks/", "/pages/catalit_mcommerce_init/",
				"/pages/catalit_credit_card_init/", "/pages/catalit_activate_coupone/", "/pages/catalit_put_book_to_folder/",
				"/pages/catalit_purge_rebills/", "/pages/catalit_download_book_subscr/").contains(path);
	}

	/** Requests that need a session; returns the XML reply, or null when a file was sent. */
	private String account(HttpExchange ex, String path, Map<String, List<String>> p, User u, String host) throws IOException {
		Book b = catalog.byHub(Catalog.intOf(s(one(p, "art"))));
		switch (path) {
			case "/pages/purchase_book/":
				if (!p.containsKey("art")) return "<catalit-purchase-balance account=\"" + money(u.balance) + "\"/>";
				if (b == null) return "<catalit-purchase-failed error=\"2\"/>";
				if (u.books.containsKey(b.hub)) return "<catalit-purchase-failed error=\"3\"/>";
				if (u.balance < b.price) return "<catalit-purchase-failed error=\"1\"/>";
				u.balance -= b.price;
				own(u, b);
				return "<catalit-purchase-ok account=\"" + money(u.balance) + "\"/>";
			case "/pages/purchase_book_inapp/":
				if (b == null) return "<catalit-purchase-failed error=\"2\"/>";
				if (u.books.containsKey(b.hub)) return "<catalit-inapp-processing-failed error-code=\"305\"/>";
				if (!pay(null)) return "<catalit-inapp-processing-failed error-code=\"1\"/>";
				own(u, b);
				return "<catalit-inapp-processing/>";
			case "/pages/catalit_download_book/":
				b = catalog.byUuid(s(one(p, "uuid")));
				if (b == null || b.type != 0) return "<catalit-download-failed error=\"1\"/>";
				if (!u.books.containsKey(b.hub) && !b.collections.contains(Catalog.FREE_COLLECTION)) return "<catalit-download-failed error=\"1\"/>";
				if (!u.books.containsKey(b.hub)) own(u, b);
				String type = nextFileType;
				nextFileType = null;
				send(ex, 200, type == null ? "application/zip" : type, catalog.zip(b, false), type == null ? b.hub + ".fb2.zip" : null);
				return null;
			case "/pages/catalit_download_book_subscr/":
				if (b == null || b.type != 0 || u.subscription == null || !u.subscription.after(now()))
					return "<catalit-download-book-subscr-failed error-code=\"1\" book_failed=\"The book is not in your subscription\"/>";
				send(ex, 200, "application/zip", catalog.zip(b, false), b.hub + ".fb2.zip");
				return null;
			case "/pages/catalit_get_collection_book/":
				b = catalog.byUuid(s(one(p, "uuid")));
				if (b == null || b.collections.isEmpty())
					return "<catalit-get-collection-book-failed error=\"2\" comment=\"The book is in no collection\"/>";
				if (u.books.containsKey(b.hub))
					return "<catalit-get-collection-book-failed error=\"100\" comment=\"" + REPEAT_PURCHASE + " &quot;" + esc(b.title) + "&quot;\"/>";
				int coll = b.collections.get(0);
				if (itemsLeft(coll, u) <= 0)
					return "<catalit-get-collection-book-failed error=\"2\" comment=\"No books left for you in the collection\"/>";
				u.taken.merge(coll, 1, Integer::sum);
				own(u, b);
				return "<catalit-get-collection-book-ok/>";
			case "/pages/catalit_put_book_to_folder/":
				if (b == null || !u.books.containsKey(b.hub)) return "<catalit-put-book-to-folder-failed error=\"1\"/>";
				u.books.put(b.hub, Catalog.intOf(s(one(p, "folder"))));
				return "<catalit-put-book-to-folder-ok/>";
			case "/pages/catalit_add_recense/":
				String text = s(one(p, "message")).trim();
				if (text.isEmpty()) return "<catalit-add-recenses-fail error=\"The review is empty\"/>";
				if (b == null && catalog.authors.get(s(one(p, "author"))) == null)
					return "<catalit-add-recenses-fail error=\"Nothing to review\"/>";
				Review r = new Review();
				r.id = reviews.size() + 1;
				r.user = u.id;
				r.art = b == null ? "" : String.valueOf(b.hub);
				r.person = b == null ? one(p, "author") : "";
				r.login = u.login;
				r.added = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
				r.caption = s(one(p, "caption"));
				r.text = text;
				reviews.add(r);
				return "<catalit-add-recense-ok id=\"" + r.id + "\"/>";
			case "/pages/catalit_update_user/":
				return update(p, u);
			case "/pages/catalit_load_bookmarks/":
				return loadMarks(p, u);
			case "/pages/catalit_store_bookmarks/":
				return storeMarks(p, u);
			case "/pages/catalit_credit_card_init/":
				String id = order(u, Catalog.intOf(s(one(p, "sum"))));
				return "<catalit-credit-card-init><url>https://" + host + "/pages/card_processing/</url><method>POST</method><name>card</name>"
						+ "<order-id>" + id + "</order-id><TermUrl>https://" + host + "/pages/card_3ds_done/</TermUrl>"
						+ "<params><param name=\"OrderId\">" + id + "</param><param name=\"MerchantId\">store</param>"
						+ "<param name=\"ReturnUrl\" substitute=\"1\">none</param></params></catalit-credit-card-init>";
			case "/pages/catalit_mcommerce_init/":
				if (!s(one(p, "phone")).matches("\\d{10}")) // the 10 digits without the country code
					return "<catalit-mcommerce-init state=\"failed\" error=\"2\"/>";
				return "<catalit-mcommerce-init state=\"pending\" order_id=\"" + order(u, Catalog.intOf(s(one(p, "sum")))) + "\"/>";
			case "/pages/catalit_activate_coupone/":
				Double sum = coupons.get(s(one(p, "code")));
				if (sum == null) return "<catalit-activate-coupone-failed error=\"1\"/>";
				if (!couponUsers.computeIfAbsent(one(p, "code"), k -> new java.util.HashSet<>()).add(u.id))
					return "<catalit-activate-coupone-failed error=\"2\"/>";
				u.balance += sum;
				return "<catalit-activate-coupone-ok/>";
			case "/pages/catalit_purge_rebills/":
				u.canRebill = false;
				return "<catalit-purge-rebills result=\"ok\"/>";
		}
		if (path.startsWith("/download_my_book/")) {
			String[] part = path.split("/");
			b = part.length == 4 ? catalog.byHub(Catalog.intOf(part[2])) : null;
			if (b == null || b.type != 4 || !part[3].equals(b.fullFileId() + ".pdf") || !u.books.containsKey(b.hub))
				return "<catalit-download-failed error=\"1\"/>";
			send(ex, 200, "application/pdf", catalog.pdf(b, false), b.hub + ".pdf");
			return null;
		}
		return null;
	}

	private String books(Map<String, List<String>> p, User u, String host) {
		boolean mine = p.containsKey("my") || p.containsKey("my_folder");
		if (mine && u == null) return AUTH_FAIL;
		Map<Long, Integer> talk = new HashMap<>();
		for (Review r : reviews) if (!r.art.isEmpty()) talk.merge(Long.parseLong(r.art), 1, Integer::sum);
		List<Book> list = catalog.query(p, mine ? u.books : null, talk);
		String[] limit = s(one(p, "limit")).split(",");
		int skip = limit.length == 2 ? Catalog.intOf(limit[0]) : 0;
		int count = limit.length == 2 ? Catalog.intOf(limit[1]) : list.size();
		int pages = count <= 0 ? 0 : (list.size() + count - 1) / count;
		StringBuilder s = new StringBuilder("<catalit-fb2-books pages=\"" + pages + "\" records=\"" + list.size() + "\">");
		for (int i = skip; i < Math.min(list.size(), skip + Math.max(count, 0)); i++) s.append(catalog.bookXml(list.get(i), host));
		return s.append("</catalit-fb2-books>").toString();
	}

	private String register(Map<String, List<String>> p) {
		String login = s(one(p, "new_login")).trim(), pwd = s(one(p, "new_pwd1")), mail = s(one(p, "mail")).trim();
		int error = login.isEmpty() ? 2 : user(login) != null ? 1 : pwd.isEmpty() ? 3
				: !mail.isEmpty() && !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 4 : !mail.isEmpty() && byMail(mail) != null ? 6 : 0;
		if (error != 0) return "<catalit-registration-failed error=\"" + error + "\"/>";
		addUser(login, pwd, mail, 0);
		User u = user(login);
		return "<catalit-registration-ok sid=\"" + session(u) + "\" user-id=\"" + u.id + "\"/>";
	}

	private String login(Map<String, List<String>> p, User bySid) {
		String login = one(p, "login");
		User u = login == null ? bySid : user(login);
		if (u == null && login != null) u = byMail(login);
		if (u == null || (login != null && !u.password.equals(one(p, "pwd")))) return AUTH_FAIL;
		String sid = u == bySid ? one(p, "sid") : session(u);
		return "<catalit-authorization-ok sid=\"" + sid + "\" user-id=\"" + u.id + "\" first-name=\"" + esc(u.first) + "\" middle-name=\""
				+ esc(u.middle) + "\" last-name=\"" + esc(u.last) + "\" mail=\"" + esc(u.mail) + "\" phone=\"" + esc(u.phone) + "\" www=\""
				+ esc(u.www) + "\" city=\"" + esc(u.city) + "\" can-rebill=\"" + (u.canRebill ? 1 : 0) + "\" birth_day=\"" + esc(u.birthDay)
				+ "\" male=\"" + esc(u.male) + "\"" + (u.subscription == null ? "" : " reader_subscription=\""
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(u.subscription) + "\"") + "/>";
	}

	private String update(Map<String, List<String>> p, User u) {
		String login = s(one(p, "new_login")).trim(), mail = s(one(p, "mail")).trim(), phone = s(one(p, "phone")).trim();
		User other = user(login), otherMail = mail.isEmpty() ? null : byMail(mail);
		int error = login.isEmpty() ? 2 : other != null && other != u ? 1 : !mail.isEmpty() && !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 4
				: otherMail != null && otherMail != u ? 6 : !phone.isEmpty() && !phone.matches("[+\\d\\s()-]{5,20}") ? 8
				: p.containsKey("curpass") && !u.password.equals(one(p, "curpass")) ? 7 : 0;
		if (error != 0) return "<catalit-updateuser-failed error=\"" + error + "\"/>";
		u.login = login;
		u.mail = mail;
		u.phone = phone;
		u.first = s(one(p, "first_name"));
		u.last = s(one(p, "last_name"));
		u.middle = s(one(p, "middle_name"));
		u.city = s(one(p, "city"));
		u.www = s(one(p, "www"));
		if (p.containsKey("birth_day")) u.birthDay = one(p, "birth_day");
		if (p.containsKey("male")) u.male = one(p, "male");
		if (p.containsKey("curpass") && !s(one(p, "new_pwd1")).isEmpty()) u.password = one(p, "new_pwd1");
		return "<catalit-updateuser-ok/>";
	}

	private String merge(Map<String, List<String>> p, User into) {
		if (into == null) return AUTH_FAIL;
		User from = user(s(one(p, "user_login")));
		if (from == null || !from.password.equals(one(p, "user_passwd"))) return "<catalit-unite-user-failed error=\"1\"/>";
		if (from == into) return "<catalit-unite-user-failed error=\"2\"/>";
		for (Map.Entry<Long, Integer> e : from.books.entrySet()) into.books.putIfAbsent(e.getKey(), e.getValue());
		into.balance += from.balance;
		users.remove(from);
		sessions.values().removeIf(v -> v == from);
		return "<catalit-unite-user-ok sid=\"" + one(p, "sid") + "\"/>";
	}

	private String loadMarks(Map<String, List<String>> p, User u) {
		Marks m = marks.computeIfAbsent(u.id + " " + one(p, "uuid"), k -> new Marks());
		if ("1".equals(one(p, "set_lock"))) m.lock = token(16);
		List<String> groups = p.containsKey("group") ? List.of(one(p, "group").split(",")) : null;
		StringBuilder s = new StringBuilder("<FictionBookMarkup xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0/markup\""
				+ " xmlns:fb=\"http://www.gribuser.ru/xml/fictionbook/2.0\" lock-id=\"" + m.lock + "\">");
		for (Element e : m.selections) if (groups == null || groups.contains(e.getAttribute("group"))) s.append(Catalog.xml(e));
		return s.append("</FictionBookMarkup>").toString();
	}

	private String storeMarks(Map<String, List<String>> p, User u) {
		Marks m = marks.computeIfAbsent(u.id + " " + one(p, "uuid"), k -> new Marks());
		if (s(one(p, "lock_id")).isEmpty()) return "<catalit-store-bookmarks-failed error=\"4\" comment=\"The lock id is not set\"/>";
		if (!one(p, "lock_id").equals(m.lock)) return "<catalit-store-bookmarks-failed error=\"1\" comment=\"Wrong lock id\"/>";
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(s(one(p, "data")).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			return "<catalit-store-bookmarks-failed error=\"2\" comment=\"The data is not well-formed XML\"/>";
		}
		if (!root.getTagName().equals("FictionBookMarkup"))
			return "<catalit-store-bookmarks-failed error=\"3\" comment=\"The data is not a FictionBookMarkup\"/>";
		List<String> groups = p.containsKey("group") ? List.of(one(p, "group").split(",")) : null;
		for (Iterator<Element> i = m.selections.iterator(); i.hasNext(); )
			if (groups == null || groups.contains(i.next().getAttribute("group"))) i.remove();
		m.selections.addAll(Catalog.all(root, "Selection"));
		return "<catalit-store-bookmarks-ok/>";
	}

	private String cardPayment(Map<String, List<String>> p) {
		Order o = orders.get(s(one(p, "OrderId")));
		if (o != null && o.state.equals("pending") && pay(o)) {
			o.state = "closed_ok";
			o.user.canRebill = true; // the card is kept for the next top-ups
			return "<transaction><result>ok</result></transaction>";
		}
		if (o != null) o.state = "failed";
		return "<transaction><result>error</result><id>" + s(one(p, "OrderId")) + "</id><code>" + (o == null ? 4004 : 5301) + "</code></transaction>";
	}

	/** Whether a payment goes through: only when a test asked for it; an accepted order credits its sum. */
	private boolean pay(Order o) {
		if (!nextPaymentAccepted) return false;
		nextPaymentAccepted = false;
		if (o != null) o.user.balance += o.sum;
		return true;
	}

	private String order(User u, int sum) {
		Order o = new Order();
		o.user = u;
		o.sum = sum;
		String id = String.valueOf(100000 + orders.size() + 1);
		orders.put(id, o);
		return id;
	}

	private void own(User u, Book b) {
		u.books.put(b.hub, -1);
	}

	private int itemsLeft(int collection, User u) {
		String[] c = catalog.collections.get(collection);
		if (c == null) return 0;
		if (!c[1].isEmpty()) return Math.max(0, Catalog.intOf(c[1]) - (u == null ? 0 : u.taken.getOrDefault(collection, 0)));
		int left = 0;
		for (Book b : catalog.books) if (b.collections.contains(collection) && (u == null || !u.books.containsKey(b.hub))) left++;
		return left;
	}

	private void statics(HttpExchange ex, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/static/trials/") && name.endsWith(".fb2.zip")) {
			Book b = catalog.byHub(Catalog.intOf(name.substring(0, name.length() - 8)));
			if (b != null && b.trial && b.type == 0) {
				send(ex, 200, "application/zip", catalog.zip(b, true), null);
				return;
			}
		} else if (path.startsWith("/static/covers/") && catalog.byHub(Catalog.intOf(name.replaceAll("(_p)?\\.png$", ""))) != null) {
			boolean small = name.endsWith("_p.png");
			send(ex, 200, "image/png", catalog.png("cover" + name.replaceAll("(_p)?\\.png$", ""), small ? 60 : 120, small ? 90 : 180), null);
			return;
		} else if (path.startsWith("/static/photos/") && catalog.authors.containsKey(name.replace(".png", ""))) {
			send(ex, 200, "image/png", catalog.png("photo" + name, 80, 80), null);
			return;
		} else if (path.startsWith("/static/banners/") && name.endsWith(".png")) {
			send(ex, 200, "image/png", catalog.png("banner" + name, name.contains("_t") ? 960 : 640, 200), null);
			return;
		}
		send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8), null);
	}

	/* ---------------- replies ---------------- */

	private void xml(HttpExchange ex, String body) throws IOException {
		byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
		String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (enc != null && enc.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(out)) {
				z.write(b);
			}
			b = out.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		send(ex, 200, "text/xml; charset=utf-8", b, null);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body, String fileName) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (fileName != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String session(User u) {
		String sid = token(32);
		sessions.put(sid, u);
		return sid;
	}

	private String token(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) s.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
		return s.toString();
	}

	private User byMail(String mail) {
		for (User u : users) if (!u.mail.isEmpty() && u.mail.equalsIgnoreCase(mail)) return u;
		return null;
	}

	private Date now() {
		return serverTime != null ? serverTime : new Date();
	}

	private static String money(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	private static String one(Map<String, List<String>> p, String name) {
		return Catalog.one(p, name);
	}

	private static String s(String v) {
		return v == null ? "" : v;
	}

	private static String esc(String v) {
		return Catalog.esc(v);
	}
}
