package com.eltaza.paint;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Imported shapes from web
 */
public class ImportedShape implements Serializable {
    // Imported shapes
    ArrayList<Path> shapes;
    // Imported sample colors
    int colors[];

    /**
     * The lists are stored as given, not copied.
     */
    ImportedShape(ArrayList<Path> in_path, int[] in_colors) {
        shapes = in_path;
        colors = in_colors;
    }
}
