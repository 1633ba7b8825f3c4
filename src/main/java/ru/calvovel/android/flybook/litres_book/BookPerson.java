/*
 * Mutable holder for one person's name parts and id, filled one setter at a time, so any part may
 * be missing; nothing here joins the parts into a display name.
 */
package ru.calvovel.android.flybook.litres_book;

/**
 * A person of the book description (author or translator). Absent parts stay null.
 */
public class BookPerson {
    /**
     * Each field keeps the text of the element named in its trailing comment; the setters store
     * values as given, without trimming.
     */
    private String firstName;   //<first-name>
    private String middleName;  //<middle-name>
    private String lastName;    //<last-name>
    private String nickName;    //<nickname>
    private String id;          //<id>

    public BookPerson() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
