/*
 * Holds a book's descriptive metadata, filled field by field through setters, and saves it to or
 * restores it from a RandomAccessFile as one fixed-order binary record. storeToFile and
 * readFromFile walk the fields in exactly the same sequence, so the record has no tags and a
 * reader depends on that order alone. Nulls are written as empty strings and missing lists as a
 * zero count. A record read back therefore holds empty strings where the saved object held nulls.
 */
package ru.calvovel.android.flybook.litres_book;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class BookInfo {
    private String genre;                   //Жанр <genre>
    private List<BookPerson> authors;       //Авторы <author-list>
    private String title;                   //Заголовок <title>
    private String language;                //Язык <lang>
    private String sourceLanguage;          //Язык первичного контента <src-lang>
    private BookPerson translator;          //Переводчик <translator>
    private String date;                    //Дата создания <datelist>
    private String programUsed;             //Программа создания <program-used>
    private String version;                 //Версия <version>
    private String bookName;                //Название книги <book-name>
    private String publisher;               //Издатель <publisher>
    private String city;                    //Город <city>
    private String year;                    //Год <year>
    private String isbn;                    //ISBN <isbn>
    private String id;                      //ID книги <id>
    private String srcOcr;                  //Источник то чего-то там <src-ocr>
    private String srcUrl;                  //URL источника <src-url>
    private String description;
    private List<ParagraphElement> annotation; //Аннотация <annotation>
    private List<ParagraphElement> coverpage;  //Обложка <coverpage>

    /**
     * annotation is not created here, so getAnnotation returns null until it is set.
     */
    public BookInfo() {
        authors = new ArrayList<>();
        coverpage = new ArrayList<>();
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Appends in call order, and that order is kept when the list is saved and read back.
     */
    public void addAuthor(BookPerson author) {
        authors.add(author);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLanguage(String lang) {
        language = lang;
    }

    public void setSourceLanguage(String sl) {
        sourceLanguage = sl;
    }

    public void setTranslator(BookPerson translator) {
        this.translator = translator;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Stores the given list itself, so later changes by the caller show up here; null is allowed
     * and is saved as an empty annotation.
     */
    public void setAnnotation(List<ParagraphElement> text) {
        this.annotation = text;
    }

    public void setCoverpage(List<ParagraphElement> text) {
        this.coverpage = text;
    }

    public void setProgramUsed(String prog) {
        programUsed = prog;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSrcOcr(String src) {
        srcOcr = src;
    }

    public void setSrcUrl(String src) {
        srcUrl = src;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGenre() {
        return genre;
    }

    /**
     * Returns the live list, so adding to it has the same effect as addAuthor.
     */
    public List<BookPerson> getAuthors() {
        return authors;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    public List<ParagraphElement> getAnnotation() {
        return annotation;
    }

    public List<ParagraphElement> getCoverpage() {
        return coverpage;
    }

    public String getId() {
        return id;
    }

    /**
     * Every string goes through writeUTF, a two-byte length followed by modified UTF-8, so a value
     * over 65535 encoded bytes makes the call throw UTFDataFormatException. Writing starts at the
     * file's current pointer, and the field order here is the record format that readFromFile
     * expects.
     */
    public void storeToFile(RandomAccessFile file) throws IOException {
        file.writeUTF(genre == null ? "" : genre);
        // The author count comes first, then five strings for each author: first, middle and last
        // name, nick name and id. Two authors give an int 2 followed by ten strings, and a null
        // entry in the list is written as five empty strings.
        int size = authors.size();
        file.writeInt(size);
        for (int i = 0; i < size; ++i) {
            BookPerson person = authors.get(i);
            file.writeUTF(person != null && person.getFirstName() != null ? person.getFirstName() : "");
            file.writeUTF(person != null && person.getMiddleName() != null ? person.getMiddleName() : "");
            file.writeUTF(person != null && person.getLastName() != null ? person.getLastName() : "");
            file.writeUTF(person != null && person.getNickName() != null ? person.getNickName() : "");
            file.writeUTF(person != null && person.getId() != null ? person.getId() : "");
        }
        file.writeUTF(title == null ? "" : title);
        file.writeUTF(language == null ? "" : language);
        file.writeUTF(sourceLanguage == null ? "" : sourceLanguage);
        // The translator takes only four strings, with no nick name, and an absent translator is
        // written as four empty strings.
        file.writeUTF(translator != null && translator.getFirstName() != null ? translator.getFirstName() : "");
        file.writeUTF(translator != null && translator.getMiddleName() != null ? translator.getMiddleName() : "");
        file.writeUTF(translator != null && translator.getLastName() != null ? translator.getLastName() : "");
        file.writeUTF(translator != null && translator.getId() != null ? translator.getId() : "");
        file.writeUTF(date == null ? "" : date);
        file.writeUTF(programUsed == null ? "" : programUsed);
        file.writeUTF(version == null ? "" : version);
        file.writeUTF(bookName == null ? "" : bookName);
        file.writeUTF(publisher == null ? "" : publisher);
        file.writeUTF(city == null ? "" : city);
        file.writeUTF(year == null ? "" : year);
        file.writeUTF(isbn == null ? "" : isbn);
        file.writeUTF(id == null ? "" : id);
        file.writeUTF(description == null ? "" : description);
        file.writeUTF(srcOcr == null ? "" : srcOcr);
        file.writeUTF(srcUrl == null ? "" : srcUrl);
        // A null annotation is written as count 0, the same as an empty one; each paragraph then
        // takes its type and index as ints and its ref as a string.
        size = annotation == null ? 0 : annotation.size();
        file.writeInt(size);
        for (int i = 0; i < size; ++i) {
            file.writeInt(annotation.get(i).type);
            file.writeInt(annotation.get(i).index);
            file.writeUTF(annotation.get(i).ref == null ? "" : annotation.get(i).ref);
        }
        size = coverpage == null ? 0 : coverpage.size();
        file.writeInt(size);
        for (int i = 0; i < size; ++i) {
            file.writeInt(coverpage.get(i).type);
            file.writeInt(coverpage.get(i).index);
            file.writeUTF(coverpage.get(i).ref == null ? "" : coverpage.get(i).ref);
        }
    }

    /**
     * Must be called with the file pointer at the start of a record written by storeToFile, since
     * nothing in the data marks where fields begin, and any change to the write order must be
     * repeated here. It replaces rather than merges the current values and leaves the pointer just
     * past the record.
     */
    public void readFromFile(RandomAccessFile file) throws IOException {
        genre = file.readUTF();
        int size = file.readInt();
        // A new list replaces the old one, and a zero or negative count leaves it empty.
        this.authors = new ArrayList<>();
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                BookPerson pers = new BookPerson();
                pers.setFirstName(file.readUTF());
                pers.setMiddleName(file.readUTF());
                pers.setLastName(file.readUTF());
                pers.setNickName(file.readUTF());
                pers.setId(file.readUTF());
                authors.add(pers);
            }
        }
        title = file.readUTF();
        language = file.readUTF();
        sourceLanguage = file.readUTF();
        // A translator object is always created, even when the saved one was absent, and its nick
        // name stays unset because none was stored.
        translator = new BookPerson();
        translator.setFirstName(file.readUTF());
        translator.setMiddleName(file.readUTF());
        translator.setLastName(file.readUTF());
        translator.setId(file.readUTF());
        date = file.readUTF();
        programUsed = file.readUTF();
        version = file.readUTF();
        bookName = file.readUTF();
        publisher = file.readUTF();
        city = file.readUTF();
        year = file.readUTF();
        isbn = file.readUTF();
        id = file.readUTF();
        description = file.readUTF();
        srcOcr = file.readUTF();
        srcUrl = file.readUTF();
        // A count of 0 leaves annotation null while coverpage below becomes an empty list,
        // matching the state the constructor sets up.
        annotation = null;
        size = file.readInt();
        if (size > 0) {
            annotation = new ArrayList<>();
            for (int i = 0; i < size; ++i) {
                ParagraphElement paragraph = new ParagraphElement();
                paragraph.type = file.readInt();
                paragraph.index = file.readInt();
                paragraph.ref = file.readUTF();
                annotation.add(paragraph);
            }
        }
        coverpage = new ArrayList<>();
        size = file.readInt();
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                ParagraphElement paragraph = new ParagraphElement();
                paragraph.type = file.readInt();
                paragraph.index = file.readInt();
                paragraph.ref = file.readUTF();
                coverpage.add(paragraph);
            }
        }
    }
}
