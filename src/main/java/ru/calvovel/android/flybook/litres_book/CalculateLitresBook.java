/*
 * Page requests go through getPageElement, which looks in a cache of finished pages keyed by start
 * position and otherwise runs calculatePage; that takes per-paragraph layouts from a second cache,
 * and each layout comes from layoutParagraph, which splits fragment text into measured tokens
 * (tokenize) and packs them into lines (buildLine). Pages get positioned copies of the cached
 * lines, so highlight state on one page never reaches the shared layouts. Every setter that
 * changes size or text style empties both caches, and paints are rebuilt lazily from the current
 * font settings. Public entry points lock the instance because the caches, the paint map and
 * paragraph reads are shared. Footnotes, table-of-contents lookups and text extraction reuse the
 * same layout and paragraph access.
 */
package ru.calvovel.android.flybook.litres_book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.calvovel.android.flybook.ui.PageQuotation;
import ru.calvovel.android.flybook.ui.read.BookStyle;
import ru.calvovel.android.flybook.ui.read.LitresTypeface;

/**
 * Lays a loaded book out into pages of DisplayLine for the view size and text settings, and draws
 * them. Lines are broken greedily at spaces; a word wider than the line is cut between letters.
 * A position is (paragraph, offset) where the offset counts the characters of the paragraph text,
 * and the text lengths of a line's words always add up to the offset of the next line.
 */
public class CalculateLitresBook extends LitresBook {

    /**
     * Pages kept in pageCache; because the map is access-ordered, the seventeenth insert drops the
     * page read least recently.
     */
    private static final int PAGE_CACHE_SIZE = 16;
    /**
     * Paragraph layouts kept in paragraphCache by index, evicted the same way.
     */
    private static final int PARAGRAPH_CACHE_SIZE = 128;
    /**
     * Caps a footnote at 30 paragraphs from its label when the next label is farther away or
     * absent, as for the last note of the book.
     */
    private static final int MAX_NOTE_PARAGRAPHS = 30;

    /**
     * Values stored in DisplayLine.alignment; buildLine reads them to choose the horizontal shift
     * and whether spaces are stretched.
     */
    private static final int ALIGN_JUSTIFY = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;

    /**
     * Multipliers on fontSize for text size and on lineSpacing for line height: with the defaults
     * a title gets 24 × 1.25 = 30 px text on 36 × 1.25 = 45 px lines.
     */
    private static final float TITLE_SCALE = 1.25f;
    private static final float SUBTITLE_SCALE = 1.1f;
    /**
     * Note references inside text are drawn at 0.7 of the line's text size, e.g. 24 × 0.7 = 16.8
     * px; whole footnotes are laid out at NOTES_SCALE.
     */
    private static final float NOTE_REF_SCALE = 0.7f;
    private static final float NOTES_SCALE = 0.85f;

    /**
     * Null when built without a Context; pages are then produced without restored quotations.
     */
    private PageQuotation pageQuotation;
    /**
     * When set, replaces the buy paragraph's own text on the button; null keeps the paragraph
     * text.
     */
    private String buyButtonText;

    /**
     * View size in pixels, zero until set. With width 0 the usable width becomes 1 and every line
     * holds one letter; with height 0 every page holds one line, because a page is never left
     * empty.
     */
    private int width;
    private int height;
    /**
     * lineSpacing is the full line height in pixels at scale 1, not a multiple of fontSize; both
     * are multiplied by the same scale factors.
     */
    private float fontSize = 24;
    private float lineSpacing = 36;
    private LitresTypeface typeface = BookStyle.typefaceFromCode(0);
    private int fontColor = Color.BLACK;
    /**
     * Only drawLines reads these: highlightColor fills words in state HIGHLIGHT_NEW,
     * quotationColor any other non-zero highlight state.
     */
    private int highlightColor = 0x6033B5E5;
    private int quotationColor = 0x60FFC800;

    /**
     * Last position asked for a section label; getCurrentSectionIndex answers for it.
     */
    private BookPosition sectionPosition = new BookPosition();
    /**
     * Positions of the content items in order, built on first use by getTocPositions and dropped
     * by load so a new book rebuilds them.
     */
    private List<BookPosition> tocPositions;

    /**
     * Paints keyed by scale, bold and italic as built in getPaint; emptied by clearStyle because
     * each paint holds size, colour and typeface.
     */
    private final Map<String, Paint> paints = new HashMap<String, Paint>();
    /**
     * The true access-order flag makes get move an entry to the end, so removeEldestEntry evicts
     * the least recently used page once there are more than PAGE_CACHE_SIZE.
     */
    private final Map<BookPosition, PageCacheElement> pageCache = new LinkedHashMap<BookPosition, PageCacheElement>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<BookPosition, PageCacheElement> eldest) {
            return size() > PAGE_CACHE_SIZE;
        }
    };
    /**
     * Layouts by paragraph index, always laid out from offset 0 at the current width; evicted like
     * pageCache.
     */
    private final Map<Integer, ParagraphLayout> paragraphCache = new LinkedHashMap<Integer, ParagraphLayout>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, ParagraphLayout> eldest) {
            return size() > PARAGRAPH_CACHE_SIZE;
        }
    };

    /**
     * Lines of one paragraph laid out from offset 0. breakBefore makes the paragraph start a new
     * page (the first title paragraph of a section).
     */
    private static final class ParagraphLayout {
        /**
         * Shared cached lines with y unset; pages receive copies from copyLine, and getLinesFrom
         * may return a subList view of this list.
         */
        List<DisplayLine> lines;
        boolean breakBefore;
    }

    /**
     * Piece of a fragment's text: a run of letters or a run of spaces.
     */
    private static final class Token {
        /**
         * text is the run itself; fragment supplies href and type flags for buildLine, and width
         * is paint.measureText(text), kept current by splitToken.
         */
        String text;
        boolean space;
        ParagraphFragment fragment;
        Paint paint;
        float width;
    }

    /**
     * For reading only the description; no page quotation.
     */
    public CalculateLitresBook() {
    }

    /**
     * context must be the BookViewActivity, which PageQuotation needs.
     */
    public CalculateLitresBook(Context context) {
        // Only this constructor creates a PageQuotation; getPageElement checks for null, so books
        // built the other way still lay out pages.
        pageQuotation = new PageQuotation(this, context);
    }

    /**
     * The file is loaded outside the lock; only the reset of the table of contents and both caches
     * happens under it, so layouts from the previous book are not reused.
     */
    @Override
    public void load(String srcFileName, boolean isEncrypted) throws IOException {
        super.load(srcFileName, isEncrypted);
        synchronized (this) {
            tocPositions = null;
            clearCaches();
        }
    }

    /**
     * Synchronized so that no two threads seek the same file at once.
     */
    @Override
    public synchronized ParagraphElement getParagraph(int index) throws IOException {
        // Overridden only to add the lock; every layout path reads paragraphs through here.
        return super.getParagraph(index);
    }

    public PageQuotation getPageQuotation() {
        return pageQuotation;
    }

    public void setBuyButtonText(String text) {
        buyButtonText = text;
        // The buy button's width and text come from this value, so cached layouts are dropped;
        // clearCaches takes the lock itself.
        clearCaches();
    }

    public synchronized void setWidth(int width) {
        // Caches are dropped only when the value really changes, so repeated size reports from the
        // view keep the laid-out pages.
        if (this.width != width) {
            this.width = width;
            clearCaches();
        }
    }

    public synchronized void setHeight(int height) {
        if (this.height != height) {
            this.height = height;
            clearCaches();
        }
    }

    public synchronized void setFontSize(float size) {
        // Unlike width and height, font settings clear paints and caches even when the value is
        // unchanged.
        fontSize = size;
        clearStyle();
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Same text size calculateNote uses for footnote lines at scale 1: 24 × 0.85 = 20.4 px.
     */
    public float getNotesFontSize() {
        return fontSize * NOTES_SCALE;
    }

    public synchronized void setLineSpacing(float spacing) {
        lineSpacing = spacing;
        clearStyle();
    }

    public synchronized void setTypeface(LitresTypeface typeface) {
        this.typeface = typeface;
        clearStyle();
    }

    public synchronized void setFontColor(int color) {
        fontColor = color;
        clearStyle();
    }

    /**
     * Colours are read only at draw time, so no cache needs clearing.
     */
    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    public void setQuotationColor(int color) {
        quotationColor = color;
    }

    /**
     * Both steps are needed: old paints carry the old size, colour and typeface, and cached
     * layouts were measured with them.
     */
    private void clearStyle() {
        paints.clear();
        clearCaches();
    }

    private synchronized void clearCaches() {
        pageCache.clear();
        paragraphCache.clear();
    }

    /**
     * Paragraph layouts are kept because quotations don't change line breaking; only the page
     * copies, which carry highlight state, are rebuilt.
     */
    public synchronized void invalidatePageCache(BookPosition position) throws IOException {
        // Quotations may reach over several cached pages, so every page is laid out again.
        pageCache.clear();
    }

    /* ============================ pages ============================ */

    /**
     * Lines of the page starting at position, with stored quotations painted. The same line
     * objects are returned until the cache is invalidated, so a live selection stays visible.
     */
    public synchronized List<DisplayLine> getPage(BookPosition position) throws IOException {
        // Returns the cached list itself; highlight changes a caller makes on its words stay in
        // the cached page.
        return getPageElement(position).getLines();
    }

    /**
     * Null when the page is the last one of the book.
     */
    public synchronized BookPosition getNextPagePosition(BookPosition position) throws IOException {
        BookPosition next = getPageElement(position).getNextPagePosition();
        // Copied so the caller can't move the position stored in the cached page.
        return next == null ? null : new BookPosition(next);
    }

    /**
     * Start of the page ending right before position; position itself at the start of the book.
     */
    public synchronized BookPosition getPreviousPagePosition(BookPosition position) throws IOException {
        // The paragraph is clamped to the paragraph count, so a position past the end walks back
        // from the last paragraphs; a negative paragraph or the very start of the book returns a
        // copy of the position.
        int par = Math.min(position.getParagraph(), getParagraphCount());
        if (par < 0 || (par == 0 && position.getOffset() <= 0)) {
            return new BookPosition(position);
        }
        BookPosition result = null;
        float used = 0;
        // Walks lines backwards from just before position, adding their heights; a line that would
        // push the total past height ends the walk, but the first line is always taken. Example
        // with height 100 and 36 px lines: 36 and 72 fit, 108 does not, so the page starts two
        // lines back.
        for (int p = par; p >= 0; --p) {
            ParagraphLayout layout = getParagraphLayout(p);
            if (layout == null) {
                continue;
            }
            for (int i = layout.lines.size() - 1; i >= 0; --i) {
                DisplayLine line = layout.lines.get(i);
                // In the starting paragraph only lines that begin before the offset belong to the
                // previous page.
                if (p == par && line.getActualLineOffset() >= position.getOffset()) {
                    continue;
                }
                if (result != null && used + line.height > height) {
                    return result;
                }
                used += line.height;
                result = new BookPosition(p, line.getActualLineOffset());
                // A section title's first line always starts a page in calculatePage, so the
                // previous page cannot reach above it.
                if (i == 0 && layout.breakBefore) {
                    return result;
                }
            }
        }
        // A null result means no earlier line was found, e.g. every paragraph before it was
        // unreadable; the position is then returned unchanged.
        return result == null ? new BookPosition(position) : result;
    }

    /**
     * Start of the line after the one starting at position.
     */
    public synchronized BookPosition getNextLinePosition(BookPosition position) throws IOException {
        // The second line from position starts the next line; when position is on a paragraph's
        // last line, the answer is the following paragraph's start.
        List<DisplayLine> lines = getLinesFrom(position.getParagraph(), position.getOffset());
        if (lines != null && lines.size() > 1) {
            return new BookPosition(position.getParagraph(), lines.get(1).getActualLineOffset());
        }
        return new BookPosition(position.getParagraph() + 1, 0);
    }

    public synchronized BookPosition getCoverpagePosition() throws IOException {
        // Picks the first coverpage paragraph that has a non-negative index, falling back to the
        // start of the book.
        for (ParagraphElement p : titleInfo.getCoverpage()) {
            if (p.index >= 0) {
                return new BookPosition(p.index, 0);
            }
        }
        return new BookPosition(0, 0);
    }

    private PageCacheElement getPageElement(BookPosition position) throws IOException {
        // On a miss the position is copied before it becomes a key, so a caller changing its own
        // object can't alter the cache.
        PageCacheElement element = pageCache.get(position);
        if (element == null) {
            BookPosition start = new BookPosition(position);
            List<DisplayLine> lines = new ArrayList<DisplayLine>();
            BookPosition next = calculatePage(start, lines);
            element = new PageCacheElement(start, next, lines);
            pageCache.put(start, element);
            // restoreQuotations runs once for each newly built page, not on cache hits.
            if (pageQuotation != null && lines.size() > 0) {
                pageQuotation.restoreQuotations(lines, start, next);
            }
        }
        return element;
    }

    /**
     * Fills lines with copies of the paragraph lines that fit from start and returns where the
     * next page starts, or null at the end of the book. A page always gets at least one line, and
     * it stops where the notes begin.
     */
    private BookPosition calculatePage(BookPosition start, List<DisplayLine> lines) throws IOException {
        int count = getParagraphCount();
        // A page starting in the main text may not run into the notes, which begin at
        // getParagraphCountBeforeNotes; a page already inside the notes may run to the end.
        int limit = start.getParagraph() < getParagraphCountBeforeNotes() ? getParagraphCountBeforeNotes() : count;
        int par = start.getParagraph();
        int offset = start.getOffset();
        float y = 0;
        while (par >= 0 && par < limit) {
            ParagraphLayout layout = getParagraphLayout(par);
            List<DisplayLine> paragraphLines = getLinesFrom(par, offset);
            // A paragraph without a layout adds nothing, and the walk moves on to the next.
            if (layout != null && paragraphLines != null) {
                for (int i = 0; i < paragraphLines.size(); ++i) {
                    DisplayLine line = paragraphLines.get(i);
                    boolean breakHere = layout.breakBefore && line.getActualLineOffset() == 0;
                    // The check is skipped while the page is empty, so a line taller than the
                    // page, or a title at its top, still lands on it and paging always advances.
                    if (!lines.isEmpty() && (y + line.height > height || breakHere)) {
                        return new BookPosition(par, line.getActualLineOffset());
                    }
                    y += line.height;
                    // y is the running total after this line, so each copy's y is its baseline,
                    // e.g. 36, 72, 108 for 36 px lines.
                    lines.add(copyLine(line, y));
                }
            }
            par++;
            offset = 0;
        }
        // At the notes limit this returns the first notes paragraph, so paging continues into the
        // notes; null comes only when the end of the book is reached.
        return par < count ? new BookPosition(par, 0) : null;
    }

    /**
     * Lines of a paragraph from offset on: the cached lines when offset starts one of them,
     * otherwise the rest laid out anew from offset.
     */
    private List<DisplayLine> getLinesFrom(int par, int offset) throws IOException {
        // An offset that starts a cached line returns a subList view over the cache; an offset in
        // the middle of a line, such as one saved at another width, is laid out afresh and not
        // cached, with no first-line indent because the offset is not 0.
        ParagraphLayout layout = getParagraphLayout(par);
        if (layout == null) {
            return null;
        }
        if (offset <= 0) {
            return layout.lines;
        }
        for (int i = 0; i < layout.lines.size(); ++i) {
            if (layout.lines.get(i).getActualLineOffset() == offset) {
                return layout.lines.subList(i, layout.lines.size());
            }
        }
        return layoutParagraph(getParagraph(par), offset, width, 1.0f);
    }

    private ParagraphLayout getParagraphLayout(int par) throws IOException {
        // breakBefore is set only for a title paragraph whose previous paragraph exists and is not
        // a title, so a run of title paragraphs stays together and paragraph 0 never forces a
        // break.
        ParagraphLayout layout = paragraphCache.get(par);
        if (layout == null) {
            ParagraphElement p = getParagraph(par);
            if (p == null) {
                return null;
            }
            layout = new ParagraphLayout();
            layout.lines = layoutParagraph(p, 0, width, 1.0f);
            if (p.isTitle()) {
                ParagraphElement prev = getParagraph(par - 1);
                layout.breakBefore = prev != null && !prev.isTitle();
            }
            paragraphCache.put(par, layout);
        }
        return layout;
    }

    /* ============================ line breaking ============================ */

    /**
     * Breaks the paragraph text from offset into lines for the given width. Lines carry their
     * start offset (actualLineOffset), height, shift and words; y is set when placed on a page.
     * scale is 1 for pages and NOTES_SCALE for footnotes.
     */
    private List<DisplayLine> layoutParagraph(ParagraphElement p, int offset, float areaWidth, float scale) {
        // Images and buy paragraphs become a single line each; text paragraphs are styled by type,
        // tokenized from offset and packed greedily. The do-while always emits at least one line,
        // so an empty paragraph gives one empty line of length 0.
        List<DisplayLine> lines = new ArrayList<DisplayLine>();
        float lineHeight = lineSpacing * scale;
        if (p.type == ParagraphElement.PARA_TYPE_IMAGE) {
            lines.add(imageLine(p, areaWidth));
            return lines;
        }
        if (p.type == ParagraphElement.PARA_TYPE_BUY) {
            lines.add(buyLine(p, areaWidth, scale));
            return lines;
        }

        float textScale = scale;
        boolean bold = false;
        boolean italic = false;
        int alignment = ALIGN_JUSTIFY;
        float margin = 0;
        float indent = 0;
        // Titles and headings are bold, centred and enlarged; epigraphs and verse are italic with
        // a side margin; text authors are italic and right-aligned; annotations and plain text get
        // a first-line indent, annotations in italic.
        switch (p.type) {
            case ParagraphElement.PARA_TYPE_TITLE:
            case ParagraphElement.PARA_TYPE_H1:
            case ParagraphElement.PARA_TYPE_H2:
            case ParagraphElement.PARA_TYPE_H3:
                textScale *= TITLE_SCALE;
                bold = true;
                alignment = ALIGN_CENTER;
                break;
            case ParagraphElement.PARA_TYPE_SUBTITLE:
                textScale *= SUBTITLE_SCALE;
                bold = true;
                alignment = ALIGN_CENTER;
                break;
            case ParagraphElement.PARA_TYPE_EPIGRAPH:
            case ParagraphElement.PARA_TYPE_VERSE:
                italic = true;
                // A margin of 15% of the width: with 600 px the text gets 510 px and starts 90 px
                // in.
                margin = areaWidth * 0.15f;
                break;
            case ParagraphElement.PARA_TYPE_TEXT_AUTHOR:
                italic = true;
                alignment = ALIGN_RIGHT;
                break;
            case ParagraphElement.PARA_TYPE_ANNOTATION:
                italic = true;
                // Indent of one and a half font sizes, 24 × 1.5 = 36 px at scale 1; it applies
                // only to the line starting at offset 0.
                indent = fontSize * scale * 1.5f;
                break;
            default:
                indent = fontSize * scale * 1.5f;
        }
        // Line height follows the text scale, so a title line at scale 1 is 36 × 1.25 = 45 px.
        lineHeight = lineSpacing * textScale;

        List<Token> tokens = tokenize(p, offset, textScale, bold, italic);
        // At least 1, so the letter cutting below still makes progress when the area is zero or
        // narrower than the margin.
        float avail = Math.max(1, areaWidth - margin);
        int lineStart = offset;
        int i = 0;
        do {
            // The indent is capped at half the available width so a narrow area still leaves room
            // for text.
            float lineIndent = (lineStart == 0) ? Math.min(indent, avail / 2) : 0;
            float room = avail - lineIndent;
            List<Token> lineTokens = new ArrayList<Token>();
            float contentWidth = 0;
            float pendingSpace = 0;
            boolean hasText = false;
            while (i < tokens.size()) {
                Token t = tokens.get(i);
                // Spaces join the line without a width check and count into contentWidth only when
                // a following word fits, so trailing spaces stay on the line, keeping offsets
                // contiguous, but do not affect alignment.
                if (t.space) {
                    lineTokens.add(t);
                    pendingSpace += t.width;
                    i++;
                    continue;
                }
                // A word is every consecutive non-space token, even across fragments, so a word
                // partly in bold is never broken at the style change.
                int end = i;
                float chunk = 0;
                while (end < tokens.size() && !tokens.get(end).space) {
                    chunk += tokens.get(end).width;
                    end++;
                }
                // Example with room 100: aa(40), space(10), bb(40) gives 90; the next space makes
                // pending 10 and cc(40) would reach 140, so the line holds aa, space, bb, space
                // with length 6, and cc starts the next line at offset + 6.
                if (hasText && contentWidth + pendingSpace + chunk > room) {
                    break;
                }
                // Only the first word of a line can be cut, and only when it does not fit even
                // alone.
                if (!hasText && pendingSpace + chunk > room) {
                    // The word alone is too wide: take what fits, letter by letter.
                    float used = pendingSpace;
                    while (i < end) {
                        Token w = tokens.get(i);
                        if (used + w.width <= room) {
                            lineTokens.add(w);
                            used += w.width;
                            i++;
                            continue;
                        }
                        int n = 0;
                        // n is the longest prefix of the token that fits, at most one letter short
                        // of the whole token.
                        while (n < w.text.length() - 1 && used + w.paint.measureText(w.text, 0, n + 1) <= room) {
                            n++;
                        }
                        // Nothing fits on an empty line: one letter is forced so the loop always
                        // advances.
                        if (n == 0 && lineTokens.isEmpty()) {
                            n = 1;
                        }
                        // n reaches the length only for a one-letter token forced onto an empty
                        // line.
                        if (n >= w.text.length()) {
                            lineTokens.add(w);
                            used += w.width;
                            i++;
                        } else if (n > 0) {
                            // The head is inserted at i and taken; the shortened rest stays right
                            // after it and opens the next line.
                            Token head = splitToken(w, n);
                            tokens.add(i, head);
                            lineTokens.add(head);
                            used += head.width;
                            i++;
                        }
                        break;
                    }
                    // Leading spaces are already in used, so here they count toward the content
                    // width.
                    contentWidth = used;
                    hasText = true;
                    break;
                }
                for (int k = i; k < end; ++k) {
                    lineTokens.add(tokens.get(k));
                }
                contentWidth += pendingSpace + chunk;
                pendingSpace = 0;
                hasText = true;
                i = end;
            }
            DisplayLine line = buildLine(lineTokens, lineStart, lineHeight, lineIndent, margin, room,
                    contentWidth, alignment, i >= tokens.size());
            lines.add(line);
            // line.length counts every token character, including spaces and cut heads, so the
            // next line starts exactly where this one ended.
            lineStart += line.length;
        } while (i < tokens.size());
        return lines;
    }

    /**
     * Cuts the first n characters off a token and returns them as a new token.
     */
    private Token splitToken(Token t, int n) {
        // The original token is changed in place to keep the rest, and both parts are measured
        // again because the widths of pieces need not add up to the whole.
        Token head = new Token();
        head.text = t.text.substring(0, n);
        head.fragment = t.fragment;
        head.paint = t.paint;
        head.width = t.paint.measureText(head.text);
        t.text = t.text.substring(n);
        t.width = t.paint.measureText(t.text);
        return head;
    }

    /**
     * base is where each fragment starts in the paragraph text and from is where offset falls in
     * it; fragments wholly before offset are skipped. Example: fragments "Hello " and "world" with
     * offset 8 skip the first and start the second at 2, giving "rld". Only the ' ' character
     * separates runs.
     */
    private List<Token> tokenize(ParagraphElement p, int offset, float scale, boolean bold, boolean italic) {
        List<Token> tokens = new ArrayList<Token>();
        int base = 0;
        for (ParagraphFragment f : p.body) {
            String text = f.text;
            int from = Math.max(0, offset - base);
            base += text.length();
            if (from >= text.length()) {
                continue;
            }
            boolean note = (f.type & ParagraphFragment.FRAGMENT_TYPE_NOTE) != 0;
            // Emphasis flips the paragraph's italic, so emphasis inside an italic epigraph is
            // drawn upright; strong only ever adds bold.
            Paint paint = getPaint(note ? scale * NOTE_REF_SCALE : scale,
                    bold || (f.type & ParagraphFragment.FRAGMENT_TYPE_STRONG) != 0,
                    italic != ((f.type & ParagraphFragment.FRAGMENT_TYPE_EMPHASIS) != 0));
            int s = from;
            while (s < text.length()) {
                boolean space = text.charAt(s) == ' ';
                int e = s + 1;
                while (e < text.length() && (text.charAt(e) == ' ') == space) {
                    e++;
                }
                Token t = new Token();
                t.text = text.substring(s, e);
                t.space = space;
                t.fragment = f;
                t.paint = paint;
                t.width = paint.measureText(t.text);
                tokens.add(t);
                s = e;
            }
        }
        return tokens;
    }

    /**
     * Stretches spaces on justified lines, shifts centred and right-aligned lines, and turns
     * tokens into DisplayWords, grouping runs of link or note words into BookReferences with
     * horizontal bounds.
     */
    private DisplayLine buildLine(List<Token> tokens, int start, float lineHeight, float indent, float margin,
                                  float room, float contentWidth, int alignment, boolean last) {
        DisplayLine line = new DisplayLine();
        line.setActualLineOffset(start);
        line.height = lineHeight;
        line.alignment = alignment;
        line.lastLine = last;
        line.width = contentWidth;

        // The spaces between words (not the trailing ones) take up the rest of a justified line.
        int lastText = -1;
        int spaces = 0;
        // lastText is the last text token; the counted spaces lie strictly between index 0 and
        // lastText, so leading and trailing space runs are never stretched.
        for (int k = 0; k < tokens.size(); ++k) {
            if (!tokens.get(k).space) {
                lastText = k;
            }
        }
        for (int k = 0; k < lastText; ++k) {
            if (tokens.get(k).space && k > 0) {
                spaces++;
            }
        }
        float extra = 0;
        // Example: room 300, content 260 and 4 inner spaces give 10 extra px per space. Last lines
        // and lines with no inner space keep natural spacing.
        if (alignment == ALIGN_JUSTIFY && !last && spaces > 0 && room > contentWidth) {
            extra = (room - contentWidth) / spaces;
        }

        // Centred text is shifted by half the free room, e.g. room 300 and content 200 add 50,
        // right-aligned text by all of it; the max keeps overfull lines from moving left.
        float shift = margin + indent;
        if (alignment == ALIGN_CENTER) {
            shift += Math.max(0, (room - contentWidth) / 2);
        } else if (alignment == ALIGN_RIGHT) {
            shift += Math.max(0, room - contentWidth);
        }
        line.shift = shift;

        float x = 0;
        BookReference reference = null;
        for (int k = 0; k < tokens.size(); ++k) {
            Token t = tokens.get(k);
            float w = t.width;
            if (t.space && k > 0 && k < lastText) {
                w += extra;
            }
            DisplayWord word = new DisplayWord(t.space ? DisplayWord.SPACE_TYPE : DisplayWord.TEXT_TYPE,
                    t.text, t.paint, w, lineHeight);
            ParagraphFragment f = t.fragment;
            // A fragment counts as a link only with a non-empty href and the note or link flag
            // set.
            boolean link = f.href != null && f.href.length() > 0
                    && (f.type & (ParagraphFragment.FRAGMENT_TYPE_NOTE | ParagraphFragment.FRAGMENT_TYPE_LINK)) != 0;
            if (link) {
                word.isNote = (f.type & ParagraphFragment.FRAGMENT_TYPE_NOTE) != 0;
                if (word.isNote) {
                    // Note marks are raised by 0.35 of the font size, 24 × 0.35 = 8.4 px; other
                    // links are underlined, but not on their spaces.
                    word.setVerticalShift(-fontSize * 0.35f);
                } else {
                    word.setUnderline(!t.space);
                }
                // Adjacent words with the same href share one reference spanning x1 to x2 in page
                // pixels, shift included; a non-link word ends the run, so the same href further
                // on starts a new reference.
                if (reference == null || !f.href.equals(reference.reference)) {
                    reference = new BookReference();
                    reference.reference = f.href;
                    reference.isNote = word.isNote;
                    reference.words = new ArrayList<Integer>();
                    reference.x1 = shift + x;
                    if (line.references == null) {
                        line.references = new ArrayList<BookReference>();
                    }
                    line.references.add(reference);
                }
                // words holds indices into line.words, taken before this word is added.
                reference.words.add(line.words.size());
                reference.x2 = shift + x + w;
            } else {
                reference = null;
            }
            line.words.add(word);
            line.length += t.text.length();
            x += w;
        }
        return line;
    }

    /**
     * One line holding the picture scaled to the page width (cover pictures to the whole page), or
     * an empty line when it cannot be read.
     */
    private DisplayLine imageLine(ParagraphElement p, float areaWidth) {
        // If the picture cannot be loaded the line stays empty with height lineSpacing, so the
        // page still advances past it.
        DisplayLine line = new DisplayLine();
        line.setActualLineOffset(0);
        line.height = lineSpacing;
        line.lastLine = true;
        boolean cover = false;
        for (ParagraphElement c : titleInfo.getCoverpage()) {
            // A picture counts as a cover when its paragraph is one of the coverpage paragraphs.
            cover |= c.index == p.index;
        }
        // Other pictures may use only 90% of the page height.
        float maxHeight = cover ? height : height * 0.9f;
        Bitmap bitmap = loadImage(p.ref, areaWidth, maxHeight);
        if (bitmap != null) {
            DisplayWord word = new DisplayWord(cover ? DisplayWord.TITLE_IMAGE_TYPE : DisplayWord.IMAGE_TYPE, "",
                    getPaint(1, false, false), bitmap.getWidth(), bitmap.getHeight());
            word.setBitmap(bitmap);
            line.words.add(word);
            line.width = bitmap.getWidth();
            line.height = bitmap.getHeight();
            // Centred horizontally; the bitmap sits on the baseline, since drawLines draws it from
            // y minus its height.
            line.shift = Math.max(0, (areaWidth - bitmap.getWidth()) / 2);
            line.alignment = ALIGN_CENTER;
        }
        return line;
    }

    private Bitmap loadImage(String ref, float maxWidth, float maxHeight) {
        if (ref == null || binaries == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        // A ref with or without a leading # is matched against binary ids; when several match, the
        // last one wins.
        String id = ref.startsWith("#") ? ref.substring(1) : ref;
        String path = null;
        for (BookBinary b : binaries) {
            if (id.equals(b.getId())) {
                path = b.getFilePath();
            }
        }
        if (path == null) {
            return null;
        }
        // The first pass reads only the size. The sample doubles while both halved sides still
        // reach the limit: 2000×3000 into 600×900 gives sample 2 and decodes 1000×1500, which the
        // scaling below brings to 600×900.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // k keeps the aspect ratio and may exceed 1, so small pictures are enlarged to fit.
        float k = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        int w = Math.max(1, (int) (bitmap.getWidth() * k));
        int h = Math.max(1, (int) (bitmap.getHeight() * k));
        if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return bitmap;
    }

    /**
     * The buy paragraph of a trial becomes one button; its link is the paragraph's first href.
     */
    private DisplayLine buyLine(ParagraphElement p, float areaWidth, float scale) {
        // The first fragment with a non-empty href overrides the paragraph's ref.
        String href = p.ref;
        for (ParagraphFragment f : p.body) {
            if (f.href != null && f.href.length() > 0) {
                href = f.href;
                break;
            }
        }
        String text = buyButtonText != null ? buyButtonText : p.getParagraphText().trim();
        Paint paint = getPaint(scale, true, false);
        float padding = fontSize * scale;
        // Width is the text plus one padding on each side, capped at the area width.
        float w = Math.min(areaWidth, paint.measureText(text) + padding * 2);

        DisplayLine line = new DisplayLine();
        line.setActualLineOffset(0);
        // Height is one line plus one padding: 36 + 24 = 60 px at the defaults.
        line.height = lineSpacing * scale + padding;
        line.lastLine = true;
        line.alignment = ALIGN_CENTER;
        line.width = w;
        line.shift = Math.max(0, (areaWidth - w) / 2);
        DisplayWord word = new DisplayWord(DisplayWord.BUY_LINK_TYPE, text, paint, w, line.height);
        line.words.add(word);
        line.length = text.length();
        if (href != null && href.length() > 0) {
            BookReference reference = new BookReference();
            reference.reference = href;
            reference.words = new ArrayList<Integer>();
            // The reference covers the single word at index 0; its vertical bounds are set when
            // copyLine places the line.
            reference.words.add(0);
            reference.x1 = line.shift;
            reference.x2 = line.shift + w;
            line.references = new ArrayList<BookReference>();
            line.references.add(reference);
        }
        return line;
    }

    private Paint getPaint(float scale, boolean bold, boolean italic) {
        // The key is the decimal form of scale plus the flags, e.g. "1.0:true:false"; scales
        // computed the same way hit the same entry.
        String key = scale + ":" + bold + ":" + italic;
        Paint paint = paints.get(key);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(fontSize * scale);
            paint.setColor(fontColor);
            Typeface face;
            // Without a typeface the platform default is used for all four style combinations.
            if (typeface == null) {
                face = Typeface.defaultFromStyle(bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD)
                        : (italic ? Typeface.ITALIC : Typeface.NORMAL));
            } else if (bold) {
                face = italic ? typeface.getBoldItalic() : typeface.getBold();
            } else {
                face = italic ? typeface.getItalic() : typeface.getNormal();
            }
            paint.setTypeface(face);
            paints.put(key, paint);
        }
        return paint;
    }

    /**
     * A copy of a cached line placed with its baseline at y, so each page owns its words and their
     * highlight states.
     */
    private DisplayLine copyLine(DisplayLine src, float y) {
        // Words are copied one by one; x runs from the line shift, so buy button bounds come out
        // in page coordinates, from y minus the line height down to y. References get the same
        // vertical band but share the words list with the cached line.
        DisplayLine line = new DisplayLine();
        line.length = src.length;
        line.shift = src.shift;
        line.width = src.width;
        line.height = src.height;
        line.lastLine = src.lastLine;
        line.alignment = src.alignment;
        line.setActualLineOffset(src.getActualLineOffset());
        line.y = y;
        float x = src.shift;
        for (DisplayWord w : src.words) {
            DisplayWord word = new DisplayWord(w.type, w.text, w.painter, w.width, w.height);
            word.setBitmap(w.bitmap);
            word.setVerticalShift(w.getVerticalShift());
            word.setUnderline(w.getUnderline());
            word.isNote = w.isNote;
            if (w.type == DisplayWord.BUY_LINK_TYPE) {
                word.buttonX1 = x;
                word.buttonX2 = x + w.width;
                word.buttonY1 = y - src.height;
                word.buttonY2 = y;
            }
            x += w.width;
            line.words.add(word);
        }
        if (src.references != null) {
            line.references = new ArrayList<BookReference>();
            for (BookReference r : src.references) {
                BookReference reference = new BookReference();
                reference.reference = r.reference;
                reference.words = r.words;
                reference.isNote = r.isNote;
                reference.x1 = r.x1;
                reference.x2 = r.x2;
                reference.y1 = y - src.height;
                reference.y2 = y;
                line.references.add(reference);
            }
        }
        return line;
    }

    /* ============================ drawing ============================ */

    /**
     * Draws a page; every line at its own y.
     */
    public void displayPage(List<DisplayLine> lines, Canvas canvas) {
        // Page mode uses each line's stored y and draws every line; maxY plays no part.
        drawLines(lines, 0, 0, 0, Float.MAX_VALUE, canvas, true);
    }

    /**
     * Draws lines from index first with the first baseline at y, the others following down to
     * maxY (a footnote). Returns the index after the last line drawn.
     */
    public int displayLinesAtPosition(List<DisplayLine> lines, int first, float x, float y, float maxY, Canvas canvas) {
        return drawLines(lines, first, x, y, maxY, canvas, false);
    }

    /**
     * In flow mode the first line's baseline is y and each later line adds its own height; the
     * first line is drawn even past maxY, so a caller resuming from the returned index always
     * progresses.
     */
    private int drawLines(List<DisplayLine> lines, int first, float x, float y, float maxY, Canvas canvas, boolean page) {
        int i = first;
        float baseline = y;
        // One fill paint serves every highlight rectangle.
        Paint fill = new Paint();
        for (; i < lines.size(); ++i) {
            DisplayLine line = lines.get(i);
            float lineY;
            if (page) {
                lineY = line.y;
            } else {
                if (i > first) {
                    baseline += line.height;
                }
                if (baseline > maxY && i > first) {
                    break;
                }
                lineY = baseline;
            }
            float wx = x + line.shift;
            for (DisplayWord word : line.words) {
                int state = word.getHighLight();
                // The highlight spans from the line top to the paint's descent below the baseline;
                // buy buttons are never highlighted.
                if (state != DisplayWord.HIGHLIGHT_NO && word.type != DisplayWord.BUY_LINK_TYPE) {
                    fill.setColor(state == DisplayWord.HIGHLIGHT_NEW ? highlightColor : quotationColor);
                    canvas.drawRect(wx, lineY - line.height, wx + word.width,
                            lineY + word.painter.descent(), fill);
                }
                switch (word.type) {
                    case DisplayWord.TEXT_TYPE:
                        float ty = lineY + word.getVerticalShift();
                        canvas.drawText(word.text, wx, ty, word.painter);
                        if (word.getUnderline()) {
                            // The underline is drawn 2 px under the baseline with the word's own
                            // paint.
                            canvas.drawLine(wx, ty + 2, wx + word.width, ty + 2, word.painter);
                        }
                        break;
                    case DisplayWord.IMAGE_TYPE:
                    case DisplayWord.TITLE_IMAGE_TYPE:
                        if (word.bitmap != null) {
                            canvas.drawBitmap(word.bitmap, wx, lineY - word.bitmap.getHeight(), null);
                        }
                        break;
                    case DisplayWord.BUY_LINK_TYPE:
                        Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
                        frame.setColor(fontColor);
                        frame.setStyle(Paint.Style.STROKE);
                        frame.setStrokeWidth(2);
                        // The frame is inset 4 px top and bottom; the text baseline is the frame
                        // centre minus half of ascent plus descent, which centres the glyphs
                        // vertically.
                        float top = lineY - line.height + 4;
                        canvas.drawRoundRect(new RectF(wx, top, wx + word.width, lineY - 4), 8, 8, frame);
                        float tw = word.painter.measureText(word.text);
                        canvas.drawText(word.text, wx + (word.width - tw) / 2,
                                (top + lineY - 4) / 2 - (word.painter.ascent() + word.painter.descent()) / 2, word.painter);
                        break;
                }
                wx += word.width;
            }
        }
        return i;
    }

    /* ============================ notes ============================ */

    /**
     * Lays out the footnote a reference such as "#n1" points to: the paragraphs from its label up
     * to the next label. outHeight[0] gets the height of all lines.
     */
    public synchronized List<DisplayLine> calculateNote(String ref, float width, float height, float[] outHeight) throws IOException {
        // The note runs from the first label with the id to the nearest later label paragraph,
        // capped at MAX_NOTE_PARAGRAPHS; e.g. labels at 500 and 503 give paragraphs 500 to 502.
        // Image paragraphs are skipped, lines are fresh layouts that are not cached, and each y is
        // the running height. An unknown id gives no lines and height 0.
        List<DisplayLine> lines = new ArrayList<DisplayLine>();
        String id = ref == null ? "" : (ref.startsWith("#") ? ref.substring(1) : ref);
        int start = -1;
        int end = getParagraphCount();
        if (labels != null) {
            for (BookLabel label : labels) {
                if (id.equals(label.getId())) {
                    start = label.getPosition().getParagraph();
                    break;
                }
            }
            if (start >= 0) {
                for (BookLabel label : labels) {
                    int p = label.getPosition().getParagraph();
                    if (p > start && p < end) {
                        end = p;
                    }
                }
            }
        }
        float total = 0;
        if (start >= 0) {
            end = Math.min(end, start + MAX_NOTE_PARAGRAPHS);
            for (int p = start; p < end; ++p) {
                ParagraphElement pe = getParagraph(p);
                if (pe == null || pe.type == ParagraphElement.PARA_TYPE_IMAGE) {
                    continue;
                }
                for (DisplayLine line : layoutParagraph(pe, 0, width, NOTES_SCALE)) {
                    total += line.height;
                    line.y = total;
                    lines.add(line);
                }
            }
        }
        if (outHeight != null && outHeight.length > 0) {
            outHeight[0] = total;
        }
        return lines;
    }

    /* ============================ sections and text ============================ */

    private List<BookPosition> getTocPositions() {
        // Built once per book; load resets it to null.
        if (tocPositions == null) {
            tocPositions = new ArrayList<BookPosition>();
            if (content != null) {
                for (BookContentItem item : content.getItems()) {
                    tocPositions.add(findContentPosition(item));
                }
            }
        }
        return tocPositions;
    }

    /**
     * The parser puts the paragraph index of the section title in the item's content; a label
     * with the item's id is the fallback.
     */
    private BookPosition findContentPosition(BookContentItem item) {
        // Any runtime failure, such as content that is not a number or is missing, falls through
        // to the label lookup and then to the start of the book.
        try {
            return new BookPosition(Integer.parseInt(item.getContent().trim()), 0);
        } catch (RuntimeException e) {
            if (labels != null && item.getId() != null) {
                for (BookLabel label : labels) {
                    if (item.getId().equals(label.getId())) {
                        return new BookPosition(label.getPosition());
                    }
                }
            }
            return new BookPosition(0, 0);
        }
    }

    public synchronized BookPosition getPositionOfContentItem(int index) {
        List<BookPosition> positions = getTocPositions();
        // Returns a copy, or null for an index out of range.
        return index >= 0 && index < positions.size() ? new BookPosition(positions.get(index)) : null;
    }

    /**
     * Index of the last TOC entry at or before position, or -1 before the first one.
     */
    private int findSectionIndex(BookPosition position) {
        // Does not assume the entries are sorted: among the entries le position it keeps the
        // greatest by le.
        List<BookPosition> positions = getTocPositions();
        int found = -1;
        for (int i = 0; i < positions.size(); ++i) {
            if (positions.get(i).le(position) && (found == -1 || positions.get(found).le(positions.get(i)))) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Title of the section holding position, or the book title before the first section. Never
     * null. The position is remembered for getCurrentSectionIndex.
     */
    public synchronized String getSectionLabel(BookPosition position) {
        if (position == null) {
            return "";
        }
        // Stored as a copy so the caller's object can be reused.
        sectionPosition = new BookPosition(position);
        int index = findSectionIndex(position);
        // The index also addresses content items, since tocPositions was built from them in order.
        String label = index >= 0 ? content.getItem(index).getLabel() : titleInfo.getTitle();
        return label == null ? "" : label;
    }

    public synchronized int getCurrentSectionIndex() {
        // Before the first section the index is reported as 0.
        return Math.max(0, findSectionIndex(sectionPosition));
    }

    /**
     * Text from one position up to another, paragraphs joined by line breaks.
     */
    public synchronized String extractText(BookPosition from, BookPosition to) throws IOException {
        // Offsets are clamped to the paragraph text, and an end before the start gives an empty
        // part. Unreadable paragraphs are skipped, and a line break is added only once something
        // has been written. Example: (3,5) to (4,2) gives paragraph 3 from letter 5, a line break,
        // then two letters of paragraph 4.
        StringBuilder sb = new StringBuilder();
        for (int p = from.getParagraph(); p <= to.getParagraph() && p < getParagraphCount(); ++p) {
            ParagraphElement pe = getParagraph(p);
            if (pe == null) {
                continue;
            }
            String text = pe.getParagraphText();
            int s = p == from.getParagraph() ? Math.min(Math.max(0, from.getOffset()), text.length()) : 0;
            int e = p == to.getParagraph() ? Math.min(Math.max(s, to.getOffset()), text.length()) : text.length();
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(text, s, e);
        }
        return sb.toString();
    }
}
