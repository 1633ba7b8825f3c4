/*
 * Reads an FB2 book with an XmlPullParser in one forward pass and hands what it finds to a
 * LitresBook. parse opens the stream and readDocument sends each top-level element to a reader.
 * Each reader consumes its element up to its end tag, so a reader may only hand the current
 * element to another reader. All movement goes through next(), which keeps depth and path in step
 * with the parser for the sync pointers. Fields such as the notes flags, pendingIds, collect and
 * lastText are shared state between these readers for the whole pass.
 */
package ru.calvovel.android.flybook.litres_book.parsers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import android.util.Base64;

import ru.calvovel.android.flybook.litres_book.BookContent;
import ru.calvovel.android.flybook.litres_book.BookContentItem;
import ru.calvovel.android.flybook.litres_book.BookInfo;
import ru.calvovel.android.flybook.litres_book.BookPerson;
import ru.calvovel.android.flybook.litres_book.LitresBook;
import ru.calvovel.android.flybook.litres_book.ParagraphElement;
import ru.calvovel.android.flybook.litres_book.ParagraphFragment;
import ru.calvovel.android.flybook.ui.utils.AES;
import ru.calvovel.android.flybook.ui.utils.CryptoException;

/**
 * Streaming FB2 reader. A full load stores the cover and every body paragraph in reading order
 * through LitresBook.storeParagraph, with labels, table of contents, sync pointers and binaries;
 * a description load fills only the info blocks and writes the cover image.
 * Input is plain FB2 or a ZIP whose first entry is FB2, in the encoding its XML declaration names.
 */
public class FB2Parser {

	/** A paragraph holding a link with this prefix is the trial's buy paragraph. */
	private static final String BUY_LINK_PREFIX = "http://www.bookshop.example/pages/biblio_book/?art=";
	/**
	 * The four leading bytes of a ZIP local file header; openStream compares the first bytes of
	 * the input against them.
	 */
	private static final byte[] ZIP_SIGNATURE = {'P', 'K', 0x03, 0x04};

	/**
	 * Set anew by every parse call; every helper reads events and attributes from this one parser.
	 */
	private XmlPullParser xpp;
	private LitresBook book;
	/**
	 * When true, bodies are skipped and only the cover binary is written.
	 */
	private boolean descriptionOnly;
	/**
	 * Bare file name without directories, passed with every label to book.addLabel.
	 */
	private String fileName;

	/** path[d] counts the element children seen so far at level d; depth is the current level. */
	private int[] path = new int[64];
	/**
	 * Number of open elements: 0 before the root, 1 inside the root. It is raised and lowered only
	 * in next().
	 */
	private int depth;

	/**
	 * Counts body elements met so far; readBody treats any named body after the first as notes.
	 */
	private int bodyCount;
	private boolean notesBody;
	/**
	 * Ensures book.setNotesPara is called once, at the first notes body.
	 */
	private boolean notesStarted;
	/**
	 * Running order number for table of contents items, shared by all sections of all bodies.
	 */
	private int playOrder;
	/**
	 * Href of the first title-info cover image; readBinary matches binary ids against it.
	 */
	private String coverId;
	/**
	 * Set once the cover binary is written in description mode; readDocument then stops reading.
	 */
	private boolean coverDone;
	/** Ids waiting for the next stored paragraph. */
	private List<String> pendingIds = new ArrayList<String>();
	/** When set, paragraphs are gathered here instead of being stored (description annotation). */
	private List<ParagraphElement> collect;
	/**
	 * Text of the last stored paragraph; readTitle reads it right after readParagraph to build the
	 * contents label.
	 */
	private String lastText;

	public FB2Parser() {
	}

	/**
	 * Full load: paragraphs, table of contents, labels and all binaries, from a file that may be
	 * encrypted.
	 */
	public void loadBook(String file, LitresBook book, boolean isEncrypted) {
		parse(file, book, isEncrypted, false);
	}

	/**
	 * Never decrypts. It fills only the info blocks and the cover image.
	 */
	public void loadBookDescription(String file, LitresBook book) {
		parse(file, book, false, true);
	}

	private void parse(String file, LitresBook book, boolean isEncrypted, boolean descriptionOnly) {
		this.book = book;
		this.descriptionOnly = descriptionOnly;
		// Only the name part is kept, so labels do not depend on where the file lies.
		this.fileName = new File(file).getName();
		InputStream in = null;
		try {
			in = openStream(file, isEncrypted);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, prefixed attributes report their namespace, which attr uses to
			// rank them.
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			xpp.setInput(in, null);
			// Any of the three checked failures below ends the load as ParserFatalError. The
			// stream is closed in every case, and a failure while closing is ignored.
			readDocument();
		} catch (IOException e) {
			throw new ParserFatalError(e);
		} catch (XmlPullParserException e) {
			throw new ParserFatalError(e);
		} catch (CryptoException e) {
			throw new ParserFatalError(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Opens the file, decrypting it when asked; a ZIP is read from its first entry.
	 */
	private InputStream openStream(String file, boolean isEncrypted) throws IOException, CryptoException {
		// The decrypting stream wraps the file stream, so both ZIP detection and parsing see plain
		// bytes.
		InputStream in = new FileInputStream(file);
		if (isEncrypted) {
			in = AES.decryptInputStream(in);
		}
		in = new BufferedInputStream(in);
		in.mark(ZIP_SIGNATURE.length);
		byte[] sign = new byte[ZIP_SIGNATURE.length];
		int read = 0;
		// read may return fewer bytes than asked, so it loops. A file shorter than four bytes
		// keeps zeros in sign and is read as plain XML.
		while (read < sign.length) {
			int n = in.read(sign, read, sign.length - read);
			if (n == -1) {
				break;
			}
			read += n;
		}
		// Rewinds to the first byte, so the ZIP reader or the XML parser starts at the real
		// beginning.
		in.reset();
		if (Arrays.equals(sign, ZIP_SIGNATURE)) {
			ZipInputStream zis = new ZipInputStream(in);
			// Only the first entry is read; after getNextEntry the ZipInputStream yields that
			// entry's data.
			ZipEntry entry = zis.getNextEntry();
			if (entry == null) {
				zis.close();
				throw new ParserError("Empty book archive");
			}
			return zis;
		}
		return in;
	}

	private void readDocument() throws XmlPullParserException, IOException {
		int event;
		while ((event = next()) != XmlPullParser.END_DOCUMENT) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = xpp.getName();
			// No skip here: the root's children then arrive as start tags in this same loop.
			if ("FictionBook".equals(name)) {
				continue;
			} else if ("description".equals(name)) {
				readDescription();
				// Without a cover there is nothing left to read in description mode, so the rest
				// of the file is not parsed.
				if (descriptionOnly && coverId == null) {
					return;
				}
			} else if ("body".equals(name) && !descriptionOnly) {
				readBody();
			} else if ("binary".equals(name)) {
				readBinary();
				// Once the cover is written, later binaries and the rest of the document are not
				// read.
				if (descriptionOnly && coverDone) {
					return;
				}
			} else {
				skip();
			}
		}
	}

	// ---------------------------------------------------------------- description

	private void readDescription() throws XmlPullParserException, IOException {
		// Level of the description element itself; nextChild stops when its end tag takes depth
		// below it.
		int level = depth;
		while (nextChild(level)) {
			String name = xpp.getName();
			if ("title-info".equals(name)) {
				// Only title-info counts as main, so only its cover sets coverId and is stored as
				// paragraphs.
				readTitleInfo(book.titleInfo, true);
			} else if ("src-title-info".equals(name)) {
				readTitleInfo(book.srcTitleInfo, false);
			} else if ("document-info".equals(name)) {
				readDocumentInfo(book.documentInfo);
			} else if ("publish-info".equals(name)) {
				readPublishInfo(book.publishInfo);
			} else {
				skip();
			}
		}
	}

	/**
	 * Sets the fields of one title block; genres are collected and set once at the end.
	 */
	private void readTitleInfo(BookInfo info, boolean main) throws XmlPullParserException, IOException {
		String genres = null;
		int level = depth;
		while (nextChild(level)) {
			String name = xpp.getName();
			if ("genre".equals(name)) {
				String genre = readText();
				if (genre.length() > 0) {
					// Empty genres are dropped and the others joined with a comma and a space, so
					// "a" and "b" give "a, b".
					genres = genres == null ? genre : genres + ", " + genre;
				}
			} else if ("author".equals(name)) {
				info.addAuthor(readPerson());
			} else if ("book-title".equals(name)) {
				info.setTitle(readText());
			} else if ("annotation".equals(name)) {
				// With collect set, store appends to this list instead of the book, and markId
				// ignores ids. collect must be reset to null afterwards, or body paragraphs would
				// land in the annotation too.
				collect = new ArrayList<ParagraphElement>();
				readBlocks(ParagraphElement.PARA_TYPE_ANNOTATION, ParagraphElement.PARA_TYPE_ANNOTATION, 0, null, 0);
				info.setAnnotation(collect);
				collect = null;
			} else if ("date".equals(name)) {
				info.setDate(readText());
			} else if ("coverpage".equals(name)) {
				readCoverpage(info, main);
			} else if ("lang".equals(name)) {
				info.setLanguage(readText());
			} else if ("src-lang".equals(name)) {
				info.setSourceLanguage(readText());
			} else if ("translator".equals(name)) {
				info.setTranslator(readPerson());
			} else {
				skip();
			}
		}
		if (genres != null) {
			info.setGenre(genres);
		}
	}

	/**
	 * Child elements without a setter here are skipped whole.
	 */
	private void readDocumentInfo(BookInfo info) throws XmlPullParserException, IOException {
		int level = depth;
		while (nextChild(level)) {
			String name = xpp.getName();
			if ("author".equals(name)) {
				info.addAuthor(readPerson());
			} else if ("program-used".equals(name)) {
				info.setProgramUsed(readText());
			} else if ("date".equals(name)) {
				info.setDate(readText());
			} else if ("src-url".equals(name)) {
				info.setSrcUrl(readText());
			} else if ("src-ocr".equals(name)) {
				info.setSrcOcr(readText());
			} else if ("id".equals(name)) {
				info.setId(readText());
			} else if ("version".equals(name)) {
				info.setVersion(readText());
			} else {
				skip();
			}
		}
	}

	/**
	 * Same pattern as readDocumentInfo, for the publisher block.
	 */
	private void readPublishInfo(BookInfo info) throws XmlPullParserException, IOException {
		int level = depth;
		while (nextChild(level)) {
			String name = xpp.getName();
			if ("book-name".equals(name)) {
				info.setBookName(readText());
			} else if ("publisher".equals(name)) {
				info.setPublisher(readText());
			} else if ("city".equals(name)) {
				info.setCity(readText());
			} else if ("year".equals(name)) {
				info.setYear(readText());
			} else if ("isbn".equals(name)) {
				info.setIsbn(readText());
			} else {
				skip();
			}
		}
	}

	/**
	 * Parts that are absent or empty stay null, the id included.
	 */
	private BookPerson readPerson() throws XmlPullParserException, IOException {
		BookPerson person = new BookPerson();
		int level = depth;
		while (nextChild(level)) {
			String name = xpp.getName();
			// Every child is read as text before its name is checked, so unknown children are
			// consumed as well.
			String value = readText();
			if (value.length() == 0) {
				continue;
			}
			if ("first-name".equals(name)) {
				person.setFirstName(value);
			} else if ("middle-name".equals(name)) {
				person.setMiddleName(value);
			} else if ("last-name".equals(name)) {
				person.setLastName(value);
			} else if ("nickname".equals(name)) {
				person.setNickName(value);
			} else if ("id".equals(name)) {
				person.setId(value);
			}
		}
		return person;
	}

	/**
	 * Cover images become IMAGE paragraphs; on a full load those of title-info are stored first,
	 * so the cover opens the book.
	 */
	private void readCoverpage(BookInfo info, boolean main) throws XmlPullParserException, IOException {
		List<ParagraphElement> cover = new ArrayList<ParagraphElement>();
		int level = depth;
		while (nextChild(level)) {
			if (!"image".equals(xpp.getName())) {
				skip();
				continue;
			}
			// The pointer and the href both belong to the current start tag, so they are taken
			// before skip() moves the parser on.
			String pointer = pointer();
			String ref = stripHash(attr("href"));
			skip();
			if (ref == null) {
				continue;
			}
			ParagraphElement p = new ParagraphElement();
			p.type = ParagraphElement.PARA_TYPE_IMAGE;
			p.ref = ref;
			if (main) {
				// Only the first cover image of title-info becomes coverId; later ones are still
				// stored and listed.
				if (coverId == null) {
					coverId = ref;
				}
				if (!descriptionOnly) {
					store(p, pointer);
				}
			}
			cover.add(p);
		}
		info.setCoverpage(cover);
	}

	// ---------------------------------------------------------------- bodies

	/**
	 * The first body named "notes" or "comments", or any later named body, starts the notes.
	 */
	private void readBody() throws XmlPullParserException, IOException {
		// The name attribute is read while the body start tag is current.
		String name = attr("name");
		bodyCount++;
		// A nameless body is never notes. For example, a first body named "notes" is notes, a
		// second body named "extra" is notes, and a first body named "main" is not.
		notesBody = name != null && (bodyCount > 1 || "notes".equals(name) || "comments".equals(name));
		if (notesBody && !notesStarted) {
			book.setNotesPara();
			notesStarted = true;
		}
		// Created once, titled from title-info, and shared by all bodies.
		if (book.content == null) {
			book.content = new BookContent(book.titleInfo.getTitle());
		}
		// Body-level titles get tocDepth 0, so only section titles enter the table of contents.
		readBlocks(ParagraphElement.PARA_TYPE_NORMAL, ParagraphElement.PARA_TYPE_TITLE, 0, null, 0);
	}

	/**
	 * Reads the children of the current element up to its end tag. pType is the type of its
	 * &lt;p&gt;, titleType that of its title paragraphs. With tocDepth &gt; 0 (a section of a main
	 * body) the title also goes into the table of contents, with ownerId as the item id.
	 */
	private void readBlocks(int pType, int titleType, int sectionDepth, String ownerId, int tocDepth)
			throws XmlPullParserException, IOException {
		int level = depth;
		while (nextChild(level)) {
			String name = xpp.getName();
			if ("p".equals(name)) {
				readParagraph(pType);
			} else if ("section".equals(name)) {
				// Each nested section goes one level deeper. The wrappers below keep sectionDepth,
				// so a section inside a cite still gets the right heading level.
				readSection(sectionDepth + 1);
			} else if ("title".equals(name)) {
				readTitle(titleType, ownerId, tocDepth);
			} else if ("subtitle".equals(name)) {
				// Inside an annotation being gathered, subtitles, verses and authors keep the
				// surrounding paragraph type.
				readParagraph(collect != null ? pType : ParagraphElement.PARA_TYPE_SUBTITLE);
			} else if ("empty-line".equals(name)) {
				readEmptyLine();
			} else if ("image".equals(name)) {
				readImage();
			} else if ("epigraph".equals(name)) {
				markId(false);
				// Titles inside an epigraph, an annotation or the wrappers below are subtitles
				// with tocDepth 0, so they never enter the table of contents.
				readBlocks(ParagraphElement.PARA_TYPE_EPIGRAPH, ParagraphElement.PARA_TYPE_SUBTITLE, sectionDepth, null, 0);
			} else if ("annotation".equals(name)) {
				markId(false);
				readBlocks(ParagraphElement.PARA_TYPE_ANNOTATION, ParagraphElement.PARA_TYPE_SUBTITLE, sectionDepth, null, 0);
			} else if ("cite".equals(name) || "poem".equals(name) || "stanza".equals(name)
					|| "table".equals(name) || "tr".equals(name)) {
				markId(false);
				readBlocks(pType, ParagraphElement.PARA_TYPE_SUBTITLE, sectionDepth, null, 0);
			} else if ("v".equals(name)) {
				readParagraph(collect != null ? pType : ParagraphElement.PARA_TYPE_VERSE);
			} else if ("text-author".equals(name) || "date".equals(name)) {
				readParagraph(collect != null ? pType : ParagraphElement.PARA_TYPE_TEXT_AUTHOR);
			} else if ("td".equals(name) || "th".equals(name)) {
				readParagraph(pType);
			} else {
				skip();
			}
		}
	}

	private void readSection(int sectionDepth) throws XmlPullParserException, IOException {
		// The id is passed on as the table of contents id; markId(true) also queues it as a label
		// even in a notes body.
		String id = attr("id");
		markId(true);
		int titleType;
		// Heading types stop at H3 from depth 3 on, but tocDepth keeps the real depth: a
		// fourth-level section is H3 with tocDepth 4.
		if (sectionDepth == 1) {
			titleType = ParagraphElement.PARA_TYPE_H1;
		} else if (sectionDepth == 2) {
			titleType = ParagraphElement.PARA_TYPE_H2;
		} else {
			titleType = ParagraphElement.PARA_TYPE_H3;
		}
		readBlocks(ParagraphElement.PARA_TYPE_NORMAL, titleType, sectionDepth, id, sectionDepth);
	}

	/**
	 * One paragraph per title &lt;p&gt;; the table of contents entry points at the first one and
	 * its label joins their texts.
	 */
	private void readTitle(int titleType, String ownerId, int tocDepth) throws XmlPullParserException, IOException {
		// Stays -1 while no title paragraph has been stored; then no contents item is made.
		int first = -1;
		StringBuilder label = new StringBuilder();
		int level = depth;
		while (nextChild(level)) {
			if (!"p".equals(xpp.getName())) {
				skip();
				continue;
			}
			ParagraphElement p = readParagraph(titleType);
			// In collect mode store does not set lastText and the paragraph is not in the book, so
			// it takes no part in the label.
			if (collect == null) {
				if (first < 0) {
					// index is read back after storing, so the item points at where the first
					// title line landed.
					first = p.index;
				}
				// Empty title lines are left out of the label. For example, "Part 1" and "Dawn"
				// give the label "Part 1 Dawn".
				if (lastText.length() > 0) {
					if (label.length() > 0) {
						label.append(' ');
					}
					label.append(lastText);
				}
			}
		}
		// Titles in notes bodies are kept out of the table of contents; a section without an id
		// gets "" as item id.
		if (tocDepth > 0 && !notesBody && first >= 0) {
			book.content.addItem(new BookContentItem(ownerId == null ? "" : ownerId, playOrder++,
					label.toString(), String.valueOf(first), tocDepth));
		}
	}

	private void readEmptyLine() throws XmlPullParserException, IOException {
		// The pointer is taken before skip() moves the parser off the element.
		String pointer = pointer();
		skip();
		// Empty lines are dropped from gathered annotations.
		if (collect != null) {
			return;
		}
		ParagraphElement p = new ParagraphElement();
		p.type = ParagraphElement.PARA_TYPE_EMPTY;
		store(p, pointer);
	}

	private void readImage() throws XmlPullParserException, IOException {
		String pointer = pointer();
		String ref = stripHash(attr("href"));
		if (ref != null) {
			// An image without an href is never stored, so its id is not queued either.
			markId(false);
		}
		skip();
		// Images inside a gathered annotation are dropped.
		if (collect != null || ref == null) {
			return;
		}
		ParagraphElement p = new ParagraphElement();
		p.type = ParagraphElement.PARA_TYPE_IMAGE;
		p.ref = ref;
		store(p, pointer);
	}

	/**
	 * Reads a text element into fragments and stores it. A link to the shop page makes it the
	 * buy paragraph.
	 */
	private ParagraphElement readParagraph(int type) throws XmlPullParserException, IOException {
		String pointer = pointer();
		// The pointer and the id are taken while the paragraph's start tag is current, before
		// readInline reads into its content.
		markId(false);
		ParagraphElement p = new ParagraphElement();
		p.type = type;
		FragmentRun run = new FragmentRun();
		readInline(p, run, ParagraphFragment.FRAGMENT_TYPE_NORMAL, null);
		// The last run is still in the buffer when the end tag is reached, so it must be flushed
		// here.
		run.flush(p);
		// no trailing space at the end of the paragraph
		while (p.body.size() > 0) {
			ParagraphFragment last = p.body.get(p.body.size() - 1);
			if (last.text.endsWith(" ")) {
				last.text = last.text.substring(0, last.text.length() - 1);
			}
			if (last.text.length() > 0) {
				break;
			}
			p.body.remove(p.body.size() - 1);
		}
		store(p, pointer);
		return p;
	}

	private void readInline(ParagraphElement p, FragmentRun run, int type, String href)
			throws XmlPullParserException, IOException {
		// The depth just after this element's start tag; its end tag takes depth below it and
		// returns.
		int level = depth;
		while (true) {
			int event = next();
			if (event == XmlPullParser.TEXT) {
				// Text is given the style flags and link of every enclosing inline element.
				run.append(p, type, href, xpp.getText());
			} else if (event == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if ("emphasis".equals(name)) {
					// Style flags add up with OR, so strong inside emphasis carries both.
					readInline(p, run, type | ParagraphFragment.FRAGMENT_TYPE_EMPHASIS, href);
				} else if ("strong".equals(name)) {
					readInline(p, run, type | ParagraphFragment.FRAGMENT_TYPE_STRONG, href);
				} else if ("a".equals(name)) {
					String link = attr("href");
					if (link == null) {
						// An anchor without an href changes nothing; its text keeps the outer
						// style.
						readInline(p, run, type, href);
					} else {
						int linkType = "note".equals(attr("type")) ? ParagraphFragment.FRAGMENT_TYPE_NOTE
								: ParagraphFragment.FRAGMENT_TYPE_LINK;
						// The paragraph type changes while its text is still being read, and store
						// later sees the buy type.
						if (link.startsWith(BUY_LINK_PREFIX)) {
							p.type = ParagraphElement.PARA_TYPE_BUY;
							p.ref = link;
						}
						readInline(p, run, type | linkType, link);
					}
				} else if ("image".equals(name)) {
					// Inline images are skipped, content included.
					skip();
				} else {
					// Any other inline element keeps the current style and is read through.
					readInline(p, run, type, href);
				}
			} else if (event == XmlPullParser.END_TAG && depth < level) {
				return;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				// Inline readers end only on their own end tag; reaching the end of the document
				// means the file is cut short.
				throw new XmlPullParserException("Unexpected end of document");
			}
		}
	}

	/**
	 * Text of one style gathered until the style changes, then turned into a fragment. A fragment
	 * is normalised as "first" when nothing precedes it or the text before ends with a space, so
	 * spaces never double across fragments; empty fragments are dropped.
	 */
	private static class FragmentRun {
		private StringBuilder text = new StringBuilder();
		private int type;
		private String href;

		void append(ParagraphElement p, int newType, String newHref, String s) {
			// Text of the same style and link keeps joining the buffer, even across inline
			// elements. A change flushes first, so for example "a" then emphasised "b" makes two
			// fragments.
			if (text.length() > 0 && (newType != type || !same(newHref, href))) {
				flush(p);
			}
			type = newType;
			href = newHref;
			text.append(s);
		}

		void flush(ParagraphElement p) {
			if (text.length() == 0) {
				return;
			}
			// Reads the previous fragment of this paragraph, so the flag follows the text already
			// stored, not the buffer.
			boolean first = p.body.isEmpty() || p.body.get(p.body.size() - 1).text.endsWith(" ");
			ParagraphFragment fragment = new ParagraphFragment(type, text.toString(), href, first);
			// Empty fragments are left out by checking the fragment's own text after it is built.
			if (fragment.text.length() > 0) {
				p.body.add(fragment);
			}
			// Clears only the text; type and href are overwritten by the next append.
			text.setLength(0);
		}

		private static boolean same(String a, String b) {
			return a == null ? b == null : a.equals(b);
		}
	}

	/**
	 * Adds a paragraph to the annotation being gathered, or stores it with its pending labels and
	 * its sync pointer.
	 */
	private void store(ParagraphElement p, String pointer) throws IOException {
		if (collect != null) {
			collect.add(p);
			return;
		}
		// Every queued id labels this paragraph, so each id names exactly one paragraph, the first
		// stored after it.
		for (String id : pendingIds) {
			book.addLabel(fileName, id, 0);
		}
		pendingIds.clear();
		lastText = p.getParagraphText();
		// The position entry is added just before storeParagraph, so entries and paragraphs stay
		// in the same order.
		book.addPositionEntry(pointer);
		book.storeParagraph(p);
	}

	/**
	 * Queues the current element's id as a label for the next stored paragraph. In notes bodies
	 * only section ids count, so each note runs up to the next label.
	 */
	private void markId(boolean section) {
		// Ids are ignored while an annotation is gathered; in notes bodies only section ids are
		// queued.
		if (collect != null || (notesBody && !section)) {
			return;
		}
		String id = attr("id");
		// Missing or empty ids are not queued.
		if (id != null && id.length() > 0) {
			pendingIds.add(id);
		}
	}

	// ---------------------------------------------------------------- binaries

	private void readBinary() throws XmlPullParserException, IOException {
		String id = attr("id");
		String contentType = attr("content-type");
		// In description mode only the cover binary is decoded; other binaries, and those without
		// an id, are skipped unread.
		if (id == null || (descriptionOnly && !id.equals(coverId))) {
			skip();
			return;
		}
		StringBuilder data = new StringBuilder();
		int level = depth;
		int event;
		// Text is collected until the end tag that takes depth below this element; Base64 text may
		// arrive in several TEXT events.
		while ((event = next()) != XmlPullParser.END_TAG || depth >= level) {
			if (event == XmlPullParser.TEXT) {
				data.append(xpp.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document");
			}
		}
		byte[] bytes;
		try {
			bytes = Base64.decode(data.toString(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// a broken image is left out
			return;
		}
		// In description mode the file name comes from the content type; in a full load it comes
		// from the binary id.
		String path = descriptionOnly ? book.coverPath(contentType) : book.getBinaryFilename(id);
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		// The cover is recognised by coverId, which the description set earlier in the file.
		if (descriptionOnly) {
			book.setCoverImagePath(path);
			coverDone = true;
		} else {
			book.addBinary(contentType, id, path);
			if (id.equals(coverId)) {
				book.setCoverImagePath(path);
			}
		}
	}

	// ---------------------------------------------------------------- pull parser helpers

	/**
	 * xpp.next() that keeps the element path used for the sync pointers.
	 */
	private int next() throws XmlPullParserException, IOException {
		int event = xpp.next();
		if (event == XmlPullParser.START_TAG) {
			// Grows before writing, so path[depth + 1] always exists after depth is raised.
			if (depth + 1 >= path.length) {
				path = Arrays.copyOf(path, path.length * 2);
			}
			// Counts this child at its parent's level and starts a fresh count for its own
			// children. The root gives path[0] = 1 and depth 1, and its second child gives path[1]
			// = 2 and depth 2.
			path[depth]++;
			depth++;
			path[depth] = 0;
		} else if (event == XmlPullParser.END_TAG) {
			// Lowered at every end tag; the children count of the closed level stays until the
			// next sibling resets it.
			depth--;
		}
		return event;
	}

	/**
	 * Moves to the next child element of the element at level; false at that element's end tag.
	 * Each child must be read to its end tag before the next call.
	 */
	private boolean nextChild(int level) throws XmlPullParserException, IOException {
		while (true) {
			// Text and other events between children are passed over.
			int event = next();
			if (event == XmlPullParser.START_TAG) {
				return true;
			} else if (event == XmlPullParser.END_TAG && depth < level) {
				return false;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document");
			}
		}
	}

	/**
	 * Skips the current element with all its content.
	 */
	private void skip() throws XmlPullParserException, IOException {
		// Each child is skipped in turn, so the loop ends only at this element's own end tag.
		int level = depth;
		while (nextChild(level)) {
			skip();
		}
	}

	/**
	 * All text of the current element, whitespace collapsed and trimmed.
	 */
	private String readText() throws XmlPullParserException, IOException {
		StringBuilder sb = new StringBuilder();
		int level = depth;
		int event;
		// Keeps reading until the end tag that takes depth below this element, gathering text from
		// nested elements as well.
		while ((event = next()) != XmlPullParser.END_TAG || depth >= level) {
			if (event == XmlPullParser.TEXT) {
				sb.append(xpp.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document");
			}
		}
		// Runs of whitespace and non-breaking spaces become one space. For example, " A\n  B "
		// gives "A B".
		return sb.toString().replaceAll("[\\s\u00A0]+", " ").trim();
	}

	/**
	 * Element path of the current element from the document root, e.g. "/1/2/3/5".
	 */
	private String pointer() {
		StringBuilder sb = new StringBuilder();
		// Uses path[0] to path[depth - 1]; with depth 2 after the root and its second child, the
		// result is "/1/2".
		for (int i = 0; i < depth; ++i) {
			sb.append('/').append(path[i]);
		}
		return sb.toString();
	}

	/**
	 * Attribute by local name, whatever its prefix ("l:href", "xlink:href"); an attribute without
	 * a namespace wins over one with a namespace.
	 */
	private String attr(String name) {
		String found = null;
		for (int i = 0; i < xpp.getAttributeCount(); ++i) {
			String attrName = xpp.getAttributeName(i);
			int colon = attrName.indexOf(':');
			if (colon >= 0) {
				attrName = attrName.substring(colon + 1);
			}
			if (name.equals(attrName)) {
				String ns = xpp.getAttributeNamespace(i);
				// Only a name with no prefix and no namespace returns at once. A namespaced match
				// is kept in found, so href="b" wins over xlink:href="#a".
				if (colon < 0 && (ns == null || ns.length() == 0)) {
					return xpp.getAttributeValue(i);
				}
				// Among namespaced matches, the first one in attribute order is kept.
				if (found == null) {
					found = xpp.getAttributeValue(i);
				}
			}
		}
		return found;
	}

	private static String stripHash(String href) {
		if (href == null) {
			return null;
		}
		// A local reference "#img" becomes "img", the form binary ids are matched in; any other
		// href is returned unchanged.
		return href.startsWith("#") ? href.substring(1) : href;
	}
}
