package ru.calvovel.android.flybook.litres_book;

/**
 * Элемент текста для эпиграфов
 */
public class EpigraphElement extends BookElement
  {

  }
