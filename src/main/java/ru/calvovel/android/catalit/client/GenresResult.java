/*
 * A plain holder pairing a parsed genre list with the XML text it came from. Both fields are
 * public and stay null until assigned.
 */
package ru.calvovel.android.catalit.client;

import java.util.ArrayList;

import ru.calvovel.android.catalit.client.entities.Genre;

public class GenresResult {
    
    public ArrayList<Genre> genres;
    public String xml;
}
