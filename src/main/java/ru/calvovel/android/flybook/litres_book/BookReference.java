package ru.calvovel.android.flybook.litres_book;

import java.util.List;

/**
 * A link area on the current page, given by its corners, the link address and the word indices it
 * covers.
 */
public class BookReference {
    /**
     * All corners start at 0 and use the units given in the field comments.
     */
    public float x1; //Левая координата в процентах от ширины экрана
    public float y1; //Верхняя координата в процентах от высоты экрана
    public float x2; //Правая координата в процентах от ширины экрана
    public float y2; //Нижняя координата в процентах от высоты экрана
    String reference; //Адрес ссылки
    /**
     * Null until set. isNote starts false.
     */
    List<Integer> words; //Список индексов слов текущей страницы, входящих в ссылку
    public boolean isNote;

    public BookReference() {
        x1 = 0.0f;
        y1 = 0.0f;
        x2 = 0.0f;
        y2 = 0.0f;
        reference = null;
        words = null;
        isNote = false;
    }
}
