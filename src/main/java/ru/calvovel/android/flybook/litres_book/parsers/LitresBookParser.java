/*
 * Detects whether a book file is plain FB2, FB2 packed as the first entry of a ZIP archive, or
 * EPUB, and hands FB2 files to FB2Parser. detectBookFormat checks the first four bytes, then opens
 * the file again for each later probe, because every probe uses up its stream. When isEncrypted is
 * true, every stream is wrapped by AES.decryptInputStream, so all checks see the decrypted bytes.
 * Only an FB2 result is loaded. EPUB and invalid results both end in ParserError, and I/O, XML or
 * crypto failures during detection become ParserFatalError.
 */
package ru.calvovel.android.flybook.litres_book.parsers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.calvovel.android.flybook.litres_book.LitresBook;
import ru.calvovel.android.flybook.ui.utils.AES;
import ru.calvovel.android.flybook.ui.utils.CryptoException;

public class LitresBookParser {

	public static final int BOOK_FORMAT_INVALID = -1;
	public static final int BOOK_FORMAT_FB2 = 0;
	public static final int BOOK_FORMAT_EPUB = 1;
	
	/**
	 * ZIP local file header signature; a file whose first four bytes equal it is probed as an
	 * archive.
	 */
	private static final byte[] ZIP_SIGNATURE = {'P', 'K', 0x03, 0x04};
	private static final String ERROR_STRING = "Book format is not supported";
	private static final String FICTIONBOOK_TAG = "FictionBook";
	private static final String EPUB_MIME = "application/epub+zip";
	
	/**
	 * Detection uses the same isEncrypted flag that is later passed to FB2Parser. Every result
	 * other than FB2, EPUB included, falls out of the switch to the throw.
	 */
	public void loadBook(String file, LitresBook bookToLoad, boolean isEncrypted) {
		
		switch (detectBookFormat(file, isEncrypted)) {
		
			case BOOK_FORMAT_FB2:
				
				FB2Parser fbParser = new FB2Parser();
				fbParser.loadBook(file, bookToLoad, isEncrypted);
				return;
		}
		
		throw new ParserError(ERROR_STRING);
	}
	
	/**
	 * Unlike loadBook, detection here always reads the raw file bytes.
	 */
	public void loadBookDescription(String filename, LitresBook bookToLoad) {
		
		switch (detectBookFormat(filename, false)) {
		
			case BOOK_FORMAT_FB2:
				FB2Parser fbParser = new FB2Parser();
				fbParser.loadBookDescription(filename, bookToLoad);
				return;
			}
		
		throw new ParserError(ERROR_STRING);
	}
	
	/**
	 * A ZIP whose first entry has a FictionBook root gives FB2. A ZIP with a "mimetype" entry
	 * reading application/epub+zip gives EPUB. Anything else, including XML with another root,
	 * gives INVALID.
	 */
	private int detectBookFormat(String file, boolean isEncrypted) {
		
		try {
            File input_file = new File(file);

            // Проверим на ZIP
            InputStream signInputStream = new FileInputStream(input_file);
            if (isEncrypted) {
            	signInputStream = AES.decryptInputStream(signInputStream);
            }
            byte[] sign = new byte[4];
            // read returns -1 only for an empty stream, so an empty file is INVALID before any
            // parsing.
            if (-1 == signInputStream.read(sign)) {
            	signInputStream.close();
            	return BOOK_FORMAT_INVALID;
            }
            signInputStream.close();
            
            // With namespace awareness, getName returns the local name, so a prefixed FictionBook
            // root still matches in checkForFb2.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            
            if (Arrays.equals(sign, ZIP_SIGNATURE)) {

            	InputStream fis = new FileInputStream(input_file);
            	if (isEncrypted) {
            		fis = AES.decryptInputStream(fis);
            	}
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                // Only the first entry is probed for FB2, which covers an archive that holds a
                // single FB2 document.
                ZipEntry entry = zis.getNextEntry();
                if (null == entry) {
                	zis.close();
                	return BOOK_FORMAT_INVALID;
                }
                
				InputStreamReader input_stream_reader = new InputStreamReader(zis);
	            xpp.setInput(input_stream_reader);
	
	            boolean check = checkForFb2 (xpp);
	            zis.close();
	            if (check) {
	            	return BOOK_FORMAT_FB2;
	            }
	            
	            // The first pass used up the archive stream, so the file is opened again from the
	            // start to scan every entry for the EPUB marker.
	            fis = new FileInputStream(input_file);
            	if (isEncrypted) {
            		fis = AES.decryptInputStream(fis);
            	}
                zis = new ZipInputStream(new BufferedInputStream(fis));
                while ((entry = zis.getNextEntry()) != null) {
            		
            		String filename = entry.getName();
            		if (filename.equals("mimetype")) {

            			check = checkForEpub(zis);
            			zis.close();
            			// The first "mimetype" entry decides the result; a ZIP without one leaves
            			// the loop and ends as INVALID.
            			return check ? BOOK_FORMAT_EPUB : BOOK_FORMAT_INVALID;
            		}
                }
                zis.close();
            } else {

        		InputStream inputStream = new FileInputStream(input_file);
            	if (isEncrypted) {
            		inputStream = AES.decryptInputStream(inputStream);
            	}
    			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
    			InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream);
                
                xpp.setInput(inputStreamReader);
                boolean check = checkForFb2 (xpp);
                inputStream.close();
                if (check) {
                	return BOOK_FORMAT_FB2;
                }
            }
        } catch (IOException e) {
        	throw new ParserFatalError(e);
        } catch (XmlPullParserException e) {
        	throw new ParserFatalError(e);
		} catch (CryptoException e) {
			throw new ParserFatalError(e);
		}
     	
		return BOOK_FORMAT_INVALID;
	}
	
	/**
	 * Accepts only when the parser is still at START_DOCUMENT and the next event is a start tag
	 * named FictionBook. Malformed input or an I/O error is swallowed and gives false, so the
	 * caller reports INVALID rather than an error.
	 */
	private boolean checkForFb2(XmlPullParser xpp) {
		
		int eventType;
		boolean result = false;

		try {
			eventType = xpp.getEventType();
			if (eventType == XmlPullParser.START_DOCUMENT) { 
				if (xpp.next() == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					if (name.equals(FICTIONBOOK_TAG)) {
						result = true;
					}
				}
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
            
        return result;
	}
	
	/**
	 * Reads only the first line of the current entry. readLine returns the whole content when
	 * there is no line break and null when the entry is empty, and EPUB_MIME.equals(null) is
	 * false.
	 */
	private boolean checkForEpub(ZipInputStream zis) {
		
		BufferedReader br = new BufferedReader(new InputStreamReader(zis));
		boolean result = false;
		
		try {
			String line = br.readLine();
			result = EPUB_MIME.equals(line);
		} catch (IOException e) {
		}
		
		return result;
	}
}
