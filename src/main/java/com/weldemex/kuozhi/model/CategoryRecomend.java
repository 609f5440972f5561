/*
 * Serializable entry pairing an int id and an int image with text.
 */
package com.weldemex.kuozhi.model;

import java.io.Serializable;

public class CategoryRecomend implements Serializable {
    public int ItemID;
    public int ItemImage;
    public String ItemText;
}
