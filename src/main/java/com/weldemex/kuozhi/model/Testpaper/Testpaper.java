/*
 * Serializable, so it can be passed in a Bundle or an Intent.
 */
package com.weldemex.kuozhi.model.Testpaper;

import java.io.Serializable;

/**
 * The test paper a certificate was earned with.
 */
public class Testpaper implements Serializable {
    public int id;
    public String name;
}
