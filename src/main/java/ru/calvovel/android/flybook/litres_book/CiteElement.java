package ru.calvovel.android.flybook.litres_book;

/**
 * Элемент текста для отступа
 */
public class CiteElement extends BookElement
  {

  }
