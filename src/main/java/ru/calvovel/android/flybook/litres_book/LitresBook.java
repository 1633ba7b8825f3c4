/*
 * Converts a parsed book into a cache file next to the source and serves paragraphs from it on
 * demand. load either reuses an existing cache, recognised by a fixed signature in its last 8
 * bytes, or runs LitresBookParser, which calls storeParagraph, addBinary, addLabel,
 * addPositionEntry and setNotesPara on this object while paragraph records go straight into the
 * open file. Once parsing ends, the index, binary, label, content, info and position sections are
 * appended, followed by an 84-byte trailer of notesPara, nine section offsets and the signature.
 * Afterwards the file stays open read-only, and getParagraph seeks into it through the in-memory
 * paragraph offset index.
 */
package ru.calvovel.android.flybook.litres_book;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.calvovel.android.flybook.litres_book.parsers.LitresBookParser;
import ru.calvovel.android.flybook.litres_book.parsers.ParserError;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class LitresBook {

    /**
     * Written as the last 8 bytes of a finished cache file; load treats any other trailing value
     * as a missing or unfinished cache and rebuilds it.
     */
    private static final long signature = -57832668371710666L;
    private String sourceFilename;
    private String sourcePath;
    /**
     * Shared by the writers and the readers; every read or write moves its single file pointer, so
     * each section offset taken from getFilePointer depends on the order of the store calls.
     */
    private RandomAccessFile tempFile;

    private long titleInfoOffset;
    private long paragraphIndexOffset;
    private long binariesIndexOffset;
    private long labelsIndexOffset;
    private long documentInfoOffset;
    private long contentIndexOffset;
    private long srcTitleInfoOffset;
    private long publishInfoOffset;
    private long positionsOffset;
    /**
     * Set by skimDescription; while true, storeParagraph writes nothing and returns -1, so
     * description-only parsing works without an open cache file.
     */
    private boolean addUserBook = false;

    public static final String COVER_FILE_NAME = "cover";
    public final static String PARSED_BOOK_SUFX = ".tmp";

    public BookInfo titleInfo = new BookInfo();
    public BookInfo documentInfo = new BookInfo();
    public BookInfo publishInfo = new BookInfo();
    public BookInfo srcTitleInfo = new BookInfo();
    public List<BookBinary> binaries = null;
    public List<BookLabel> labels = null;
    /**
     * Byte offset of each paragraph record in the cache file, indexed by paragraph number; its
     * size is the paragraph count that labels, position entries and notesPara are measured
     * against.
     */
    private List<Long> paragraphIndex = new ArrayList<Long>();
    public BookContent content = null;
    /**
     * Stays -1 until setNotesPara runs; storeOffsetsAndSign replaces -1 with the total paragraph
     * count, so a book read back from cache always has a non-negative value.
     */
    private int notesPara = -1;
    private String coverImagePath;
    
    /**
     * Maps a paragraph number to a pointer string; each key is the paragraph count at the moment
     * addPositionEntry was called.
     */
    private Map<Integer, String> positionPointerMap = new ConcurrentHashMap<Integer, String>();
    
    private static final String TAG = "LitresBook";

    /**
     * The cache path is the md5 of the bare file name inside the directory chosen by setUpFiles. A
     * missing file, or one of 8 bytes or less, leaves sign at 0 and forces a rebuild.
     */
    protected void load(String srcFileName, boolean isEncrypted) throws IOException {
        setUpFiles(srcFileName);

        String temporaryFilename = Utils.md5(sourceFilename);
        String temporaryFullFilename = sourcePath + File.separator + temporaryFilename;

        long sign = 0;
        File tf = new File(temporaryFullFilename);
        if (tf.exists()) {
            tempFile = new RandomAccessFile(tf, "r");
            if (tempFile.length() > 8) {
                tempFile.seek(tempFile.length() - 8);
                sign = tempFile.readLong();
            }
            tempFile.close();
        }

        if (sign != signature) {
            LitresBookParser parser = new LitresBookParser();
            // Opened read-write and truncated before parsing, because the parser's storeParagraph
            // calls append paragraph records directly into this file; until the trailer is written
            // the file lacks the signature, so an interrupted build is parsed again on the next
            // load.
            tempFile = new RandomAccessFile(tf, "rw");
            tempFile.setLength(0);
            try {
                parser.loadBook(srcFileName, this, isEncrypted);
            } catch (ParserError e) {
                tempFile.close();
                throw e;
            }
            // Each store method records its section offset from the current file pointer before
            // writing, so these sections follow the paragraph records in this order.
            storeParagraphIndex();
            storeBinariesIndex();
            storeLabels();
            storeContent();

            titleInfoOffset = tempFile.getFilePointer();
            storeBookInfo(titleInfo);
            srcTitleInfoOffset = tempFile.getFilePointer();
            storeBookInfo(srcTitleInfo);
            publishInfoOffset = tempFile.getFilePointer();
            storeBookInfo(publishInfo);
            documentInfoOffset = tempFile.getFilePointer();
            storeBookInfo(documentInfo);
            storePositions();
            // The trailer must come last: readOffsets finds it at length minus 84, and load checks
            // the signature at length minus 8.
            storeOffsetsAndSign();

            tempFile.close();
            // Reopened read-only so getParagraph can seek into the finished file.
            tempFile = new RandomAccessFile(tf, "r");
        } else {
            readBook(temporaryFullFilename);
        }
    }
    
    /**
     * Parses only the description; addUserBook is set first so that storeParagraph writes nothing,
     * since no cache file is opened on this path.
     */
    public void skimDescription(String srcFileName) throws ParserError {
        addUserBook = true;
        setUpFiles(srcFileName);
        LitresBookParser parser = new LitresBookParser();
        parser.loadBookDescription(srcFileName, this);
    }
    
    /**
     * Prefers the directory named after the source plus ".tmp"; when createBookTempDir returns an
     * empty string, cache and cover files go next to the source file instead.
     */
    private void setUpFiles(String srcFileName) {
        File f = new File(srcFileName);
        sourceFilename = f.getName();
        sourcePath = createBookTempDir(srcFileName);
        if (sourcePath.length() == 0) {
            sourcePath = f.getParent();
        }
    }

    public int getParagraphCount() {
        return paragraphIndex.size();
    }
    
    public int getParagraphCountBeforeNotes() {
    	return notesPara;
    }

	
    /**
     * Returns null for a negative index or one at or past the count. The record layout read here
     * is the one storeParagraph writes: type, ref, fragment count, then per fragment its type,
     * href and text. Needs tempFile open, that is, a completed load.
     */
    public ParagraphElement getParagraph(int index) throws IOException {
        ParagraphElement p = null;
        if (index >= 0) {
            int count = getParagraphCount();
            if (index < count) {
                long pos = paragraphIndex.get(index);
                tempFile.seek(pos);
                int fragments;

                p = new ParagraphElement();
                p.type = tempFile.readInt();
                p.ref = tempFile.readUTF();
                fragments = tempFile.readInt();
                for (int i = 0; i < fragments; ++i) {
                    int ftype = tempFile.readInt();
                    String fhref = tempFile.readUTF();
                    String ftext = tempFile.readUTF();
                    p.body.add(new ParagraphFragment(ftype, ftext, fhref));
                }
                p.index = index;
                return p;
            }
        }
        return p;
    }

    /**
     * Returns the directory path, or an empty string when a file holds the name or mkdir fails; an
     * existing directory that is not both readable and writable also reaches mkdir, which returns
     * false because the path already exists.
     */
    private String createBookTempDir(String bookFileName) {
        String tempDirName = bookFileName + PARSED_BOOK_SUFX;
        File tempDir = new File(tempDirName);
        if (!(tempDir.exists() && tempDir.isDirectory() && tempDir.canWrite()&& tempDir.canRead())) {
            if (tempDir.exists() && tempDir.isFile()) {
                // a file with the same name is in the way, so no temp directory
                Log.w(TAG, "Can't create temp directory. File already exists there.");
                return "";
            } else if (!tempDir.mkdir()) {
                return "";
            }
        }
        return tempDirName;
    }

    /**
     * Any content type other than "image/png", null included, gives the ".jpg" name.
     */
    public String coverFileName(String contentType) {
        if ("image/png".equals(contentType)) {
            return COVER_FILE_NAME + ".png";
        } else {
            return COVER_FILE_NAME + ".jpg";
        }
    }

    public String coverPath(String contentType) {
        return sourcePath + File.separator + coverFileName(contentType);
    }
    
    public String getCoverImagePath(){
    	return coverImagePath;
    }
    
    public void setCoverImagePath(String coverImagePath){
    	this.coverImagePath = coverImagePath;
    }

    /**
     * readOffsets must run first, because every later read seeks to an offset it loads from the
     * trailer.
     */
    private void readBook(String temporaryFullFilename) throws IOException {
        tempFile = new RandomAccessFile(temporaryFullFilename, "r");
        readOffsets();
        readParagraphIndex();
        readBinariesIndex();
        readLabels();
        readContent();
        tempFile.seek(titleInfoOffset);
        titleInfo.readFromFile(tempFile);
        tempFile.seek(srcTitleInfoOffset);
        srcTitleInfo.readFromFile(tempFile);
        tempFile.seek(publishInfoOffset);
        publishInfo.readFromFile(tempFile);
        tempFile.seek(documentInfoOffset);
        documentInfo.readFromFile(tempFile);
        readPositions();
    }

    private void readBinariesIndex() throws IOException {
        tempFile.seek(binariesIndexOffset);
        binaries = new ArrayList<BookBinary>();
        int pc = tempFile.readInt();
        for (int i = 0; i < pc; ++i) {
            binaries.add(new BookBinary(tempFile.readUTF(), tempFile.readUTF(), tempFile.readUTF()));
        }
    }

    /**
     * Appends to the current list rather than replacing it.
     */
    private void readParagraphIndex() throws IOException {
        tempFile.seek(paragraphIndexOffset);
        int pc = tempFile.readInt();
        for (int i = 0; i < pc; ++i) {
            paragraphIndex.add(tempFile.readLong());
        }
    }

    private void readLabels() throws IOException {
        tempFile.seek(labelsIndexOffset);
        int pc = tempFile.readInt();
        labels = new ArrayList<BookLabel>();
        for (int i = 0; i < pc; ++i) {
            String fn = tempFile.readUTF();
            String id = tempFile.readUTF();
            int p = tempFile.readInt();
            int o = tempFile.readInt();
            labels.add(new BookLabel(fn, id, new BookPosition(p, o)));
        }
    }

    private void readContent() throws IOException {
        tempFile.seek(contentIndexOffset);
        String title = tempFile.readUTF();
        content = new BookContent(title);
        int pc = tempFile.readInt();
        for (int i = 0; i < pc; ++i) {
            String id = tempFile.readUTF();
            int po = tempFile.readInt();
            String lab = tempFile.readUTF();
            String con = tempFile.readUTF();
            int indent = tempFile.readInt();
            content.addItem(new BookContentItem(id, po, lab, con, indent));
        }
    }
    
    /**
     * Replaces the map, so any entries added before reading are dropped.
     */
    private void readPositions() throws IOException {
    	tempFile.seek(positionsOffset);
    	int pc = tempFile.readInt();
    	positionPointerMap = new ConcurrentHashMap<>();
    	for (int i = 0; i < pc; i++){
    		final int paragraph = tempFile.readInt();
    		final String pointer = tempFile.readUTF();
    		positionPointerMap.put(paragraph, pointer);
    	}
    }

    /**
     * The trailer is 84 bytes: a 4-byte notesPara, nine 8-byte offsets (72 bytes) and the 8-byte
     * signature, read in the order storeOffsetsAndSign writes them.
     */
    private void readOffsets() throws IOException {
        tempFile.seek(tempFile.length() - 84);
        notesPara = tempFile.readInt();
        paragraphIndexOffset = tempFile.readLong();
        binariesIndexOffset = tempFile.readLong();
        labelsIndexOffset = tempFile.readLong();
        contentIndexOffset = tempFile.readLong();
        titleInfoOffset = tempFile.readLong();
        srcTitleInfoOffset = tempFile.readLong();
        documentInfoOffset = tempFile.readLong();
        publishInfoOffset = tempFile.readLong();
        positionsOffset = tempFile.readLong();
    }

    /**
     * Null strings are written as empty strings because writeUTF needs a value; a null list is
     * written as a zero count, which readBinariesIndex turns into an empty list.
     */
    private void storeBinariesIndex() throws IOException	{
        binariesIndexOffset = tempFile.getFilePointer();
        if (binaries == null) {
            tempFile.writeInt(0);
        } else {
            int pc = binaries.size();
            tempFile.writeInt(pc);
            for (int i = 0; i < pc; ++i) {
                tempFile.writeUTF(binaries.get(i).getContentType() == null ? "" : binaries.get(i).getContentType());
                tempFile.writeUTF(binaries.get(i).getId() == null ? "" : binaries.get(i).getId());
                tempFile.writeUTF(binaries.get(i).getFilePath() == null ? "" : binaries.get(i).getFilePath());
            }
        }
    }

    /**
     * The offsets go out in a fixed order that readOffsets mirrors; it differs from the order the
     * info sections were stored, which is harmless since each section is reached through its own
     * offset.
     */
    private void storeOffsetsAndSign() throws IOException {
        if (notesPara == -1) {
            notesPara = paragraphIndex.size();
        }
        tempFile.writeInt(notesPara);
        tempFile.writeLong(paragraphIndexOffset);
        tempFile.writeLong(binariesIndexOffset);
        tempFile.writeLong(labelsIndexOffset);
        tempFile.writeLong(contentIndexOffset);
        tempFile.writeLong(titleInfoOffset);
        tempFile.writeLong(srcTitleInfoOffset);
        tempFile.writeLong(documentInfoOffset);
        tempFile.writeLong(publishInfoOffset);
        tempFile.writeLong(positionsOffset);
        tempFile.writeLong(signature);
    }

    private void storeBookInfo(BookInfo info) throws IOException {
        (info == null ? new BookInfo() : info).storeToFile(tempFile);
    }

    /**
     * A null position is stored as paragraph 0, offset 0.
     */
    private void storeLabels() throws IOException {
        labelsIndexOffset = tempFile.getFilePointer();
        if (labels == null) {
            tempFile.writeInt(0);
        } else {
            int pc = labels.size();
            tempFile.writeInt(pc);
            for (int i = 0; i < pc; ++i) {
                tempFile.writeUTF(labels.get(i).getFilename() == null ? "" : labels.get(i).getFilename());
                tempFile.writeUTF(labels.get(i).getId() == null ? "" : labels.get(i).getId());
                BookPosition pos = labels.get(i).getPosition();
                tempFile.writeInt(pos == null ? 0 : pos.getParagraph());
                tempFile.writeInt(pos == null ? 0 : pos.getOffset());
            }
        }
    }

    private void storeContent() throws IOException {
        contentIndexOffset = tempFile.getFilePointer();
        if (content == null) {
            // same layout as readContent expects: empty title, then no items
            tempFile.writeUTF("");
            tempFile.writeInt(0);
        } else {
            tempFile.writeUTF(content.getTitle() == null ? "" : content.getTitle());
            int pc = content.size();
            tempFile.writeInt(pc);
            for (int i = 0; i < pc; ++i) {
                tempFile.writeUTF(content.getItem(i).getId() == null ? "" : content.getItem(i).getId());
                tempFile.writeInt(content.getItem(i).getPlayOrder());
                tempFile.writeUTF(content.getItem(i).getLabel() == null ? "" : content.getItem(i).getLabel());
                tempFile.writeUTF(content.getItem(i).getContent() == null ? "" : content.getItem(i).getContent());
                tempFile.writeInt(content.getItem(i).getIndent());
            }
        }
    }

    private void storeParagraphIndex() throws IOException {
        paragraphIndexOffset = tempFile.getFilePointer();
        int pc = paragraphIndex.size();
        tempFile.writeInt(pc);
        for (Long index : paragraphIndex) {
            tempFile.writeLong(index);
        }
    }
    
    /**
     * Entry order follows map iteration and carries no meaning, because readPositions rebuilds a
     * map from the pairs.
     */
    private void storePositions() throws IOException {
    	positionsOffset = tempFile.getFilePointer();
        final int pc = positionPointerMap.size();
        tempFile.writeInt(pc);
        for(Map.Entry<Integer, String> entry : positionPointerMap.entrySet()) {
        	tempFile.writeInt(entry.getKey());
        	tempFile.writeUTF(entry.getValue());
        }
    }
    
    public int storeParagraph(ParagraphElement p) throws IOException {
    	return storeParagraph(p, true);
    }

    /**
     * Records the current file pointer as the paragraph's offset, writes the record and returns
     * the new index, which equals the previous count: after 5 stored paragraphs the next call
     * returns 5. With clean true the fragment list is replaced afterwards, so the caller's element
     * no longer holds the stored fragments.
     */
    public int storeParagraph(ParagraphElement p, boolean clean) throws IOException {
    	if(!addUserBook) {
	        int index = paragraphIndex.size();
	        p.index = index;
	        paragraphIndex.add(tempFile.getFilePointer());
	        tempFile.writeInt(p.type);
	        tempFile.writeUTF(p.ref == null ? "" : p.ref);
	        int fragments = p.body.size();
	        tempFile.writeInt(fragments);
	        for (int i = 0; i < fragments; ++i) {
	            ParagraphFragment pf = p.body.get(i);
	            tempFile.writeInt(pf.type);
	            tempFile.writeUTF(pf.href == null ? "" : pf.href);
	            tempFile.writeUTF(pf.text == null ? "" : pf.text);
	        }
	        if (clean) {
	            p.body = new ArrayList<ParagraphFragment>();
	        }
	        return index;
    	} else{
    		return -1;
    	}
    }

    public void addBinary(String contentType, String id, String filePath) {
        if (binaries == null) {
            binaries = new ArrayList<BookBinary>();
        }
        binaries.add(new BookBinary(contentType, id, filePath));
    }

    /**
     * The label points at paragraphIndex.size(), the index the next storeParagraph call will
     * return, so it must be added before that paragraph is stored; with 5 paragraphs stored, the
     * label records paragraph 5.
     */
    public void addLabel(String filename, String id, int parapos) {
        if (labels == null) {
            labels = new ArrayList<BookLabel>();
        }
        labels.add(new BookLabel(filename, id, new BookPosition(paragraphIndex.size(), parapos)));
    }
    
    /**
     * Keyed like addLabel, by the index the next stored paragraph will receive.
     */
    public void addPositionEntry(String pointer) {
    	positionPointerMap.put(getParagraphCount(), pointer);
    }

    /**
     * The name is the md5 of the source file name joined with the binary id, so it depends on both
     * the book and the id.
     */
    public String getBinaryFilename(String id) {
        return sourcePath + File.separator + Utils.md5(sourceFilename + id);
    }

    public void setNotesPara() {
        notesPara = paragraphIndex.size();
    }

    public BookContent getTOC() {
        return content;
    }
    
    /**
     * Joins the paragraph's pointer and the character offset with a dot: paragraph 12 mapped to
     * "p3" at offset 40 gives "p3.40". An unmapped paragraph gives an empty string.
     */
    public String getFb2Pointer(BookPosition bookPosition) {
    	return positionPointerMap.containsKey(bookPosition.getParagraph()) ?
    			positionPointerMap.get(bookPosition.getParagraph()) + "." + String.valueOf(bookPosition.getOffset()) 
    			: "";
    }

    /**
     * Splits at the first dot only, so "p3.40" gives pointer "p3" and offset 40, and a pointer
     * without a dot gets offset 0; a non-numeric suffix makes parseInt throw. The paragraph is
     * found by a linear scan over values, with null when none matches; if several paragraphs share
     * a pointer, which one wins depends on map iteration order.
     */
    public BookPosition getBookPositionByPointer(String pointer) {
    	BookPosition position = null;
    	
    	String[] result = pointer.split("\\.", 2);
    	int offset = 0;
    	if(result.length > 1) {
    		offset = Integer.parseInt(result[1]);
    	}
    	
    	for(Map.Entry<Integer, String> entry : positionPointerMap.entrySet()) {
    		if(result[0].equals(entry.getValue())) {
    			position = new BookPosition(entry.getKey(), offset);
    			break;
    		}
    	}
    	
    	return position;
    }

	/**
	 * Returns the pointer of the smallest paragraph number, or an empty string for an empty map;
	 * -1 serves as "none yet" because keys are paragraph counts and never negative.
	 */
	public String getLeastFb2Pointer() {
		int least = -1;
		
		for(Integer key: positionPointerMap.keySet()) {
			if(least == -1 || key < least) {
				least = key;
			}
		}
		if(least == -1) {
			return "";
		} else{
			return positionPointerMap.get(least);
		}
	}

    
    
}
