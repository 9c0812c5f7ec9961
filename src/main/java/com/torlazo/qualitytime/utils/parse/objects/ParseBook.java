package com.torlazo.qualitytime.utils.parse.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A Parse class for books.
 */
@ParseClassName("Book")
public class ParseBook extends ParseObject {
}
