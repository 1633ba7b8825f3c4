/*
 * Holds a binary object's content type, id and file path; all three are set once in the
 * constructor and, with no setters, can only be read afterwards.
 */
package ru.calvovel.android.flybook.litres_book;

public class BookBinary {
    private String contentType; //Атрибут content-type
    private String id;          //Идентификатор объекта
    private String filePath;    //Путь к файлу объекта

    public BookBinary(String contentType, String id, String filePath) {
        this.contentType = contentType;
        this.id = id;
        this.filePath = filePath;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getId() {
        return id;
    }
}
