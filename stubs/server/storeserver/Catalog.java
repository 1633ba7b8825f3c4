/*
 * Part of the small working replacement for the store server (stubs/server/storeserver): the catalogue read from
 * data/catalog.xml (genres, collections, sequences, authors, books, seeded reviews and users, SMS prices), the
 * book-list filter, and the files made from it at run time (FB2 in a zip, PDF, PNG placeholders).
 */
package storeserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Catalog {

	static final int FREE_COLLECTION = 4;

	static class Author {
		String id, first, middle, last, bio;
		int rating;

		String name() {
			return (first + " " + (middle.isEmpty() ? "" : middle + " ") + last).trim();
		}
	}

	static class Book {
		long hub;
		String uuid, title, annotation, publisher, year, added;
		int type, rating, pop, sequence, number, pages, trialPages;
		double price;
		boolean trial;
		List<Integer> genres = new ArrayList<>(), collections = new ArrayList<>();
		List<Author> authors = new ArrayList<>();
		Element data;
		String text = "";

		long trialFileId() {
			return hub * 10 + 9;
		}

		long fullFileId() {
			return hub * 10 + 1;
		}
	}

	final Element genresEl, smsEl, dataRoot;
	final String partnersJson;
	final Map<Integer, Set<Integer>> genreWithKids = new LinkedHashMap<>();
	final Map<Integer, String[]> collections = new LinkedHashMap<>(); // id -> {name, limit or ""}
	final Map<Integer, String> sequences = new LinkedHashMap<>();
	final Map<String, Author> authors = new LinkedHashMap<>();
	final List<Book> books = new ArrayList<>();
	private final Map<String, byte[]> fileCache = new java.util.concurrent.ConcurrentHashMap<>();

	Catalog(File dataDir) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		dataRoot = f.newDocumentBuilder().parse(new File(dataDir, "catalog.xml")).getDocumentElement();
		File partners = new File(dataDir, "partners.json");
		partnersJson = partners.exists() ? new String(java.nio.file.Files.readAllBytes(partners.toPath()), StandardCharsets.UTF_8) : "[]";
		genresEl = first(dataRoot, "genres");
		smsEl = first(dataRoot, "sms-billing");
		for (Element g : all(genresEl, "genre")) {
			Set<Integer> ids = new HashSet<>();
			ids.add(Integer.parseInt(g.getAttribute("id")));
			for (Element k : all(g, "genre")) ids.add(Integer.parseInt(k.getAttribute("id")));
			genreWithKids.put(Integer.parseInt(g.getAttribute("id")), ids);
		}
		for (Element c : all(first(dataRoot, "collections"), "collection"))
			collections.put(Integer.parseInt(c.getAttribute("id")), new String[]{c.getAttribute("name"), c.getAttribute("limit")});
		for (Element s : all(first(dataRoot, "sequences"), "sequence"))
			sequences.put(Integer.parseInt(s.getAttribute("id")), s.getAttribute("name"));
		for (Element a : all(first(dataRoot, "authors"), "author")) {
			Author au = new Author();
			au.id = a.getAttribute("id");
			au.first = a.getAttribute("first");
			au.middle = a.getAttribute("middle");
			au.last = a.getAttribute("last");
			au.rating = intOf(a.getAttribute("rating"));
			au.bio = a.getTextContent().trim();
			authors.put(au.id, au);
		}
		for (Element e : all(first(dataRoot, "books"), "book")) {
			Book b = new Book();
			b.data = e;
			b.hub = Long.parseLong(e.getAttribute("hub"));
			b.uuid = uuidOf(b.hub);
			b.type = intOf(e.getAttribute("type"));
			b.price = Double.parseDouble(e.getAttribute("price"));
			b.rating = intOf(e.getAttribute("rating"));
			b.pop = intOf(e.getAttribute("pop"));
			b.added = e.getAttribute("added");
			b.trial = "1".equals(e.getAttribute("trial"));
			b.title = e.getAttribute("title");
			b.publisher = e.getAttribute("publisher");
			b.year = e.getAttribute("year");
			b.sequence = intOf(e.getAttribute("sequence"));
			b.number = intOf(e.getAttribute("number"));
			b.pages = intOf(e.getAttribute("pages"));
			b.trialPages = intOf(e.getAttribute("trial_pages"));
			b.annotation = first(e, "annotation").getTextContent().trim();
			for (String s : ids(e.getAttribute("genres"))) b.genres.add(Integer.parseInt(s));
			for (String s : ids(e.getAttribute("collections"))) b.collections.add(Integer.parseInt(s));
			for (String s : ids(e.getAttribute("authors"))) b.authors.add(authors.get(s));
			StringBuilder text = new StringBuilder();
			for (Element s : all(e, "section")) text.append(s.getTextContent()).append('\n');
			b.text = text.toString();
			books.add(b);
		}
	}

	static String uuidOf(long hub) {
		return UUID.nameUUIDFromBytes(("book" + hub).getBytes(StandardCharsets.UTF_8)).toString();
	}

	Book byHub(long hub) {
		for (Book b : books) if (b.hub == hub) return b;
		return null;
	}

	Book byUuid(String uuid) {
		for (Book b : books) if (b.uuid.equals(uuid)) return b;
		return null;
	}

	/** The filters and sorts of /pages/catalit_browser/; `owned` (hub -> folder), when given, narrows to my / my_folder. */
	List<Book> query(Map<String, List<String>> p, Map<Long, Integer> owned, Map<Long, Integer> talk) {
		List<Book> out = new ArrayList<>();
		List<String> types = p.get("search_types");
		String search = one(p, "search"), person = one(p, "person"), art = one(p, "art");
		for (Book b : books) {
			if (types != null && !types.contains(String.valueOf(b.type))) continue;
			if (art != null && !art.equals(String.valueOf(b.hub))) continue;
			if (owned != null && !owned.containsKey(b.hub)) continue;
			if (owned != null && one(p, "my_folder") != null && !one(p, "my_folder").equals(String.valueOf(owned.get(b.hub)))) continue;
			if (owned != null && one(p, "my_folder") == null && art == null && owned.get(b.hub) == 0) continue;
			if (p.containsKey("genre")) {
				boolean in = false;
				for (String g : p.get("genre")) {
					Set<Integer> set = genreWithKids.get(intOf(g));
					for (int bg : b.genres) in |= set != null ? set.contains(bg) : bg == intOf(g);
				}
				if (!in) continue;
			}
			if (one(p, "collection") != null && !b.collections.contains(intOf(one(p, "collection")))) continue;
			if (one(p, "sequence") != null && b.sequence != intOf(one(p, "sequence"))) continue;
			if (person != null && !hasAuthor(b, person)) continue;
			if ("hot".equals(one(p, "rating")) && b.rating < 5) continue;
			if (one(p, "min_person_rating") != null) {
				int best = 0;
				for (Author a : b.authors) best = Math.max(best, a.rating);
				if (best < intOf(one(p, "min_person_rating"))) continue;
			}
			if (search != null && !matches(b, search.toLowerCase(Locale.ROOT), "1".equals(one(p, "search_inside")))) continue;
			out.add(b);
		}
		String sort = one(p, "sort");
		Comparator<Book> c = null;
		if (sort != null && sort.startsWith("time")) c = Comparator.comparing(b -> b.added);
		if (sort != null && sort.startsWith("title")) c = Comparator.comparing(b -> b.title.toLowerCase(Locale.ROOT));
		if (sort != null && sort.startsWith("pop")) c = Comparator.comparing(b -> b.pop);
		if (sort != null && sort.startsWith("talk")) c = Comparator.comparing(b -> talk.getOrDefault(b.hub, 0));
		if (c != null) out.sort(sort.endsWith("_desc") ? c.reversed() : c);
		return out;
	}

	private boolean hasAuthor(Book b, String person) {
		for (Author a : b.authors) if (a.id.equals(person)) return true;
		return false;
	}

	private boolean matches(Book b, String q, boolean inside) {
		StringBuilder s = new StringBuilder(b.title).append(' ').append(sequences.getOrDefault(b.sequence, ""));
		for (Author a : b.authors) s.append(' ').append(a.name());
		if (inside) s.append(' ').append(b.annotation).append(' ').append(b.text);
		return s.toString().toLowerCase(Locale.ROOT).contains(q);
	}

	/** One book of a list reply, with the URLs of its covers on the asking host. */
	String bookXml(Book b, String host) {
		StringBuilder s = new StringBuilder("<fb2-book hub_id=\"").append(b.hub).append("\" type=\"").append(b.type)
				.append("\" price=\"").append(String.format(Locale.ROOT, "%.2f", b.price)).append("\" rating=\"").append(b.rating)
				.append("\" has_trial=\"").append(b.trial ? 1 : 0).append("\" images=\"1\"");
		if (b.trial) s.append(" trial_id=\"").append(b.hub).append('"');
		if (b.type == 0) s.append(" zip_size=\"").append(zip(b, false).length).append("\" chars=\"").append(b.text.length()).append('"');
		if (b.type == 4) s.append(" chars=\"").append(b.pages).append('"'); // a PDF's page count
		s.append(" cover_preview=\"http://").append(host).append("/static/covers/").append(b.hub).append("_p.png\" cover=\"http://")
				.append(host).append("/static/covers/").append(b.hub).append(".png\" copyright=\"").append(esc(b.publisher)).append("\">");
		s.append("<text_description>").append(titleInfo(b)).append("<document-info><id>").append(b.uuid)
				.append("</id></document-info><publish-info><publisher>").append(esc(b.publisher)).append("</publisher><year>")
				.append(b.year).append("</year></publish-info></text_description><categories>");
		for (int c : b.collections) s.append("<categorie id=\"").append(c).append("\"/>");
		s.append("</categories>");
		if (b.type == 4) {
			s.append("<files>");
			if (b.trial) s.append(fileXml(9, b.trialFileId(), b.hub + "_trial.pdf", "Trial", pdf(b, true).length));
			s.append(fileXml(10, b.fullFileId(), b.hub + ".pdf", "PDF", pdf(b, false).length)).append("</files>");
		}
		return s.append("</fb2-book>").toString();
	}

	private String fileXml(int group, long id, String name, String descr, int size) {
		return "<group group_id=\"" + group + "\"><file id=\"" + id + "\" filename=\"" + name
				+ "\" mime_type=\"application/pdf\" file_description=\"" + descr + "\" size=\"" + size + "\"/></group>";
	}

	private String titleInfo(Book b) {
		StringBuilder s = new StringBuilder("<title-info>");
		for (int g : b.genres) s.append("<genre>").append(esc(genreToken(g))).append("</genre>");
		for (Author a : b.authors) {
			s.append("<author><first-name>").append(esc(a.first)).append("</first-name>");
			if (!a.middle.isEmpty()) s.append("<middle-name>").append(esc(a.middle)).append("</middle-name>");
			s.append("<last-name>").append(esc(a.last)).append("</last-name><id>").append(a.id).append("</id></author>");
		}
		s.append("<book-title>").append(esc(b.title)).append("</book-title><annotation><p>").append(esc(b.annotation))
				.append("</p></annotation><date>").append(b.year).append("</date>");
		return s.append("<lang>").append(b.title.matches(".*[А-я].*") ? "ru" : "en").append("</lang>")
				.append(b.sequence == 0 ? "" : "<sequence name=\"" + esc(sequences.get(b.sequence)) + "\" number=\"" + b.number
						+ "\" id=\"" + b.sequence + "\"/>").append("</title-info>").toString();
	}

	private String genreToken(int id) {
		for (Element g : all(genresEl, "genre")) if (g.getAttribute("id").equals(String.valueOf(id))) return g.getAttribute("token");
		return "";
	}

	String authorXml(Author a, String host) {
		return "<subject id=\"" + a.id + "\"><main><title>" + esc(a.name()) + "</title></main><first-name>" + esc(a.first)
				+ "</first-name><middle-name>" + esc(a.middle) + "</middle-name><last-name>" + esc(a.last) + "</last-name><photo>http://"
				+ host + "/static/photos/" + a.id + ".png</photo><text_descr_html>" + a.bio + "</text_descr_html></subject>";
	}

	/** The book as FB2: the whole text, or for a trial its first section and a buy link. */
	byte[] fb2(Book b, boolean trial) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\""
				+ " xmlns:l=\"http://www.w3.org/1999/xlink\"><description>");
		s.append(titleInfo(b).replace("<lang>", "<coverpage><image l:href=\"#cover.png\"/></coverpage><lang>"));
		s.append("<document-info><author><nickname>store</nickname></author><program-used>store server</program-used><date>")
				.append(b.added).append("</date><id>").append(b.uuid).append("</id><version>1.0</version></document-info><publish-info><publisher>")
				.append(esc(b.publisher)).append("</publisher><year>").append(b.year).append("</year></publish-info></description><body><title><p>");
		for (Author a : b.authors) s.append(esc(a.name())).append(a == b.authors.get(b.authors.size() - 1) ? "" : ", ");
		s.append("</p><p>").append(esc(b.title)).append("</p></title>");
		List<Element> sections = all(b.data, "section");
		for (int i = 0; i < (trial ? 1 : sections.size()); i++) {
			s.append("<section id=\"s").append(i + 1).append("\"><title><p>").append(esc(sections.get(i).getAttribute("title"))).append("</p></title>");
			for (Node n = sections.get(i).getFirstChild(); n != null; n = n.getNextSibling()) s.append(xml(n));
			s.append("</section>");
		}
		if (trial)
			s.append("<section><p><a l:href=\"http://www.bookshop.example/pages/biblio_book/?art=").append(b.hub).append("\">Buy the full book</a></p></section>");
		s.append("</body>");
		List<Element> notes = all(b.data, "note");
		if (!trial && !notes.isEmpty()) {
			s.append("<body name=\"notes\">");
			int i = 0;
			for (Element n : notes)
				s.append("<section id=\"").append(n.getAttribute("id")).append("\"><title><p>").append(++i).append("</p></title><p>")
						.append(esc(n.getTextContent())).append("</p></section>");
			s.append("</body>");
		}
		s.append("<binary id=\"cover.png\" content-type=\"image/png\">").append(Base64.getEncoder().encodeToString(png("cover" + b.hub, 120, 180)))
				.append("</binary></FictionBook>");
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	byte[] zip(Book b, boolean trial) {
		return cached("zip" + trial + b.hub, () -> {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ZipOutputStream z = new ZipOutputStream(out);
				z.putNextEntry(new ZipEntry(b.hub + (trial ? "_trial" : "") + ".fb2"));
				z.write(fb2(b, trial));
				z.closeEntry();
				z.close();
				return out.toByteArray();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** A small valid PDF: one page per page of the book (or of its trial), each with its title and page number. */
	byte[] pdf(Book b, boolean trial) {
		return cached("pdf" + trial + b.hub, () -> {
			int n = Math.max(1, trial ? b.trialPages : b.pages);
			List<String> objs = new ArrayList<>();
			StringBuilder kids = new StringBuilder();
			for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
			objs.add("<< /Type /Catalog /Pages 2 0 R >>");
			objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
			objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
			for (int i = 0; i < n; i++) {
				String text = "BT /F1 24 Tf 72 700 Td (" + b.title.replaceAll("[()\\\\]", "") + ") Tj 0 -40 Td /F1 14 Tf (Page " + (i + 1)
						+ " of " + n + (trial ? ", trial" : "") + ") Tj ET\n0.2 0.4 0.8 rg 72 200 468 " + (300 - 20 * i) + " re f\n";
				objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
						+ (5 + 2 * i) + " 0 R >>");
				objs.add("<< /Length " + text.length() + " >>\nstream\n" + text + "endstream");
			}
			StringBuilder s = new StringBuilder("%PDF-1.4\n");
			StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
			for (int i = 0; i < objs.size(); i++) {
				xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", s.length()));
				s.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
			}
			int at = s.length();
			s.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n");
			return s.toString().getBytes(StandardCharsets.ISO_8859_1);
		});
	}

	/** A placeholder picture: a plain colour from the key's hash with a lighter band, as PNG. */
	byte[] png(String key, int w, int h) {
		return cached("png" + key + w + "x" + h, () -> {
			try {
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				Color c = Color.getHSBColor((key.hashCode() & 0xff) / 255f, 0.5f, 0.7f);
				g.setColor(c);
				g.fillRect(0, 0, w, h);
				g.setColor(c.brighter());
				g.fillRect(w / 8, h / 3, w - w / 4, h / 6);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				return out.toByteArray();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Made files are kept (not computeIfAbsent: a zip makes its cover picture while being made). */
	private byte[] cached(String key, java.util.function.Supplier<byte[]> make) {
		byte[] b = fileCache.get(key);
		if (b == null) fileCache.put(key, b = make.get());
		return b;
	}

	/* ---------------- small XML helpers ---------------- */

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Writes a node of the data file back as XML text (elements, attributes and text only). */
	static String xml(Node n) {
		if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) return esc(n.getNodeValue());
		if (n.getNodeType() != Node.ELEMENT_NODE) return "";
		StringBuilder s = new StringBuilder("<").append(n.getNodeName());
		NamedNodeMap at = n.getAttributes();
		for (int i = 0; i < at.getLength(); i++)
			s.append(' ').append(at.item(i).getNodeName()).append("=\"").append(esc(at.item(i).getNodeValue())).append('"');
		if (!n.hasChildNodes()) return s.append("/>").toString();
		s.append('>');
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) s.append(xml(c));
		return s.append("</").append(n.getNodeName()).append('>').toString();
	}

	static Element first(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	static List<Element> all(Element e, String tag) {
		List<Element> out = new ArrayList<>();
		NodeList l = e.getElementsByTagName(tag);
		for (int i = 0; i < l.getLength(); i++) out.add((Element) l.item(i));
		return out;
	}

	static String one(Map<String, List<String>> p, String name) {
		List<String> v = p.get(name);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	static int intOf(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static List<String> ids(String s) {
		return s.isEmpty() ? new ArrayList<>() : Arrays.asList(s.split(","));
	}
}
