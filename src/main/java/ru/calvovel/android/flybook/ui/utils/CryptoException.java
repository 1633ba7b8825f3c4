package ru.calvovel.android.flybook.ui.utils;

/**
 * Exception must be launched when computing doings
 */
public class CryptoException  extends Exception{
}
